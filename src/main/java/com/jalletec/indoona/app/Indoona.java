/*
 * The application class keeps process-wide state in statics and gives static helpers for device
 * identity, locale, version, CPU features and cache clearing. onCreate() sets the singleton
 * instance and its context, so getAppContext() and every helper built on it need onCreate() to
 * have run first. The device and SIP instance ids are worked out once and then reused from a field
 * or from PrefsCache under fixed keys. Version strings are trimmed by VERSION_PATTERN and compared
 * part by part by the nested VersionComparator.
 */
package com.jalletec.indoona.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;

import com.squareup.picasso.Picasso;
import com.jalletec.indoona.app.ui.analytics.AnalyticsTracker;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.operation.PrefsCache;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;
import com.jalletec.indoona.core.operation.StorageManager;
import com.jalletec.indoona.core.operation.XmppGeneralManager;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Indoona extends org.doubango.ngn.NgnApplication
{
	private static final String TAG = Indoona.class.getCanonicalName();
	/**
	 * Captures the first run of digits and dots, so "3.2.1-beta" yields "3.2.1".
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile( "((\\d|\\.)+)" );
	private static final String DEVELOPMENT_LEVEL_KEY = TAG + ".KEY_DEVELOPMENT_LEVEL";

	private static Indoona instance;
	private static int developmentLevel = -1;

	/**
	 * Lower-cased so the check against the lower-case blacklist ignores case, but the match is
	 * still exact: "nexus 7 (2013)" would not be listed.
	 */
	static final String deviceModel = Build.MODEL.toLowerCase();
	static final String[] blacklistedModels = { "lg-e460", "galaxy nexus", "nexus 7" };


	public static boolean isSupportedDevice()
	{
		return !Arrays.asList( blacklistedModels ).contains( deviceModel );
	}

	private static String deviceInstanceId;

	@SuppressLint("InlinedApi")
	public static String getDeviceInstanceId()
	{
		// Lookup order is the in-memory field, then PrefsCache, then the telephony device id, then
		// Build.SERIAL, then a random UUID. The prefix records which source was used, as in
		// "imei_…", "serial_…" or "rand_…".
		String result = deviceInstanceId;
		if (TextUtils.isEmpty( result ))
		{
			result = PrefsCache.getString( "KEY_DEVICE_INSTANCE_ID", "" );
			if (TextUtils.isEmpty( result ))
			{
				final TelephonyManager manager = (TelephonyManager)getAppContext().getSystemService( Context.TELEPHONY_SERVICE );
				String deviceId = manager.getDeviceId();
				if (TextUtils.isEmpty( deviceId ))
				{
					String serial = null;
					// Build.SERIAL exists only from API 9, so older devices go straight to the
					// random id.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					{
						serial = Build.SERIAL;
					}
					if (TextUtils.isEmpty( serial ))
					{
						result = "rand_" + UUID.randomUUID().toString();
					}
					else
					{
						result = "serial_" + serial;
					}
				}
				else
				{
					result = "imei_" + deviceId;
				}
				PrefsCache.putWithExpiry( "KEY_DEVICE_INSTANCE_ID", result, 0 );
			}
			// Cached in the field so later calls skip both PrefsCache and the telephony lookup.
			deviceInstanceId = result;
		}
		return result;
	}

	public static final String ACTION_APP_TO_BACKGROUND = TAG + ".ACTION_APP_TO_BACKGROUND";

	private static long vibrationShort = 100;
	private static long vibrationLong = 100;

	/**
	 * Built once at class load from the primitive values, so later changes to vibrationShort or
	 * vibrationLong do not change the array. Vibrator reads the first entry as an off delay,
	 * giving off 100, on 100, off 100, on 100 in milliseconds.
	 */
	public static long[] vibrationPattern = new long[] { vibrationShort, vibrationLong, vibrationShort, vibrationLong };
	/**
	 * With Vibrator.vibrate, -1 means the pattern plays once without repeating.
	 */
	public static int vibrationRepeat = -1;

	private static boolean enabled = true;
	/**
	 * True only for the exact ABI string "armeabi", so "armeabi-v7a" gives false.
	 */
	private static final boolean armCpu = Build.CPU_ABI.equals( "armeabi" );

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void setEnabled( boolean enabled )
	{
		Indoona.enabled = enabled;
	}

	public static boolean isArmCpu()
	{
		return armCpu;
	}

	private Context appContext;
	private FragmentActivity fragmentManager;

	public static Context getAppContext()
	{
		// Throws NullPointerException if called before onCreate() has set instance.
		return instance.appContext;
	}

	public static FragmentActivity getFragmentManager()
	{
		return instance.fragmentManager;
	}

	public static void setFragmentManager( FragmentActivity fragmentManager )
	{
		instance.fragmentManager = fragmentManager;
	}

	@TargetApi(11)
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i( TAG, "BuildConfig.DEBUG = false" );

		Fabric.with(this, new com.crashlytics.android.Crashlytics());

		// instance and appContext are set before the tracker and router start, so the static
		// helpers work from this point on.
		instance = this;
		appContext = getApplicationContext();
		AnalyticsTracker.getInstance().init();
		MessageRouter.getInstance();
		Picasso.with(getApplicationContext()).setIndicatorsEnabled(false);

		// Before KitKat, this forces ViewConfiguration's cached permanent-menu-key flag to false
		// through reflection. Any failure is swallowed and startup carries on unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			try
			{
				ViewConfiguration config = ViewConfiguration.get( this );
				Field menuKeyField = ViewConfiguration.class.getDeclaredField( "sHasPermanentMenuKey" );
				if (menuKeyField != null)
				{
					menuKeyField.setAccessible( true );
					menuKeyField.setBoolean( config, false );
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	protected void attachBaseContext( Context base )
	{
		super.attachBaseContext( base );
		// Runs in attachBaseContext, before onCreate(), so classes in secondary dex files can load
		// before any startup code uses them.
		android.support.multidex.MultiDex.install(this);
	}

	public static boolean isTestBuild()
	{
		return false;
	}

	public static String getLanguage()
	{
		// "en" is used only when no default locale is returned; otherwise the value is the
		// locale's language code.
		String result = "en";
		final Locale locale = Locale.getDefault();
		if (locale != null)
		{
			result = locale.getLanguage();
		}
		return result;
	}

	public static String getCountry()
	{
		String result = "";
		final Locale locale = Locale.getDefault();
		if (locale != null)
		{
			result = locale.getCountry();
		}
		return result;
	}

	public static String getSimCountry()
	{
		String result = "";
		final TelephonyManager telMgr = (TelephonyManager)getAppContext().getSystemService( Context.TELEPHONY_SERVICE );
		if (telMgr != null)
		{
			String simCountry = telMgr.getSimCountryIso();
			if (simCountry != null)
			{
				// Upper-cased, so "it" becomes "IT"; the result is empty when the manager or the
				// ISO value is null.
				result = simCountry.toUpperCase();
			}
		}
		return result;
	}

	public static String getUserAgent()
	{
		// For example, it yields "indoona3/3.2.1 (<manufacturer>; <model>; Android; 19; en_US)",
		// using the trimmed version name.
		return String.format( Locale.US, "indoona3/%s (%s; %s; Android; %s; %s)", getVersionName( getAppContext(), true ),
			Build.MANUFACTURER, Build.MODEL, Integer.toString( Build.VERSION.SDK_INT ), Locale.getDefault().toString() );
	}

	public static String getSipInstanceId()
	{
		// Once stored, this id is returned as it is, even if the user agent later changes with a
		// new app version.
		String result = PrefsCache.getString("KEY_SIP_INSTANCE_ID", "");
		if (TextUtils.isEmpty( result ))
		{
			String userAgent = getUserAgent();
			if (!TextUtils.isEmpty( userAgent ))
			{
				try
				{
					MessageDigest md = MessageDigest.getInstance( "MD5" );
					// The UUID is derived from the user agent, so identical builds and devices
					// produce the same value. The MD5 digest is hashed again by nameUUIDFromBytes
					// into a version 3 UUID. If MD5 is unavailable, "" is returned and nothing is
					// stored, so the next call tries again.
					result = UUID.nameUUIDFromBytes( md.digest( userAgent.getBytes() ) ).toString();
					PrefsCache.putWithExpiry( "KEY_SIP_INSTANCE_ID", result, 0 );
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static boolean hasNeon()
	{
		boolean result = false;
		File cpuinfo = new File( "/proc/cpuinfo" );
		if (cpuinfo.exists())
		{
			try
			{
				BufferedReader reader = new BufferedReader( new FileReader( cpuinfo ) );
				if (reader != null)
				{
					String line;
					while ((line = reader.readLine()) != null)
					{
						line = line.toLowerCase();
						// Lines are lower-cased first, so "Features : ... neon" matches. The
						// result is false when the file is missing or reading fails.
						if (line.startsWith( "features" ) && line.contains( "neon" ))
						{
							result = true;
							break;
						}
					}
					reader.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		Log.d( TAG, "isCpuNeonAlt() " + (result ? "yes" : "no") );
		return result;
	}

	public static void clearCaches()
	{
		PrefsCache.clear();
		// Each manager is cleared only when its accessor returns non-null.
		if (SqliteOperationHandler.getInstance() != null)
		{
			SqliteOperationHandler.getInstance().clearAll();
		}
		if (StorageManager.getOrCreate() != null)
		{
			StorageManager.getOrCreate().clearAll();
		}
		if (XmppGeneralManager.getOrCreate() != null)
		{
			XmppGeneralManager.getOrCreate().clearState();
		}
	}

	public static String getAppVersionName()
	{
		return getVersionName( getAppContext(), false );
	}

	public static String getVersionName( Context context, boolean cleanup )
	{
		String result = "";
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			if (cleanup)
			{
				// With cleanup, the result is only the first digit-and-dot run, or "" when there
				// is none. A missing package also gives "".
				Matcher matcher = VERSION_PATTERN.matcher( packageInfo.versionName );
				if (matcher.find())
				{
					result = matcher.group( 1 );
				}
			}
			else
			{
				result = packageInfo.versionName;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static void vibrate( long[] pattern, int repeat )
	{
		Vibrator vibrator = (Vibrator)getAppContext().getSystemService( Context.VIBRATOR_SERVICE );
		vibrator.vibrate( pattern, repeat );
	}

	public static boolean isVersionAtMost( boolean result, String versionCode )
	{
		if (!TextUtils.isEmpty( versionCode ))
		{
			// True when versionCode is at or below the installed version. For example, "3.1"
			// against "3.2.0" compares 3=3 and then 1<2, giving -1, so the result is true. An
			// empty versionCode returns the result passed in.
			int compareResult = new VersionComparator().compareVersions( versionCode, Indoona.getVersionName( getAppContext(), true ) );
			result = compareResult <= 0;
		}
		return result;
	}

	private static class VersionComparator implements Comparator
	{
		@Override
		public int compare( Object o, Object o1 )
		{
			// Raw Comparator: any element that is not a String throws ClassCastException.
			return compareVersions( (String)o, (String)o1 );
		}

		public int compareVersions( String v1, String v2 )
		{
			int result = 0;

			if (v1 == null) {
				v1 = "0.0.0.0";
			}
			if (v2 == null)
			{
				v2 = "0.0.0.0";
			}

			String[] v1splits = v1.split( "\\." );
			String[] v2splits = v2.split( "\\." );

			int maxNumberOfSplits = Math.max( v1splits.length, v2splits.length );

			for (int i=0; i<maxNumberOfSplits; ++i)
			{
				int v1val = 0;
				try
				{
					// Missing parts count as 0, so "1.2" equals "1.2.0". A part that is not
					// numeric on either side skips that index: "1.x.3" against "1.5.2" skips index
					// 1 and returns 1, because 3>2.
					v1val = (i < v1splits.length) ? Integer.parseInt( v1splits[ i ] ) : 0;
				} catch (NumberFormatException e) {
					continue;
				}
				int v2val = 0;
				try
				{
					v2val = (i < v2splits.length) ? Integer.parseInt( v2splits[ i ] ) : 0;
				}
				catch (NumberFormatException e)
				{
					continue;
				}
				if (v1val < v2val) {
					result = -1;
					break;
				}
				if (v1val > v2val) {
					result = 1;
					break;
				}
			}

			return result;
		}
	}
}
