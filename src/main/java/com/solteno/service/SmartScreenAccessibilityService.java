/*
 * Turns the screen off and back on without the power key: a covered proximity sensor, a double tap
 * on the home screen or a floating button leads to a device-admin lockNow or a clear-view
 * activity, and uncovering takes a wake lock that lights the screen. A daily pair of alarms pauses
 * and resumes these features. Sensor readings and taps do not act at once. They post what-0 or
 * what-1 messages to mHandler, or runnables to mMainHandler, and a reversed reading or an
 * accessibility event showing user interaction removes them before they run. Other components
 * drive the service through Intent extras in onStartCommand, and the most used settings are cached
 * in fields that onPreferenceChanged refreshes.
 */
package com.solteno.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solteno.activity.ClearViewActivity;
import com.solteno.intro.SplashActivity;
import com.solteno.receiver.SensorBroadcastReceiver;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.smartscreenonoff.BuildConfig;
import com.solteno.smartscreenonoff.MainActivity;
import com.solteno.smartscreenonoff.R;

import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import unnamed.FloatingButtonView;
import unnamed.SettingsPreferences;
import unnamed.SettingsPreferencesProvider;

@SuppressLint("NewApi")
public class SmartScreenAccessibilityService extends AccessibilityService
		implements SensorEventListener, SettingsPreferences.OnPreferenceChangeListener {
	
	/**
	 * Kept static because the static isAccessibilitySettingsOn also logs with it.
	 */
	private static String LOG_TAG = "AccessibilityService";
	
	/**
	 * Rebuilt by each addFloatingButton and handed to the button's attach; x and y come from the
	 * saved xFloatingPos and yFloatingPos preferences.
	 */
	private WindowManager.LayoutParams mFloatingLayoutParams;
    private WindowManager mWindowManager;
    /**
     * Set when today's end-of-sleep time had already passed when the alarms were scheduled, so
     * onStartCommand swallows the alarm that setRepeating delivers at once instead of resuming
     * features; that one delivery clears it.
     */
    private boolean ignoreNextWakeup = false;
    /**
     * Same as ignoreNextWakeup, for the start-of-sleep alarm, so a past start time does not stop
     * the service right after scheduling.
     */
    private boolean ignoreNextShutdown = false;
    /**
     * True while the orientation listener reports an angle in [145, 215). Pocket mode uses it both
     * to lock at once and to refuse waking the screen in the what-1 handler branch.
     */
    private boolean mIsRotate180 = false;
    private FloatingButtonView mFloatingButton;
    /**
     * Set by each enableProximitySensor. The next sensor reading, or the next wake message, only
     * clears it, so the reading that follows registration does not toggle the screen.
     */
    private boolean reRegisterSensorService = false;
    /**
     * Per-event scratch flag for onAccessibilityEvent; when an event marks interaction, the
     * pending double-tap runnables are dropped and the flag returns to false before the method
     * ends.
     */
    private boolean isInputFieldActive = false;
    /**
     * Package of the last window-state change; the except list is matched against it while the
     * accessibility service is enabled, and onInterrupt empties it.
     */
    private String lastPackageName = "";

    Context context;
    /**
     * Full wake lock with ACQUIRE_CAUSES_WAKEUP, so acquiring it lights the screen. It is released
     * before every lock or clear view so it cannot hold the screen on, and replaced on each
     * enableProximitySensor.
     */
    PowerManager.WakeLock m_wakeLockOn;
    /**
     * Milliseconds the release thread sleeps after the wake lock is taken in the what-1 branch;
     * set to 5000 just before each acquire.
     */
    int wakeLockTimeout = 0;
    private ActivityManager mActivityManager;
    private KeyguardManager mKeyguardManager;
    private ComponentName mAdminComponent;
    private DevicePolicyManager mDevicePolicyManager;
    private PowerManager mPowerManager;
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    private boolean vibrateEnabled = false;
    private boolean playSoundEnabled = false;
    private boolean exceptListEnabled = false;
    private boolean turnOnEnabled = true;
    private boolean turnOffEnabled = true;
    private boolean showClearView = false;
    private boolean disableInLandscape = false;
    private boolean optimizationCover = true;
    private boolean optimizationPocket = false;
    private boolean proximitySensorEnabled = true;
    private TelephonyManager mTelephonyManager;
    /**
     * Delay in ms between a cover and turning the screen off; 500 only until onCreate reads the
     * stored value. timeOutOn is the matching delay before waking.
     */
    private int timeOutOff = 500;
    private int timeOutOn = 0;
    /**
     * Entries live under keys exceptListSelected0 up to one below this count; a count of 2 reads
     * exceptListSelected0 and exceptListSelected1.
     */
    private int exceptListCount = 0;
	private Vibrator vibrator;
    private OrientationEventListener mOrientationListener;
    /**
     * Down time of the first tap of a possible double tap on the overlay, in the same uptime clock
     * as MotionEvent.getDownTime.
     */
    private long mLastTouchTime = 0;
    private PackageManager mPackageManager;
    private LinearLayout mTouchOverlayLayout;
    private AlarmManager mAlarmManager;
    /**
     * Guards enableDoubleTapTurnOff so the overlay view is added only once;
     * disableDoubleTapTurnOff clears it.
     */
    private boolean mIsOverlay = false;
    private Toast mToast;
    /**
     * Largest gap in ms between two taps, or two launcher clicks, that still counts as a double
     * tap.
     */
    private int mDoubleTapIntervalMs = 230;
    /**
     * Event time of the first launcher click of a possible double tap, compared against the next
     * click in onAccessibilityEvent.
     */
    private long mLastEventTime = 0;
    private SettingsPreferences mPreferences;
	
	@Override
	@SuppressLint("ShowToast")
	public void onCreate() {
		super.onCreate();
		// The application context is used for toasts, activity starts, alarm PendingIntents and
		// the accessibility check.
		context = getApplicationContext();
		// One toast instance is reused by showToast, so a new message replaces the current one
		// instead of queueing behind it.
		mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mPreferences = SettingsPreferencesProvider.getInstance(this);
		// Registration makes onPreferenceChanged keep the cached fields below in step;
		// releaseService undoes it.
		mPreferences.registerListener(this);
		// isAdminActive checks this TurnOffReceiver component before each lockNow, so it must be
		// the component granted device admin.
		mAdminComponent = new ComponentName(this, TurnOffReceiver.class);
		mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        m_wakeLockOn = mPowerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
		mTelephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// A missing key reads as false, so turnOn and turnOff, which start as true, become false
		// here unless stored.
		vibrateEnabled = getBoolPreference("vibrate");
		playSoundEnabled = getBoolPreference("playSound");
		exceptListEnabled = getBoolPreference("exceptList");
		turnOnEnabled = getBoolPreference("turnOn");
		turnOffEnabled = getBoolPreference("turnOff");
		showClearView = getBoolPreference("showClearView");
		disableInLandscape = getBoolPreference("disableInLandscape");
		optimizationCover = getBoolPreference("optimizationCover");
        optimizationPocket = getBoolPreference("optimizationPocket");
		proximitySensorEnabled = getBoolPreference("proximitySensorEnable");
		// Both delays are stored as strings: a missing key parses to 0 and unparsable text gives
		// 500.
		timeOutOff = getIntStringPreference("timeOutOff");
		timeOutOn = getIntStringPreference("timeOutOn");
		exceptListCount = getIntExceptListPreference("exceptListCount");
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mPackageManager = getPackageManager();
        // One empty layout serves as the 1x1 overlay for double-tap detection; the same instance
        // is added and removed each time.
        mTouchOverlayLayout = new LinearLayout(context);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onCreate()... switchEnable = " + isSwitchEnabled());
		// Features start only while the master switch is on; isSwitchEnabled treats a missing key
		// as on.
		if (isSwitchEnabled()) {
			// hideNotification is passed as the hide flag: true cancels the notification while the
			// accessibility service is enabled, anything else shows it.
			setNotificationVisible(getBoolPreference("hideNotification"));
			if (proximitySensorEnabled) enableProximitySensor();
			if (getBoolPreference("doubleTapTurnOff")) enableDoubleTapTurnOff();
			if (getBoolPreference("showFloatingButton")) {
				addFloatingButton();
			}
            // Clearing shutdownBySleep lets the restart test in onDestroy and the memory callbacks
            // apply again after a start outside the sleep window.
            setBooleanPreference("shutdownBySleep", false);
		}
	}
	
	/**
	 * Exact, case-sensitive match of the package against each stored entry; a count of 0 returns
	 * false without reading preferences. isExceptAppRunning matches by substring instead.
	 */
	private boolean isInExceptList(final String currentPackageName) {
		for (int i = 0; i < exceptListCount; i++) {
			final String pkgListItem = getStringPreference("exceptListSelected" + i);
			if (currentPackageName.equals(pkgListItem)) return true;
		}
		return false;
	}
	
	@Override
	public void onAccessibilityEvent(AccessibilityEvent info) {
        if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Accessibility - onAccessibilityEvent: " + info);

	    // Events are ignored while the master switch is off.
	    if (null != info && isSwitchEnabled()) {
			final CharSequence packageName = info.getPackageName();
            final CharSequence className = info.getClassName();

			switch(info.getEventType()) {
				case AccessibilityEvent.TYPE_VIEW_CLICKED:
                    // A click on an EditText counts as input, so the check after the switch
                    // cancels any turn-off posted earlier, including one posted by this same
                    // click.
                    isInputFieldActive = className != null && className.toString().contains("EditText");

                    if (getBoolPreference("doubleTapTurnOff")) {
                        // Only clicks inside the default launcher's package count;
                        // getLauncherPackageName falls back to the substring launcher when no home
                        // activity resolves.
                        if (packageName.toString().contains(getLauncherPackageName())) {
                            // A click at 1000 ms is stored; a second at 1180 ms is 180 ms later,
                            // within 230, and acts; a second at 1300 ms is 300 ms later and
                            // becomes the new first click.
                            if (info.getEventTime() - mLastEventTime <= mDoubleTapIntervalMs) {
                                if (BuildConfig.DEBUG) Log.d(LOG_TAG, (info.getEventTime() - mLastEventTime) + " turnOffScreenNow");
                                // With no secure lock the configured action runs; on a locked but
                                // insecure keyguard only the turn-off path runs, never the clear
                                // view, and on a secure lock nothing happens.
                                if (!isKeyguardLockedWithSecure()) {
                                    if (showClearView) {
                                        try {
                                            // Removing before posting keeps at most one clear-view
                                            // run queued; if posting throws, the clear view starts
                                            // directly on this thread.
                                            mMainHandler.removeCallbacks(mShowClearViewRun);
                                            mMainHandler.post(mShowClearViewRun);
                                        } catch (Throwable t) {
                                            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "tryShowClearViewUseHandler: " + t.getMessage());
                                            startClearView();
                                        }
                                    } else {
                                        tryTurnOffScreenUseHandler();
                                    }
                                } else if (isKeyguardLockedWithoutSecure()) {
                                    tryTurnOffScreenUseHandler();
                                }
                            } else {
                                if (BuildConfig.DEBUG) Log.d(LOG_TAG, (info.getEventTime() - mLastEventTime) + " " + "set to " + info.getEventTime());
                                mLastEventTime = info.getEventTime();
                            }
                        }
                    }
					break;

                case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                    isInputFieldActive = true;
                    break;

                case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                    isInputFieldActive = className != null && className.toString().contains("EditText");
                    break;

                case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                    // A scroll in either of two hard-coded package fragments counts as
                    // interaction; a scroll anywhere else clears the flag.
                    isInputFieldActive = packageName != null && (packageName.toString().contains("googlequicksearchbox") || packageName.toString().contains("com.sec.android.app.launcher"));
                    break;

                case AccessibilityEvent.TYPE_ANNOUNCEMENT:
                    if (packageName != null && (packageName.toString().contains("googlequicksearchbox") || packageName.toString().contains("com.sec.android.app.launcher")) && className != null && className.toString().contains("SuggestionGridLayout")) {
                        isInputFieldActive = true;
                    }
                    break;

                case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                    // Content changes from any package whose name contains inputmethod mean a
                    // keyboard is showing; otherwise, in the two hard-coded packages, a content
                    // description or a known item count (not -1) also counts.
                    isInputFieldActive = packageName != null && packageName.toString().contains("inputmethod");
                    if (!isInputFieldActive) {
                        final CharSequence contentDescription = info.getContentDescription();
                        final int itemCount = info.getItemCount();
                        isInputFieldActive = packageName != null && (packageName.toString().contains("googlequicksearchbox") || packageName.toString().contains("com.sec.android.app.launcher")) && (contentDescription != null || itemCount != -1);
                    }
                    break;

                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                    // A notification-state event whose class name contains Toast counts as
                    // activity and cancels pending runs.
                    isInputFieldActive = className != null && className.toString().contains("Toast");
                    break;

                case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                    isInputFieldActive = className != null && className.toString().contains("inputmethod");
                    break;

                case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                    isInputFieldActive = true;
                    break;

				case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                    // Window changes only record the package; they never cancel pending actions,
                    // because the flag is already false here.
                    lastPackageName = packageName != null ? packageName.toString() : "";
					break;

                default:
                    // Any other event type clears the flag, so it cancels nothing.
                    isInputFieldActive = false;
                    break;
			}
			
			// An interacting event cancels both runnables that the double-tap paths post; the flag
			// is reset on either path so the next event starts from false.
			if (isInputFieldActive) {
                try {
                    mMainHandler.removeCallbacks(mTurnOffScreenRun);
                    mMainHandler.removeCallbacks(mShowClearViewRun);
                    isInputFieldActive = false;
				} catch (Throwable t) {
					if (BuildConfig.DEBUG) Log.d(LOG_TAG, "removeCallbacks turn off screen: " + t.getMessage());
                    isInputFieldActive = false;
                }
            }
		}
    }
	
	@Override
	public void onInterrupt() {
		// Passing false always takes the show branch, so the ongoing notification is posted again
		// when the system interrupts feedback.
		setNotificationVisible(false);
        lastPackageName = "";
	}

	@SuppressLint("Override")
    @Override
	public void onServiceConnected() {
		// Drops any foreground state taken before the accessibility binding;
		// setNotificationVisible then posts or cancels the notification according to
		// hideNotification.
		stopForeground(true);
		setNotificationVisible(getBoolPreference("hideNotification"));
		
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Every event type is requested because the input heuristics in onAccessibilityEvent read
        // many kinds, with a 100 ms notification timeout between deliveries of one type.
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		info.notificationTimeout = 100;
		this.setServiceInfo(info);
	}
	
	@Override
	public void onDestroy() {
		// The switch may be on, a sensor feature enabled, and the sleep schedule not the cause of
		// the stop. In that case the service also broadcasts the restart action, and the new
		// instance registers its own listeners and windows. onLowMemory, onTrimMemory and
		// onTaskRemoved use the same test, with the floating button counted as a feature.
		if (isSwitchEnabled() && (proximitySensorEnabled || getBoolPreference("doubleTapTurnOff"))
                && !getBoolPreference("shutdownBySleep")) {
			sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO"));
		}
        // Teardown runs whether or not the restart broadcast went out, so this instance drops its
        // sensor listener, overlay and floating button either way.
        disableSensors();
        disableDoubleTapTurnOff();
		destroyFloatingButton();
        releaseService();
		super.onDestroy();
	}
	
	/**
	 * Stops preference callbacks to this instance and removes any foreground notification it
	 * holds.
	 */
	private void releaseService() {
        mPreferences.unregisterListener(this);
		stopForeground(true);
	}
	
	@Override
	public void onLowMemory() {
		// Unlike onDestroy, when the restart is broadcast nothing is torn down and super is not
		// called, so this instance keeps running with its sensors and windows.
		if (isSwitchEnabled() && (proximitySensorEnabled || getBoolPreference("doubleTapTurnOff") || getBoolPreference("showFloatingButton"))
                && !getBoolPreference("shutdownBySleep")) {
			sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO"));
		} else {
            disableSensors();
            disableDoubleTapTurnOff();
			destroyFloatingButton();
            releaseService();
			super.onLowMemory();
		}
	}
	
	@Override
	public void onTrimMemory(int level) {
		// Same split as onLowMemory; the level reaches super only in the teardown branch.
		if (isSwitchEnabled() && (proximitySensorEnabled || getBoolPreference("doubleTapTurnOff") || getBoolPreference("showFloatingButton"))
                && !getBoolPreference("shutdownBySleep")) {
			sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO"));
		} else {
            disableSensors();
            disableDoubleTapTurnOff();
			destroyFloatingButton();
            releaseService();
			super.onTrimMemory(level);
		}
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		// Same split as onLowMemory; the removed task's intent reaches super only in the teardown
		// branch.
		if (isSwitchEnabled() && (proximitySensorEnabled || getBoolPreference("doubleTapTurnOff") || getBoolPreference("showFloatingButton"))
                && !getBoolPreference("shutdownBySleep")) {
			sendBroadcast(new Intent("android.intent.action.ACTION_RESTART_SERVICE_PRO"));
		} else {
            disableSensors();
            disableDoubleTapTurnOff();
			destroyFloatingButton();
            releaseService();
			super.onTaskRemoved(intent);
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Only the first extra found in this order is handled, so an intent carrying two command
		// extras acts on the earlier one. A null intent, as after a sticky restart, changes
		// nothing.
		if (intent != null) {
			if (intent.hasExtra("extraStopEverything")) {
				// true resumes features from current preferences; false shows the notification,
				// removes the overlay and sensors and stops the service.
				if (intent.getBooleanExtra("extraStopEverything", false)) {
					setNotificationVisible(getBoolPreference("hideNotification"));
					if (getBoolPreference("doubleTapTurnOff")) enableDoubleTapTurnOff();
					if (proximitySensorEnabled) enableProximitySensor();
				} else {
					setNotificationVisible(true);
					disableDoubleTapTurnOff();
					disableSensors();
					stopSelf();
				}
			} else if (intent.hasExtra("extraProximitySensor")) {
				if (intent.getBooleanExtra("extraProximitySensor", false)) enableProximitySensor();
				else disableSensors();
			} else if (intent.hasExtra("extraSleepService")) {
				// true marks the start of the sleep window and false its end, as sent by the two
				// alarms scheduled in the extraSetSleepTime branch.
				if (intent.getBooleanExtra("extraSleepService", false)) {
					// Consumes the flag set when today's start time had already passed, so that
					// immediate delivery is skipped once.
					if (ignoreNextShutdown) ignoreNextShutdown = false;
					else {
                        // shutdownBySleep keeps onDestroy and the memory callbacks from
                        // broadcasting a restart for the stop that follows.
                        setBooleanPreference("shutdownBySleep", true);
						setNotificationVisible(true);
						disableDoubleTapTurnOff();
						disableSensors();
						stopSelf();
					}
				} else {
					if (ignoreNextWakeup) ignoreNextWakeup = false;
					else {
                        setBooleanPreference("shutdownBySleep", false);
						setNotificationVisible(getBoolPreference("hideNotification"));
						if (getBoolPreference("doubleTapTurnOff")) enableDoubleTapTurnOff();
						if (proximitySensorEnabled) enableProximitySensor();
					}
				}
			} else if (intent.hasExtra("EXTRA_DOUBLE_TAP_TURN_OFF")) {
				if (intent.getBooleanExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false)) enableDoubleTapTurnOff();
				else disableDoubleTapTurnOff();
			} else if (intent.hasExtra("EXTRA_ENABLE_SENSOR")) {
				if (intent.getBooleanExtra("EXTRA_ENABLE_SENSOR", false)) enableProximitySensor();
				else disableSensors();
			} else if (intent.hasExtra("extraRealTimeService")) {
				if (intent.getBooleanExtra("extraRealTimeService", false)) {
                    // switchEnable is written off before stopping, so isSwitchEnabled then blocks
                    // accessibility events and the restart broadcasts.
                    setBooleanPreference("switchEnable", false);
					setNotificationVisible(true);
					disableDoubleTapTurnOff();
					disableSensors();
					stopSelf();
				}
			} else if (intent.hasExtra("EXTRA_SHOW_FLOATING")) {
				if (intent.getBooleanExtra("EXTRA_SHOW_FLOATING", false)) {
					addFloatingButton();
				} else {
					destroyFloatingButton();
				}
			} else if (intent.hasExtra("extraHideNotification")) {
				setNotificationVisible(intent.getBooleanExtra("extraHideNotification", false));
			} else if (intent.hasExtra("extraSetSleepTime")) {
				if (intent.getBooleanExtra("extraSetSleepTime", false)) {
					// Old alarms are cancelled first, so changed times replace the previous pair
					// rather than adding another.
					cancelSleepTimers();
					
					if (getAlarmManager(context) != null) { 
						// Timer shutdown 
						int hour = getIntPreferenceWithDefault("hourStartTime", 22); 
						int minute = getIntPreferenceWithDefault("minuteStartTime", 0); 
						// Today's date at the chosen hour and minute with zero seconds and millis;
						// the defaults are 22:00 for the start and 23:00 for the end.
						Calendar calender = Calendar.getInstance(); 
						calender.setTimeInMillis(System.currentTimeMillis()); 
						calender.set(Calendar.HOUR_OF_DAY, hour); 
						calender.set(Calendar.MINUTE, minute); 
						calender.set(Calendar.SECOND, 0);
						calender.set(Calendar.MILLISECOND, 0);
						final long timeSet = calender.getTimeInMillis(); 
						final long currentTime = System.currentTimeMillis(); 
						if (BuildConfig.DEBUG) Log.d(LOG_TAG, "timeSet shutdown = "+timeSet+", currentTime = "+currentTime); 
						// setRepeating fires at once for a time already past, so the flag turns
						// that delivery into a no-op. Example: at 23:30 with a 22:00 start,
						// timeSet is earlier than now, the flag is set, and the first real
						// shutdown comes tomorrow at 22:00.
						if (timeSet < currentTime) ignoreNextShutdown = true; 
						else ignoreNextShutdown = false; 
						Intent i = new Intent(context, SmartScreenAccessibilityService.class); 
						i.setData(Uri.parse("timer://" + 1)); 
						i.putExtra("extraSleepService", true); 
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						PendingIntent pending = PendingIntent.getService(context, 0, i, 0); 
						// RTC_WAKEUP with INTERVAL_DAY repeats at the same wall-clock time each
						// day and wakes the device to deliver it.
						getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, timeSet, AlarmManager.INTERVAL_DAY, pending); 
						if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Set shutdown service at " + hour + ":" + minute); 
						
						// Timer wakeup 
						hour = getIntPreferenceWithDefault("hourStopTime", 23); 
						// The end alarm is built the same way from hourStopTime and minuteStopTime
						// and sends extraSleepService false.
						minute = getIntPreferenceWithDefault("minuteStopTime", 0); 
						calender.setTimeInMillis(System.currentTimeMillis()); 
						calender.set(Calendar.HOUR_OF_DAY, hour); 
						calender.set(Calendar.MINUTE, minute); 
						calender.set(Calendar.SECOND, 0);
						calender.set(Calendar.MILLISECOND, 0);
						final long timeSet1 = calender.getTimeInMillis(); 
						final long currentTime1 = System.currentTimeMillis(); 
						if (BuildConfig.DEBUG) Log.d(LOG_TAG, "timeSet wakeup = " + timeSet1 + ", currentTime = " + currentTime1); 
						if (timeSet1 < currentTime1) ignoreNextWakeup = true; 
						else ignoreNextWakeup = false; 
						Intent j = new Intent(context, SmartScreenAccessibilityService.class); 
						j.setData(Uri.parse("timer://" + 2)); 
						j.putExtra("extraSleepService", false); 
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						PendingIntent pending1 = PendingIntent.getService(context, 0, j, 0); 
						getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, timeSet1, AlarmManager.INTERVAL_DAY, pending1); 
						if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Set wakeup service at " + hour + ":" + minute); 
					} 
				} else {
					cancelSleepTimers();
				}
			} else if (intent.hasExtra("extraChangeFloatingSizeColor")) {
                try {
                    // Only an existing button is resized; the size is converted from dp and the
                    // color read with its fixed default.
                    if (null != mFloatingButton) {
                        mFloatingButton.updateSize(getFloatingSizePreference("floating_size_choice"), getColorPreference("floating_color_choice"));
                    }
                } catch (Throwable tr) {
                    if (BuildConfig.DEBUG) Log.d(LOG_TAG, "hideFloatingButton: " + tr.getMessage());
                }
			}
        }
		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent that the dispatch above skips.
		return START_STICKY;
	}

	/**
	 * Fetches the alarm service once and caches it, using the application context when the
	 * argument is null.
	 */
	private AlarmManager getAlarmManager(Context context) {
		if (context == null) context = getApplicationContext();
		if (context != null) {
			if (mAlarmManager == null) {
				mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			}
		}
		return mAlarmManager;
	}
	
	/**
	 * Rebuilds intents equal under filterEquals to the scheduled ones (same component and timer
	 * URI), so getService returns the same PendingIntents; each is removed from the alarm manager
	 * and then cancelled itself.
	 */
	private void cancelSleepTimers() {
		if (getAlarmManager(context) != null) {
			// Cancel shutdown
			Intent i = new Intent(context, SmartScreenAccessibilityService.class); 
			i.setData(Uri.parse("timer://" + 1)); 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			PendingIntent pending = PendingIntent.getService(context, 0, i, 0); 
			getAlarmManager(context).cancel(pending); 
			pending.cancel();
			
			// Cancel wakeup
			Intent j = new Intent(context, SmartScreenAccessibilityService.class); 
			j.setData(Uri.parse("timer://" + 2)); 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			PendingIntent pending1 = PendingIntent.getService(context, 0, j, 0); 
			getAlarmManager(context).cancel(pending1);
			pending1.cancel();
		}
	}
	
	/**
	 * hide true with the accessibility service enabled cancels notification 6868; every other case
	 * builds a notification with a Stop action. With the service enabled it is posted through
	 * notify, otherwise it becomes the foreground notification through startForeground.
	 */
	private void setNotificationVisible(boolean hide) {
		if (hide && isAccessibilitySettingsOn(context)) {
			// HIDE notification
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(6868);
		} else {
			// ACTIVE notification
			try {
				final Intent mActivityIntent = new Intent(this, SplashActivity.class);
				mActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Tapping the notification opens the splash screen in a fresh task; the Stop
				// action broadcasts ACTION_STOP_SERVICE_PRO to SensorBroadcastReceiver, and
				// FLAG_UPDATE_CURRENT reuses any existing PendingIntent with code 6868.
				final PendingIntent contentIntent = PendingIntent.getActivity(this, 66666666, mActivityIntent, 0);
	
				Intent mStopIntent = new Intent(this, SensorBroadcastReceiver.class);
				mStopIntent.setAction("android.intent.action.ACTION_STOP_SERVICE_PRO");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mStopIntent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
				final PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(this, 6868, mStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification notification = null;
				
				// The three branches differ only in what each SDK level supports: Lollipop and up
				// also sets public lock-screen visibility, Jelly Bean and up sets minimum
				// priority, older builds set neither.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this)
							.setWhen(System.currentTimeMillis());
					builder.setPriority(Notification.PRIORITY_MIN);
					builder.setDefaults(Notification.DEFAULT_VIBRATE);
					builder = builder.setOngoing(true);
					builder.setVisibility(Notification.VISIBILITY_PUBLIC);
					builder = builder
	                    	.setContentTitle(getString(R.string.app_name))
	                    	.setContentText(getString(R.string.stop_application_sub))
	                    	.setSmallIcon(android.R.drawable.ic_lock_power_off);
					builder.setContentIntent(contentIntent);
					notification = builder
	                    	.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), pendingDeleteIntent)
		                    .build();
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {					
					NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this)
							.setWhen(System.currentTimeMillis());
					builder.setPriority(Notification.PRIORITY_MIN);
					builder.setDefaults(Notification.DEFAULT_VIBRATE);
					builder = builder.setOngoing(true)
	                    	.setContentTitle(getString(R.string.app_name))
	                    	.setContentText(getString(R.string.stop_application_sub))
	                    	.setSmallIcon(android.R.drawable.ic_lock_power_off);
					builder.setContentIntent(contentIntent);
					notification = builder
	                    	.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), pendingDeleteIntent)
		                    .build();
				} else {
					NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(this)
							.setWhen(System.currentTimeMillis());
					builder.setDefaults(Notification.DEFAULT_VIBRATE);
					builder = builder.setOngoing(true)
	                    	.setContentTitle(getString(R.string.app_name))
	                    	.setContentText(getString(R.string.stop_application_sub))
	                    	.setSmallIcon(android.R.drawable.ic_lock_power_off);
					builder.setContentIntent(contentIntent);
					notification = builder
	                    	.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), pendingDeleteIntent)
		                    .build();
				}
				if (notification != null) {
					if (isAccessibilitySettingsOn(context)) ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(6868, notification);
					else startForeground(6868, notification);
				}
	        } catch (Throwable t) {
	            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "setNotificationVisible: " + t.getMessage());
	        }
		}
	}
	
	/**
	 * Does nothing when both turnOn and turnOff are off, or when neither cover mode is on. A new
	 * wake lock replaces m_wakeLockOn on each call, after a held one is released. Without a
	 * proximity sensor, both cover modes are switched off in preferences and a toast is shown. Any
	 * exception takes the same path.
	 */
	private void enableProximitySensor() {
		try {
			if (!(!turnOnEnabled && !turnOffEnabled)) {
			    if (optimizationCover || getBoolPreference("optimizationNoneCover")) {
                    // reRegisterSensorService
                    reRegisterSensorService = true;

                    mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (m_wakeLockOn != null && m_wakeLockOn.isHeld()) m_wakeLockOn.release();
                    m_wakeLockOn = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
                    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    mProximitySensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
                    if (null != mProximitySensor) {
                        // Readings then arrive in onSensorChanged on this service until
                        // disableSensors unregisters it.
                        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        showToast(R.string.do_not_support_proximity);
                        setBooleanPreference("optimizationCover", false);
                        setBooleanPreference("optimizationNoneCover", false);
                    }
                    // The orientation listener feeds mIsRotate180 for pocket mode; a new one
                    // starts when none exists or the current one cannot detect orientation.
                    if (mOrientationListener == null || !mOrientationListener.canDetectOrientation()) startOrientationListener();
                }
			}
		} catch (Throwable t) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "registerSensor: " + t.getMessage());
            showToast(R.string.do_not_support_proximity);
            setBooleanPreference("optimizationCover", false);
            setBooleanPreference("optimizationNoneCover", false);
		}
	}
	
	/**
	 * The sensor fields are cleared only when both are set. They are nulled so the next enable
	 * looks the sensor up again. A disabled orientation listener is dropped so the next enable
	 * starts a new one. A held wake lock is released so the screen is not kept on.
	 */
	private void disableSensors() {
		if (null != mProximitySensor && null != mSensorManager) {
			mSensorManager.unregisterListener(this, mProximitySensor);
			// This second call removes the listener from every sensor, not only proximity.
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
			mProximitySensor = null;
		}
		if (mOrientationListener != null && mOrientationListener.canDetectOrientation()) {
	        mOrientationListener.disable();
	        mOrientationListener = null;
		}
		if (m_wakeLockOn != null && m_wakeLockOn.isHeld()) {
			m_wakeLockOn.release();
		}
	}
	
	/**
	 * Adds a transparent 1x1 window at the bottom-left corner whose touch listener detects double
	 * taps. FLAG_WATCH_OUTSIDE_TOUCH reports touches made elsewhere as ACTION_OUTSIDE events,
	 * while FLAG_NOT_TOUCH_MODAL lets those touches reach the windows beneath.
	 */
	private void enableDoubleTapTurnOff() {
        if (!mIsOverlay) {
            try {
                mIsOverlay = true;
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                        WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSPARENT);
                params.gravity = Gravity.START | Gravity.BOTTOM;
                if (BuildConfig.DEBUG)
                    Log.d(LOG_TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                // From API 25 the window type becomes TYPE_SYSTEM_ALERT when overlay permission is
                // granted; without it the main activity opens and the type stays TYPE_TOAST.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (Settings.canDrawOverlays(context)) {
                        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    } else {
                        openMainActivity();
                    }
                }
                if (!(mWindowManager == null || mTouchOverlayLayout == null)) {
                    mWindowManager.addView(mTouchOverlayLayout, params);
                    mTouchOverlayLayout.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onTouch " + event);
                            if (getBoolPreference("doubleTapTurnOff")) {
                                // Same 230 ms window as for launcher clicks, measured between
                                // touch down times; a touch outside the window only records its
                                // time as the new first tap.
                                if (event.getDownTime() - mLastTouchTime <= mDoubleTapIntervalMs) {// double tap
                                    final boolean launcherForeground = isLauncherForeground();
                                    if (BuildConfig.DEBUG) Log.d(LOG_TAG, launcherForeground + "");

                                    // Acts only from the home screen, when no foreground chat-head
                                    // service is found and no secure lock is up; during the 100 ms
                                    // delay an interacting accessibility event can still cancel
                                    // the run.
                                    if (isLauncherForeground() && !isMessengerChatHeadRunning() && !isKeyguardLockedWithSecure()) {
                                        if (showClearView) {
                                            try {
                                                mMainHandler.postDelayed(mShowClearViewRun, 100);
                                            } catch (Throwable t) {
                                                if (BuildConfig.DEBUG) Log.d(LOG_TAG, "sendMessageShowClearView: " + t.getMessage());
                                                startClearView();
                                            }
                                        } else {
                                            try {
                                                mMainHandler.postDelayed(mTurnOffScreenRun, 100);
                                            } catch (Throwable t) {
                                                if (BuildConfig.DEBUG) Log.d(LOG_TAG, "sendMessageTurnOffScreen: " + t.getMessage());
                                                turnOffScreen();
                                            }
                                        }
                                    } else if (isKeyguardLockedWithoutSecure()) {
                                        try {
                                            mMainHandler.postDelayed(mTurnOffScreenRun, 100);
                                        } catch (Throwable t) {
                                            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "sendMessageTurnOffScreen: " + t.getMessage());
                                            turnOffScreen();
                                        }
                                    }
                                } else {
                                    if (BuildConfig.DEBUG)
                                        Log.d(LOG_TAG, (event.getDownTime() - mLastTouchTime) + " " + "set to " + event.getDownTime());
                                    mLastTouchTime = event.getDownTime();
                                }
                            }
                            // Returning false leaves every touch unconsumed.
                            return false;
                        }
                    });
                }
            } catch (Throwable t) {
                if (BuildConfig.DEBUG) Log.d(LOG_TAG, "enableDoubleTapTurnOff: " + t.getMessage());
            }
        }
    }

    /**
     * Created during construction on the main thread, so both runnables run there;
     * onAccessibilityEvent removes them by reference when it sees interaction.
     */
    private Handler mMainHandler = new Handler();

    private Runnable mTurnOffScreenRun = new Runnable() {

        @Override
        public void run() {
            turnOffScreen();
        }
    };

    private Runnable mShowClearViewRun = new Runnable() {

        @Override
        public void run() {
            startClearView();
        }
    };
	
	/**
	 * Uses the same landscape and except-list gates as turnOffScreen but needs no device admin; it
	 * releases the wake lock, plays the feedback and opens ClearViewActivity without history
	 * instead of locking.
	 */
	public void startClearView() {
        try {
            if (mOrientationListener == null || !mOrientationListener.canDetectOrientation()) startOrientationListener();
            if (!disableInLandscape || !isLandscape()) {
                // With the accessibility service on, the last window package is matched exactly;
                // otherwise the foreground app and foreground services are matched by substring.
                if (!exceptListEnabled || (isAccessibilitySettingsOn(context) ? !isInExceptList(lastPackageName) : !isExceptAppRunning())) {
                    if (m_wakeLockOn != null && m_wakeLockOn.isHeld()) m_wakeLockOn.release();
                    playSound();
                    vibrate();

                    Intent intent = new Intent(context, ClearViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            }
        } catch (Throwable t) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "startClearView: " + t.getMessage());
        }
    }
	
	/**
	 * mIsOverlay is cleared before removal, so a later enable can add the view again even when
	 * removal throws.
	 */
	private void disableDoubleTapTurnOff() {
        try {
            mIsOverlay = false;
            if (!(mWindowManager == null || mTouchOverlayLayout == null)) {
                mWindowManager.removeViewImmediate(mTouchOverlayLayout);
                mWindowManager.notifyAll();
            }
        } catch (Throwable t) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "disableDoubleTapTurnOff: " + t.getMessage());
        }
    }
	
	/**
	 * Any current button is destroyed first, so a second call replaces it rather than adding
	 * another window.
	 */
	private void addFloatingButton() {
		try {
			destroyFloatingButton();
            final int size = getFloatingSizePreference("floating_size_choice");
            // A square window of the stored size in px with top-left gravity, so x and y are
            // offsets from that corner.
            mFloatingLayoutParams = new WindowManager.LayoutParams(
                    size, size, WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            mFloatingLayoutParams.windowAnimations = R.style.FloatingAnimation;

            mFloatingLayoutParams.gravity = Gravity.START | Gravity.TOP;

            if (BuildConfig.DEBUG)
                Log.d(LOG_TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (Settings.canDrawOverlays(context)) {
                    mFloatingLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                } else {
                    openMainActivity();
                }
            }
            try {
                if (mFloatingLayoutParams != null) {
                    // Restores the last saved position, or 0,0 when none is stored.
                    mFloatingLayoutParams.x = mPreferences.getInt("xFloatingPos", 0);
                    mFloatingLayoutParams.y = mPreferences.getInt("yFloatingPos", 0);

                    if (BuildConfig.DEBUG)
                        Log.d(LOG_TAG, "restoreLastPositionOffFloatingButton: " + mFloatingLayoutParams.x + ", " + mFloatingLayoutParams.y);
                }
            } catch (Throwable tr) {
                if (BuildConfig.DEBUG)
                    Log.d(LOG_TAG, "restoreLastPositionOffFloatingButton: " + tr.getMessage());
            }
            mFloatingButton = new FloatingButtonView(SmartScreenAccessibilityService.this);
            mFloatingButton.attach(mFloatingLayoutParams);
            mFloatingButton.setOnFloatingSingleClickListener(new FloatingButtonView.OnSingleClickListener() {

                @Override
                public void onSingleClick() {
                    // A single click opens the clear view or calls lockScreen, which skips the
                    // landscape and except-list gates.
                    if (showClearView) {
                        try {
                            if (m_wakeLockOn != null && m_wakeLockOn.isHeld())
                                m_wakeLockOn.release();
                            playSound();
                            vibrate();
                            Intent intent = new Intent(context, ClearViewActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        } catch (Throwable t) {
                            if (BuildConfig.DEBUG)
                                Log.d(LOG_TAG, "addFloatingButton: " + t.getMessage());
                        }
                    } else {
                        lockScreen();
                    }
                }
            });
            // Double click goes home and long press opens recents; both global actions exist only
            // from Jelly Bean on.
            mFloatingButton.setOnFloatingDoubleClickListener(new FloatingButtonView.OnDoubleClickListener() {

                @Override
                public void onDoubleClick() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        performGlobalAction(GLOBAL_ACTION_HOME);
                }
            });
            mFloatingButton.setOnFloatingLongPressListener(new FloatingButtonView.OnLongPressListener() {

                @Override
                public void onLongPress() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) performGlobalAction(GLOBAL_ACTION_RECENTS);
                }
            });
        } catch (Throwable t) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "addFloatingButton: " + t.getMessage());
        }
	}

    /**
     * Any failure in destroy is logged and ignored, and the field keeps its reference afterwards.
     */
    private void destroyFloatingButton() {
        try {
            mFloatingButton.destroy();
        } catch (Throwable t) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "destroyFloatingButton: " + t.getMessage());
        }
    }

    /**
     * Scales by the horizontal physical dpi over 160. Example: an xdpi of 320 gives 2.0, so 60 dp
     * becomes 120 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

    /**
     * Angles in [145, 215) count as upside down; unknown and every other angle clear the flag.
     * Example: 180 sets mIsRotate180 and, in pocket mode with the screen on, locks at once; 90
     * clears it.
     */
    private void startOrientationListener() {
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    mIsRotate180 = false;
                else if (orientation >= 215 && orientation < 300)
                    mIsRotate180 = false;
                else if (orientation >= 60 && orientation < 145)
                    mIsRotate180 = false;
                else if (orientation >= 145 && orientation < 215) { // PORTRAIT_REVERSED
                    mIsRotate180 = true;
                    if (optimizationPocket) {
                        boolean screenOn = false;
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            screenOn = mPowerManager.isScreenOn();
                        } else {
                            screenOn = mPowerManager.isInteractive();
                        }
                        if (screenOn) {
                            lockScreen();
                        }
                    }
                } else  // PORTRAIT
                    mIsRotate180 = false;
            }
        };
        mOrientationListener.enable();
    }

    /**
     * Usage stats name the foreground app above API 20, the running-task list at or below. A null,
     * empty, own, system UI or core android result, or one of two fixed package names (one only
     * for a single manufacturer), falls back to the task list. The result is then matched by
     * substring against the launcher package.
     */
    private boolean isLauncherForeground() {
        String foreground;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            foreground = getForegroundPackageFromUsageStats();
        } else foreground = getTopActivityPackage();

        // Trick case
        if (foreground == null || foreground.isEmpty() || foreground.equals(getPackageName())
                || (Build.MANUFACTURER.toLowerCase().equals("samsung") && foreground.equals("flipboard.boxer.app"))
                || (foreground.equals("om.example.doubletapscreenoff"))
                || foreground.equals("com.android.systemui")
                || foreground.equals("android")) {
            foreground = getTopActivityPackage();
        }

        return (null != foreground) && foreground.contains(getLauncherPackageName());
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Only with exceptMessengerApps on: scans up to 100 running services for a foreground one
     * whose class contains the chat-head service name, and shows a toast when one is found.
     */
    private boolean isMessengerChatHeadRunning() {
        if (null == context) return false;
        if (getBoolPreference("exceptMessengerApps")) {
            if (null == mActivityManager) return false;
            for (ActivityManager.RunningServiceInfo rs : mActivityManager.getRunningServices(100)) {
                if (rs != null && rs.foreground && rs.service.getClassName().contains("chatheads.service.ChatHeadService")) {

                    showToast(R.string.facebook_messenger_running);
                    return true;
                }
            }
        }
        return false;
    }
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onSensorChanged reRegisterSensorService = " + reRegisterSensorService);
			if (reRegisterSensorService) {
				reRegisterSensorService = false;
			} else {
				// A distance of exactly 0 means covered; any other value counts as uncovered.
				boolean covered = event.values[0] == 0;
				
				// Whether the screen is on: isScreenOn up to API 19, isInteractive after.
				boolean screenOn = false;
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) screenOn = mPowerManager.isScreenOn();
				else screenOn = mPowerManager.isInteractive();
				
				if (mTelephonyManager == null) 
					mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

	            // During a call: covering with the screen on while not ringing posts a turn-off
	            // after 1000 ms; covering while ringing or dark cancels a pending wake; uncovering
	            // cancels a pending turn-off if the screen is on, or posts a wake after 300 ms if
	            // it is off.
	            int phoneState = mTelephonyManager.getCallState();

	            // In call or ringing
	            if (phoneState == TelephonyManager.CALL_STATE_OFFHOOK
	                    || phoneState == TelephonyManager.CALL_STATE_RINGING) {

	            	boolean isCalling = phoneState == TelephonyManager.CALL_STATE_RINGING;
					
					if (covered) {
						if (screenOn && !isCalling) {
							Message msg = new Message();
							msg.what = 0;
							mHandler.sendMessageDelayed(msg, 1000);
						} else {
							mHandler.removeMessages(1);
						}
					} else {
						if (screenOn) {
							mHandler.removeMessages(0);
						} else {
							Message msg = new Message();
							msg.what = 1;
							mHandler.sendMessageDelayed(msg, 300);
						}
					}
					
				} else {
					if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
						// Check cover shutdown
						if (optimizationCover) {
							// Cover mode: covering turns the screen off after timeOutOff and
							// uncovering wakes it after timeOutOn. A reversal before the delay
							// ends removes the pending message, so a 200 ms cover against a 500 ms
							// timeOutOff does nothing.
							int timeShutdownCover = timeOutOff;
							int timeWakeupCover = timeOutOn;
							if (event.values[0] == 0) {
								if (screenOn) {
									Message msg = new Message();
			                        msg.what = 0;
			                        mHandler.sendMessageDelayed(msg, timeShutdownCover);
								} else {
									mHandler.removeMessages(1);
								}
							} else {
								if (screenOn) {
									mHandler.removeMessages(0);
								}
								else {
									Message msg = new Message();
	                                msg.what = 1;
	                                mHandler.sendMessageDelayed(msg, timeWakeupCover);
								}
							}
						} else {
							// Non-cover mode makes covering a toggle: it turns the screen off when
							// on and wakes it when off, while uncovering only cancels whichever
							// message is pending.
							if (getBoolPreference("optimizationNoneCover")) {
								int timeShutdownCover = timeOutOff;
								int timeWakeupCover = timeOutOn;
								if (event.values[0] == 0) {
									if (screenOn) {
										Message msg = new Message();
                                        msg.what = 0;
                                        mHandler.sendMessageDelayed(msg, timeShutdownCover);
									} else {
										Message msg = new Message();
                                        msg.what = 1;
                                        mHandler.sendMessageDelayed(msg, timeWakeupCover);
									}
								} else {
									if (screenOn) {
										mHandler.removeMessages(0);
									}
									else {
										mHandler.removeMessages(1);
									}
								}
							}
						}
						// Check pocket
						if (optimizationPocket && event.values[0] == 0 && mIsRotate180 && screenOn) {
	                        // The pocket check follows either mode: covered, upside down and
	                        // screen on posts an immediate turn-off, even when a delayed one is
	                        // already queued.
	                        Message msg = new Message();
	                        msg.what = 0;
	                        mHandler.sendMessageDelayed(msg, 0);
						}
						
					}
				}
			}
		} catch (Throwable t) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "onSensorChanged: " + t.getMessage());
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * what 0 turns the screen off or shows the clear view and what 1 wakes it. Both recheck
	 * proximitySensorEnabled and turnOff or turnOn at delivery, so a setting changed during the
	 * delay still takes effect.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Handler receive msg.what = " + msg.what);
			switch (msg.what) {
			case 0:
				if (proximitySensorEnabled && turnOffEnabled) {
					if (showClearView) {
						startClearView();
					} else {
						turnOffScreen();
					}
				}
				break;
			case 1:
				if (proximitySensorEnabled && turnOnEnabled) {
					if (BuildConfig.DEBUG) Log.d(LOG_TAG, "turnOnScreen reRegisterSensorService = " + reRegisterSensorService);
					// Consumes the flag left by a recent enableProximitySensor instead of waking.
					if (reRegisterSensorService) {
						reRegisterSensorService = false;
					} else {
                        if (optimizationPocket) {
                            if (mOrientationListener == null || !mOrientationListener.canDetectOrientation()) {
                                startOrientationListener();
                            }
                            if (BuildConfig.DEBUG)
                                Log.d(LOG_TAG, "isRotate180 = " + mIsRotate180);
                            // In pocket mode an upside-down phone is not woken.
                            if (mIsRotate180) {
                                break;
                            }
                        }
						if (BuildConfig.DEBUG) Log.d(LOG_TAG, "mWakeLockOn = " + m_wakeLockOn);
						if (m_wakeLockOn == null) {
							mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					        m_wakeLockOn = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getClass().getName());
						}
						if (m_wakeLockOn != null) {
							if (m_wakeLockOn.isHeld()) {
								m_wakeLockOn.release();
							}
							playSound();
							vibrate();
							// ACQUIRE_CAUSES_WAKEUP turns the screen on; the thread releases the
							// lock after wakeLockTimeout ms, and ON_AFTER_RELEASE keeps the screen
							// lit a little longer after that.
							m_wakeLockOn.acquire();
							wakeLockTimeout = 5000;
							Thread thread = new Thread(new Runnable() {
					            @Override
					            public void run() {
					                try {
					                    Thread.sleep(wakeLockTimeout);
					                    if (m_wakeLockOn != null && m_wakeLockOn.isHeld()) m_wakeLockOn.release();
					                } catch (InterruptedException e) {
					                    e.printStackTrace();
					                }
					            }
					        });
							thread.start();
						}
					}
				}
				break;
			}
			return false;
		}
	});
	
	/**
	 * Plays only when enabled and the call state is idle; the MediaPlayer is created on its own
	 * thread and stopped, reset and released when the sound completes.
	 */
	void playSound() {
		if (playSoundEnabled && mTelephonyManager != null && mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			Thread thread = new Thread(new Runnable(){
				public void run() {
					try {
						MediaPlayer player = MediaPlayer.create(context, R.raw.sound);
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
					        public void onCompletion(MediaPlayer mediaPlayer) {
					        	mediaPlayer.stop();
					            mediaPlayer.reset();
					            mediaPlayer.release();
					        }
					    });
					    player.start();
					} catch (Throwable t) {
						if (BuildConfig.DEBUG) Log.d(LOG_TAG, "playSound: " + t.getMessage());
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * A 50 ms vibration on a short-lived thread, under the same enabled and idle-call condition as
	 * playSound.
	 */
	void vibrate() {
		if (vibrateEnabled && mTelephonyManager != null && mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			Thread thread = new Thread(new Runnable(){
				public void run() {
					if (vibrator != null) {
						vibrator.vibrate(50);
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Queues one turn-off run on the main handler, replacing any queued one; if posting throws,
	 * locks directly through lockScreen.
	 */
	private void tryTurnOffScreenUseHandler() {
        try {
            mMainHandler.removeCallbacks(mTurnOffScreenRun);
            mMainHandler.post(mTurnOffScreenRun);
        } catch (Throwable t) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "tryTurnOffScreenUseHandler: " + t.getMessage());
            lockScreen();
        }
    }
	
	/**
	 * Without device admin rights the main activity opens instead; lockNow both locks and turns
	 * off the screen, and any failure shows the admin toast.
	 */
	private void lockScreen() {
        try {
            if (isAdminActive()) {// get permission
                if (m_wakeLockOn != null && m_wakeLockOn.isHeld()) m_wakeLockOn.release();
                playSound();
                vibrate();
                mDevicePolicyManager.lockNow();
            } else {
                openMainActivity();// dialog show dialog get admin permission
            }
        } catch (Throwable t) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "lockScreen: " + t.getMessage());
            showToast(R.string.need_active_device_administrator);
        }
	}
	
	/**
	 * Admin rights are checked before the gates, so a missing admin opens the main activity even
	 * in landscape. Only SecurityException is caught here.
	 */
	private void turnOffScreen() {
        try {
            if (isAdminActive()) {// get permission
                if (mOrientationListener == null || !mOrientationListener.canDetectOrientation())
                    startOrientationListener();
                if (!disableInLandscape || !isLandscape()) {
                    if (!exceptListEnabled || (isAccessibilitySettingsOn(context) ? !isInExceptList(lastPackageName) : !isExceptAppRunning())) {
                        if (m_wakeLockOn != null && m_wakeLockOn.isHeld()) m_wakeLockOn.release();
                        playSound();
                        vibrate();
                        mDevicePolicyManager.lockNow();
                    }
                }
            } else {
                openMainActivity();// dialog show dialog get admin permission
            }
        } catch (SecurityException e) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "turnOffScreen: " + e.getMessage());
            showToast(R.string.need_active_device_administrator);
        }
	}
	
	/**
	 * For each entry, checks by substring the foreground package and then the package of each
	 * foreground running service among up to 100. Example: entry com.example.music matches a
	 * foreground com.example.music.player.
	 */
	private boolean isExceptAppRunning() {
        try {
            String foregroundpack;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                foregroundpack = getForegroundPackageFromUsageStats();
            } else foregroundpack = getTopActivityPackage();
            
            if (foregroundpack == null) foregroundpack = getTopActivityPackage();
            
            if (foregroundpack == null) return false;
            for (int i = 0; i < exceptListCount; i++) {
			    final String pkgListItem = getStringPreference("exceptListSelected" + i);
			    if (foregroundpack.contains(pkgListItem)) return true;
			    if (mActivityManager != null) {
			        for (ActivityManager.RunningServiceInfo rs : mActivityManager.getRunningServices(100)) {
			            if (rs != null && rs.foreground && rs.service.getPackageName().contains(pkgListItem)) {
			                if (BuildConfig.DEBUG) Log.d(LOG_TAG, pkgListItem + " is foreground");
			                return true;
			            }
			        }
			    }
		    }
        } catch (Throwable t) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "isExceptAppRunning: " + t.getMessage());
        }
        return false;
    }

    /**
     * The top task's package, or an empty string when the call fails.
     */
    private String getTopActivityPackage() {
        String foregroundPackage = "";
        try {
            foregroundPackage = mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        } catch (Throwable t) { }
        return foregroundPackage;
    }

    /**
     * Without usage access the main activity opens and null is returned. Otherwise daily stats for
     * the last hour are read and the most recently used package wins.
     */
    private String getForegroundPackageFromUsageStats() {
        String foreground = null;

        if (!hasUsageStatsPermission()) {
            try {
                openMainActivity();
            } catch (Throwable t) {
                if (BuildConfig.DEBUG) Log.d(LOG_TAG, "showDialogGetPermissionUsageHistory: " + t.getMessage());
            }
            return foreground;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            final long currentTime = System.currentTimeMillis();
            List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000*60*60, currentTime);
            if (stats != null) {
                // Keyed by lastTimeUsed, so lastKey is the latest; packages with equal times keep
                // only the one seen last. Example: times 100, 250 and 180 pick the package at 250.
                SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!runningTask.isEmpty()) {
                    foreground =  runningTask.get(runningTask.lastKey()).getPackageName();
                }
            }
        }
        return foreground;
    }

    /**
     * Resolves the default HOME activity; when none resolves, returns launcher, which callers
     * match as a substring.
     */
    private String getLauncherPackageName() {
        String launcherPackageName = null;
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        if (null != mPackageManager) {
            final ResolveInfo resolveInfo = mPackageManager.resolveActivity(homeIntent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
            if (null != resolveInfo) {
                launcherPackageName = resolveInfo.activityInfo.packageName;
            }
        }
        if (launcherPackageName == null || launcherPackageName.isEmpty()) launcherPackageName = "launcher";
        return launcherPackageName;
    }

    /**
     * Checks the usage-stats app-op on Lollipop and up; below that access counts as granted, and a
     * failure on Lollipop and up reads as denied.
     */
    private boolean hasUsageStatsPermission() {
        try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        		AppOpsManager appOps = (AppOpsManager)
        				getSystemService(Context.APP_OPS_SERVICE);
        		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
        				android.os.Process.myUid(), getPackageName());
        		return mode == AppOpsManager.MODE_ALLOWED;
        	}
		} catch (Throwable t) {
			if (BuildConfig.DEBUG) Log.d(LOG_TAG, "isHaveUsagePermission: " + t.getMessage());
		}
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
	
	/**
	 * Opens MainActivity with hideLayoutIntro set, reusing an existing instance through CLEAR_TOP;
	 * it is reached whenever an admin, overlay or usage-access check fails.
	 */
	private void openMainActivity() {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("hideLayoutIntro", true);
        startActivity(launchIntent);
    }
	
	private boolean isAdminActive() {
		return mDevicePolicyManager.isAdminActive(mAdminComponent);
	}
	
	/**
	 * Below Jelly Bean this and the next three checks all return true without asking the keyguard.
	 */
	private boolean isKeyguardLocked() {
	    if (BuildConfig.DEBUG) Log.d(LOG_TAG, "isKeyguardLocked = " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mKeyguardManager.isKeyguardLocked())));
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mKeyguardManager.isKeyguardLocked());
	}
	
	private boolean isKeyguardSecure() {
        if (BuildConfig.DEBUG) Log.d(LOG_TAG, "isKeyguardSecure = " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mKeyguardManager.isKeyguardSecure())));
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mKeyguardManager.isKeyguardSecure());
    }
	
	/**
	 * True when the lock screen is up and needs a credential; both double-tap paths then take no
	 * action.
	 */
	private boolean isKeyguardLockedWithSecure() {
        if (BuildConfig.DEBUG) Log.d(LOG_TAG, "isKeyguardLockedWithSecure = " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isKeyguardLocked() && isKeyguardSecure())));
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isKeyguardLocked() && isKeyguardSecure());
    }

    /**
     * True when the lock screen is up without a credential; both double-tap paths then turn off
     * directly and never show the clear view.
     */
    private boolean isKeyguardLockedWithoutSecure() {
        if (BuildConfig.DEBUG) Log.d(LOG_TAG, "isKeyguardLockedWithoutSecure = " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isKeyguardLocked() && !isKeyguardSecure())));
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isKeyguardLocked() && !isKeyguardSecure());
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
	/**
	 * Reads the global accessibility switch, then splits ENABLED_ACCESSIBILITY_SERVICES on colons
	 * and compares each entry, ignoring case, with package/canonical class name. Example: with
	 * package P, the entry P/com.solteno.service.SmartScreenAccessibilityService matches. A switch
	 * that is off, a null list or any error gives false.
	 */
	public static boolean isAccessibilitySettingsOn(Context mContext) {
	    try {
	        final String service = mContext.getPackageName() + "/" + SmartScreenAccessibilityService.class.getCanonicalName();
	        int accessibilityEnabled;
	        try {
				accessibilityEnabled = Settings.Secure.getInt(
				        mContext.getContentResolver(),
				        Settings.Secure.ACCESSIBILITY_ENABLED);
	        } catch (Settings.SettingNotFoundException e) {
	    	    if (BuildConfig.DEBUG) Log.e(LOG_TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
	    	    accessibilityEnabled = 0;
	        }
	        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

	        if (accessibilityEnabled == 1) {
				String settingValue = Settings.Secure.getString(
					    mContext.getContentResolver(),
				        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue);
                    while (mStringColonSplitter.hasNext()) {
                        String accessibilityService = mStringColonSplitter.next();
                        if (accessibilityService.equalsIgnoreCase(service)) {
                            return true;
                        }
                    }
                    return false;
                }
	        }
	    } catch (Throwable t) {
	        if (BuildConfig.DEBUG) Log.d(LOG_TAG, "isAccessibilitySettingsOn: " + t.getMessage());
	    }
	    return false;
	}
	
	/**
	 * Returns 0 for a missing or unreadable count, which makes both except-list checks match
	 * nothing.
	 */
	private int getIntExceptListPreference(final String key) {
        int pref = 0;
        try {
            pref = mPreferences.getInt(key, 0);
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Value getIntExceptListPreferences " + key + " = " + pref);
        } catch (Throwable e) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, String.valueOf(e.getMessage()));
        }
        return pref;
    }
	
	/**
	 * A missing key gives the empty string; if the read throws, the fixed initial text is returned
	 * instead.
	 */
	private String getStringPreference(final String key) {
        String pref = "getStringPreference: ";
        try {
            pref = mPreferences.getString(key, "");
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Value getStringPreference " + key + " = " + pref);
        } catch (Throwable e) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, String.valueOf(e.getMessage()));
        }
        return pref;
    }
	
	/**
	 * false for a missing key and for any read failure.
	 */
	private boolean getBoolPreference(final String key) {
        boolean pref = false;
        try {
            pref = mPreferences.getBoolean(key, false);
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Value getBoolPreferences " + key + " = " + pref);
        } catch (Throwable e) {
            pref = false;
        }
        return pref;
    }
	
	/**
	 * Example: a stored 750 gives 750, a missing key parses its 0 default to 0, and text such as
	 * abc fails parsing and leaves 500.
	 */
	private int getIntStringPreference(final String key) {
        int pref = 500;
        try {
        	final String str = mPreferences.getString(key, "0");
        	if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Value getIntStringPreferences " + key + " = " + str);
            pref = Integer.parseInt(str);
        } catch (Throwable e) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, String.valueOf(e.getMessage()));
        }
        return pref;
    }

    /**
     * defValue for a missing key, but 0 if the read throws.
     */
    private int getIntPreferenceWithDefault(final String key, int defValue) {
        int pref = 0;
        try {
            pref = mPreferences.getInt(key, defValue);
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Value getIntPreferencesWithDefault " + key + " = " + pref);
        } catch (Throwable e) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, String.valueOf(e.getMessage()));
        }
        return pref;
    }
    
    /**
     * A missing key counts as on and a read failure as off.
     */
    private boolean isSwitchEnabled() {
    	boolean pref = false;
        try {
            pref = mPreferences.getBoolean("switchEnable", true);
        } catch (Throwable e) {
            
        }
        return pref;
    }

    /**
     * Returns the fixed default for a missing key or a failed read.
     */
    private int getColorPreference(final String key) {
        int pref = -436076288;
        try {
        	pref = mPreferences.getInt(key, -436076288);
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Value getBoolPreferences " + key + " = " + pref);
        } catch (Throwable e) {
            
        }
        return pref;
    }
    
    /**
     * Stored in dp with a default of 60 and returned in pixels through dpToPx.
     */
    private int getFloatingSizePreference(final String key) {
        int pref = dpToPx(60);
        try {
        	final int size = mPreferences.getInt(key, 60);
        	if (BuildConfig.DEBUG) Log.d(LOG_TAG, "Value getFloatingSizePreferences " + key + " = " + size);
        	pref = dpToPx(size);
        } catch (Throwable e) {
            
        }
        return pref;
    }

    /**
     * apply writes in the background without blocking the caller; failures are only logged.
     */
    private void setBooleanPreference(final String key, boolean value) {
        try {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "setBooleanPreferences key = " + key + ", value = " + value);
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Throwable t) {
            if (BuildConfig.DEBUG) Log.d(LOG_TAG, String.valueOf(t.getMessage()));
        }
    }

    /**
     * Reuses the toast made in onCreate, replacing its text and showing it for the long duration.
     */
    private void showToast(final int textId) {
        if (null == mToast) {
            mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        } else {
            mToast.setText(textId);
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.show();
        }
    }
    
    /**
     * Refreshes the cached copy for the changed key. Keys such as doubleTapTurnOff,
     * showFloatingButton, hideNotification and optimizationNoneCover are not cached and are read
     * at each use. A change here does not register or remove sensors or windows; onStartCommand
     * does that.
     */
    @Override
	public void onPreferenceChanged(String key) {
		if(key==null) return;
		switch (key) {
		case "vibrate":
			vibrateEnabled = getBoolPreference(key);
			break;
		case "playSound":
			playSoundEnabled = getBoolPreference(key);
			break;
		case "exceptList":
			exceptListEnabled = getBoolPreference(key);
			break;
		case "turnOn":
			turnOnEnabled = getBoolPreference(key);
			break;
		case "turnOff":
			turnOffEnabled = getBoolPreference(key);
			break;
		case "showClearView":
			showClearView = getBoolPreference(key);
			break;
		case "disableInLandscape":
			disableInLandscape = getBoolPreference(key);
			break;
		case "optimizationCover":
			optimizationCover = getBoolPreference(key);
			break;
        case "optimizationPocket":
            optimizationPocket = getBoolPreference(key);
            break;
		case "proximitySensorEnable":
			proximitySensorEnabled = getBoolPreference(key);
			break;
		case "timeOutOff":
			timeOutOff = getIntStringPreference(key);
			break;
		case "timeOutOn":
			timeOutOn = getIntStringPreference(key);
			break;
		case "exceptListCount":
		    exceptListCount = getIntExceptListPreference(key);
		    break;
		}
	}
}
