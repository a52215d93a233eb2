/*
 * Turns a bitmap upright from stored orientation data. rotateBitmapByUri first asks the content
 * resolver for the media store orientation column, which holds degrees, and falls back to the EXIF
 * tag of the uri's path. rotateBitmapByPath reads the EXIF tag by reflection. Both hand the value
 * to rotateBitmap, which builds a Matrix for either an EXIF code or a degree value. When a new
 * bitmap is built, the source is recycled, so callers must keep only the returned bitmap. When
 * memory runs out, the source comes back unchanged.
 */
package com.jalletec.indoona.app.media_recorder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.jalletec.indoona.app.Indoona;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ImageOrientationHelper {
	
	/**
	 * Rotates a bitmap according to the exif orientation of an image file
	 * @param pathName Path to image file
	 * @param bitmap Source bitmap
	 * @return Result bitmap
	 */
	public static Bitmap rotateBitmapByPath(String pathName, Bitmap bitmap) {
		// If the tag cannot be read, readExifOrientation yields ORIENTATION_NORMAL and the bitmap
		// is returned as is.
		bitmap = rotateBitmap(bitmap, readExifOrientation(pathName));

		return bitmap;
	}
	
	/**
	 * Rotates a bitmap according to the orientation stored for an image uri,
	 * falling back to the exif orientation of the uri's path
	 * @param uri Uri to image file
	 * @param bitmap Source bitmap
	 * @return Result bitmap
	 */
	public static Bitmap rotateBitmapByUri(Uri uri, Bitmap bitmap) {
		Context context = Indoona.getAppContext();
		// The -1 start value is overwritten at once by the query result.
		int ORIENTATION = -1;
	
		ORIENTATION = queryOrientation(context, uri);
		
		// Only a positive value is used. A stored 0 (no rotation) and -1 (the query failed or did
		// not give exactly one row) both fall back to the EXIF path. For example, a stored 90 goes
		// to the case 90 branch of rotateBitmap.
		if (ORIENTATION > 0) {
			return rotateBitmap(bitmap, ORIENTATION);  
		}
		else
		{
			// The uri's path component is passed to ExifInterface as a file path.
			return rotateBitmapByPath(uri.getPath(), bitmap);
		}
	}

	/**
	 * Rotates a bitmap by an exif orientation param or by a rotation in degrees
	 * @param bitmap Source bitmap
	 * @param orientation Exif orientation param
	 * @return Result bitmap
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int orientation)
	{
		// The switch mixes EXIF codes (1 to 8) with degree values (90, 180, 270). The two ranges
		// do not overlap, so each value selects one branch. Every branch that builds a new bitmap
		// recycles the source after a successful createBitmap.
		switch (orientation)
	    {
	    case ExifInterface.ORIENTATION_NORMAL:
	    	return bitmap;
	    	
	    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	        Matrix matrix = new Matrix();
	    	// Scaling x by -1 mirrors the image left to right.
	    	matrix.setScale(-1, 1);
	    	
	        Bitmap bmRotated;
			try {
				// Filtering is on (true). The source is recycled only after the new bitmap exists,
				// so a failure here leaves it usable.
				bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
		        return bmRotated;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return bitmap;
			}	    	
	        
	    case ExifInterface.ORIENTATION_ROTATE_180:
	    // A media store value of 180 degrees shares the EXIF rotate-180 branch.
	    case 180:
	    	matrix = new Matrix();
	    	matrix.setRotate(180);
	    	
	        try {
	        	bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		        bitmap.recycle();
		        return bmRotated;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return bitmap;
			}
	    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
		    matrix = new Matrix();
	    	// A vertical flip is built as a 180 degree turn followed by a left-right mirror.
	    	matrix.setRotate(180);
	    	matrix.postScale(-1, 1);
        
	    	try {
		    	bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		    	bitmap.recycle();
		        return bmRotated;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return bitmap;
			}

	    case ExifInterface.ORIENTATION_TRANSPOSE:
	    	matrix = new Matrix();
	    	// Transpose is a 90 degree turn followed by a left-right mirror.
	    	matrix.setRotate(90);
	    	matrix.postScale(-1, 1);
        
	    	try {
		    	bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		    	bitmap.recycle();
		        return bmRotated;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return bitmap;
			}
	    	
	    case ExifInterface.ORIENTATION_ROTATE_90:
	    	matrix = new Matrix();
	    	matrix.setRotate(90);
	    	
	    	try {
		    	bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		    	bitmap.recycle();
		        return bmRotated;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return bitmap;
			}

	    case ExifInterface.ORIENTATION_TRANSVERSE:
	    	matrix = new Matrix();
	    	// Transverse is a -90 degree turn followed by a left-right mirror.
	    	matrix.setRotate(-90);
	    	matrix.postScale(-1, 1);
	    	
	    	try {
	    	bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    	bitmap.recycle();
	        return bmRotated;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return bitmap;
		}
	    	
	    case ExifInterface.ORIENTATION_ROTATE_270:
    	matrix = new Matrix();
    	// A -90 degree turn equals a 270 degree clockwise turn.
    	matrix.setRotate(-90);
    	
    	try {
	    	bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    	bitmap.recycle();
	        return bmRotated;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return bitmap;
		}
	    
	    
	    // The degree value 270 from the media store gets the same -90 turn as EXIF ROTATE_270.
	    case 270:
    	
	    	matrix = new Matrix();
	    	matrix.setRotate(-90);
	        
	        try {
		    	bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		    	bitmap.recycle();
		        return bmRotated;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return bitmap;
			}

	    case 90:
	        matrix = new Matrix();
	    	matrix.setRotate(90);
	    	
	        try {
		    	bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		    	bitmap.recycle();
		        return bmRotated;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return bitmap;
			}

	    // Undefined (0) and any value not listed above leave the bitmap untouched.
	    case ExifInterface.ORIENTATION_UNDEFINED:
	    default:
	    	return bitmap;
	    }
	}
	/**
	 * Reads image's exif orientation param
	 * @param source Path to image file
	 * @return Exif orientation param
	 */
	private static int readExifOrientation(Object source)
	{
		// NORMAL is the result whenever the platform check or any reflective step fails.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// Below Eclair, the default is returned without touching ExifInterface.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			// ExifInterface is accessed by reflection
			try {
				Class<?> exifClass = Class.forName("android.media.ExifInterface");
				Constructor<?> exifConstructor = exifClass.getConstructor(new Class[] { String.class });
				// A missing or unreadable file makes the constructor throw. The error arrives
				// wrapped in InvocationTargetException and is caught below.
				Object exifInstance = exifConstructor.newInstance(new Object[] { source });
				Method getAttributeInt = exifClass.getMethod("getAttributeInt", new Class[] { String.class,
				int.class });
				Field tagOrientationField = exifClass.getField("TAG_ORIENTATION");
				// TAG_ORIENTATION is static, so the field is read with a null instance.
				String tagOrientation = (String) tagOrientationField.get(null);
				// A missing tag yields the NORMAL default passed here.
				orientation = (Integer) getAttributeInt.invoke(exifInstance,
				new Object[] { tagOrientation, ExifInterface.ORIENTATION_NORMAL });
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return orientation;
	}
	
	/**
	 * Reads image's orientation param
	 * @param uri Uri of the image
	 * @return image orientation param, or -1 if not available
	 */
	public static int queryOrientation(Context context, Uri uri) {
	    Cursor cursor;
	    try {
	        // Any exception from the query, for example an unsupported uri, is turned into -1.
	        cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
	    } catch (Exception e) {
	    	return -1;
	    }
	    try {
	        // Only a result with exactly one row is trusted. Zero rows or several rows give -1.
	        if (cursor!=null && cursor.getCount() == 1) {
	            cursor.moveToFirst();
	            // Index 0 is the only projected column, ORIENTATION.
	            int result = cursor.getInt(0);
	            return result;
	        }
	    } finally {
	        // The finally block closes the cursor on both the early return and the fall-through
	        // path.
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	    return -1;
	}

}
