package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Process;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import com.solteno.service.SmartScreenAccessibilityService;

/**
 * Static helpers over the default shared preferences, the one store every screen and the
 * service read and write.
 */
public final class AppUtils {

	/** Set by MainActivity after its first resume in this process. */
	public static boolean resumedOnce;

	/** Set by SplashActivity when it opened the main screen without showing an ad. */
	public static boolean openedWithoutAd;

	private AppUtils() {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** False when the key is absent or holds no boolean: the screens' listeners read every changed key. */
	public static boolean getBoolean(Context context, String key) {
		return Boolean.TRUE.equals(prefs(context).getAll().get(key));
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	/** Null when the key is absent. */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/** The main switch; an absent "switchEnable" counts as on. */
	public static boolean isEnabled(Context context) {
		return prefs(context).getBoolean("switchEnable", true);
	}

	public static boolean hasProximitySensor(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	/** This app's accessibility service is turned on in the system settings. */
	public static boolean isAccessibilityServiceEnabled(Context context) {
		return SmartScreenAccessibilityService.isAccessibilitySettingsOn(context);
	}

	/**
	 * The app holds usage access: the usage-stats op is allowed for its uid and package. Before
	 * Lollipop there is no such access to grant, so it counts as held.
	 */
	public static boolean hasAppAccess(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return true;
		}
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
	}

	/** The system offers accessibility services, so the accessibility-backed switches apply. */
	public static boolean isSupported(Context context) {
		return context.getSystemService(Context.ACCESSIBILITY_SERVICE) != null;
	}

	/**
	 * The device runs MIUI (made by Xiaomi), where the app keeps its work alive through its live
	 * wallpaper instead of the accessibility service.
	 */
	public static boolean useWallpaperService() {
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static void showToast(Context context, int textId) {
		Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
	}
}
