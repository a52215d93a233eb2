/*
 * Exercises MediaUtils' image helpers under Robolectric's native graphics, so bitmaps have real
 * pixels and sizes. One test covers size arithmetic: sample size, proportional scaling and dp to
 * px. Another writes a PNG into the files directory, then decodes it and turns it into a smaller
 * JPEG in the cache directory. The last derives file names from URIs and media type names from
 * MIME types.
 */
package com.jalletec.indoona.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaUtilsTest {

	@Test
	@Config(qualifiers = "xhdpi")
	public void sizesShrinkByPowersOfTwoAndKeepTheirProportions() {
		// The result is the largest power of two that keeps both sides at or above the request.
		// With 4000x3000 and a request of 1000x700, a sample size of 4 gives 1000x750 and 8 would
		// give 500x375. With a width of 1001, 4 gives only 1000, so the answer is 2.
		assertEquals(4, MediaUtils.calculateSampleSize(4000, 3000, 1000, 700));
		assertEquals(2, MediaUtils.calculateSampleSize(4000, 3000, 1001, 750));
		assertEquals(1, MediaUtils.calculateSampleSize(800, 600, 1024, 768));
		// A requested width of 0 gives a sample size of 1.
		assertEquals(1, MediaUtils.calculateSampleSize(4000, 3000, 0, 700));

		Bitmap landscape = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// The longer side is scaled to 100 and the other side follows: 400x300 becomes 100x75, and
		// 300x400 becomes 75x100.
		Bitmap scaled = MediaUtils.scaleBitmap(landscape, 100);
		assertEquals(100, scaled.getWidth());
		assertEquals(75, scaled.getHeight());
		scaled = MediaUtils.scaleBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888), 100);
		assertEquals(75, scaled.getWidth());
		assertEquals(100, scaled.getHeight());
		// A target as large as the longer side, or a target of 0, returns the very same bitmap.
		assertSame(landscape, MediaUtils.scaleBitmap(landscape, 400));
		assertSame(landscape, MediaUtils.scaleBitmap(landscape, 0));

		assertEquals(120, MediaUtils.dpToPx(60, RuntimeEnvironment.getApplication().getResources()));
	}

	@Test
	public void onlyAFilePictureIsResizedIntoAJpegInTheCache() throws Exception {
		// The dotted name shows that only the last extension is replaced, so shot.v2.png becomes
		// shot.v2.jpg.
		File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.v2.png");
		FileOutputStream out = new FileOutputStream(source);
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// 800x600 with a 300x300 request gives sample size 2 and so 400x300; a sample size of 4
		// would give 200x150, below the request.
		Bitmap sampled = MediaUtils.decodeSampledBitmap(Uri.fromFile(source), 300, 300);
		assertEquals(400, sampled.getWidth());
		assertEquals(300, sampled.getHeight());

		// The sampled 400x300 is then scaled so its longer side is 300, giving 300x225, and is
		// written as a JPEG at quality 80.
		Uri resized = MediaUtils.resizeImageToFile(Uri.fromFile(source), 300, 300, 80);
		File result = new File(resized.getPath());
		assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.v2.jpg"), result);
		// inJustDecodeBounds reads the size and MIME type without decoding any pixels.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(result);
		BitmapFactory.decodeStream(in, null, bounds);
		in.close();
		assertEquals(300, bounds.outWidth);
		assertEquals(225, bounds.outHeight);
		assertEquals("image/jpeg", bounds.outMimeType);

		// A content URI, a missing file and null all give null.
		assertNull(MediaUtils.resizeImageToFile(Uri.parse("content://media/external/images/1"), 300, 300, 80));
		assertNull(MediaUtils.resizeImageToFile(Uri.fromFile(new File(source.getParent(), "gone.png")), 300, 300, 80));
		assertNull(MediaUtils.resizeImageToFile(null, 300, 300, 80));
	}

	@Test
	public void fileNamesTakeTheTypeExtensionAndPreviewsTheirSuffix() {
		// Only the text after the last dot is swapped. A name with no dot gains the extension, and
		// .hidden keeps its leading dot.
		Uri clip = Uri.parse("file:///sdcard/a/clip.v1.mov");
		assertEquals("clip.v1.mov", MediaUtils.getFileName(clip));
		assertEquals("clip.v1.jpg", MediaUtils.getFileNameAsJpeg(clip));
		assertEquals("clip.v1.mp4", MediaUtils.getFileNameAsMp4(clip));
		assertEquals("clip.v1.mp3", MediaUtils.getFileNameAsMp3(clip));
		assertEquals("note.mp3", MediaUtils.getFileNameAsMp3(Uri.parse("file:///sdcard/note")));
		assertEquals(".hidden.jpg", MediaUtils.getFileNameAsJpeg(Uri.parse("file:///sdcard/.hidden")));
		// The extension is dropped and _preview.jpg is appended.
		assertEquals("clip_preview.jpg", MediaUtils.getPreviewFileName("clip.mp4"));

		// The top-level MIME type picks the name. Any other type, or null, gives null.
		assertEquals("picture", MediaUtils.getMediaTypeName("image/png"));
		assertEquals("movie", MediaUtils.getMediaTypeName("video/mp4"));
		assertEquals("sound", MediaUtils.getMediaTypeName("audio/mpeg"));
		assertNull(MediaUtils.getMediaTypeName("application/pdf"));
		assertNull(MediaUtils.getMediaTypeName(null));
	}
}
