/*
 * Starts the screen-control service in response to boot and three custom actions, choosing the
 * wallpaper or the accessibility service through AppUtils.useWallpaperService(). onReceive stores
 * the default shared preferences in a field before any branch runs, and both preference helpers
 * read that field, so they only work after that assignment. Boot depends on switchEnable. The
 * wake-up action depends on proximity and sleep settings plus a running-service check. The stop
 * action adds the extraRealTimeService extra. The restart action first stores
 * disableSleepTimeByUser as true.
 */
package com.solteno.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.service.SmartScreenWallpaperService;

import unnamed.AppUtils;

/**
 * On boot and on three custom actions, starts either the wallpaper or the accessibility service,
 * chosen by AppUtils.useWallpaperService().
 */
public class SensorBroadcastReceiver extends BroadcastReceiver {

    private SharedPreferences sharedPreferences;

    /**
     * A missing key counts as enabled because the default is true. If the read throws, for example
     * because the stored value is not a boolean, the result is false.
     */
    private boolean isSwitchEnabled() {
        boolean value = false;
        try {
            value = sharedPreferences.getBoolean("switchEnable", true);
        } catch (Throwable th) {
        }
        return value;
    }

    /**
     * Scans at most 100 entries from getRunningServices and matches on the fully qualified class
     * name. A null context or manager gives false.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        if (context != null) {
            final ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service
                        : manager.getRunningServices(100)) {
                    if (service != null) {
                        if (serviceClass.getName().equals(service.service.getClassName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike isSwitchEnabled, both a missing key and a failed read give false.
     */
    private boolean getBooleanPreference(String key) {
        boolean value = false;
        try {
            value = sharedPreferences.getBoolean(key, false);
        } catch (Throwable th) {
            value = false;
        }
        return value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                    // On boot nothing starts when switchEnable is stored as false.
                    if (isSwitchEnabled()) {
                        if (AppUtils.useWallpaperService()) {
                            final Intent mServiceWallpaper = new Intent(context, SmartScreenWallpaperService.class);
                            context.startService(mServiceWallpaper);
                        } else {
                            final Intent mServiceAccessibility = new Intent(context, SmartScreenAccessibilityService.class);
                            context.startService(mServiceAccessibility);
                        }
                    }
                    break;
                case "android.intent.action.ACTION_WAKEUP_SERVICE_REAL_TIME_PRO":
                    // The running check fails only when both services are running. With one or
                    // neither running it passes: accessibility running and wallpaper stopped gives
                    // true.
                    if (getBooleanPreference("proximitySensorEnable")
                            && (!isServiceRunning(context, SmartScreenAccessibilityService.class)
                            || !isServiceRunning(context, SmartScreenWallpaperService.class))) {
                        try {
                            // When both sleepTimeEnable and shutdownBySleep are true, the wake-up
                            // action starts nothing.
                            if (getBooleanPreference("sleepTimeEnable") && getBooleanPreference("shutdownBySleep")) {
                                // nothing to do
                            } else if (AppUtils.useWallpaperService()) {
                                final Intent mServiceWallpaper = new Intent(context, SmartScreenWallpaperService.class);
                                context.startService(mServiceWallpaper);
                            } else {
                                final Intent mServiceAccessibility = new Intent(context, SmartScreenAccessibilityService.class);
                                context.startService(mServiceAccessibility);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    break;
                case "android.intent.action.ACTION_STOP_SERVICE_PRO":
                    if (AppUtils.useWallpaperService()) {
                        final Intent mServiceWallpaper = new Intent(context, SmartScreenWallpaperService.class);
                        // This action sends no separate stop command. It starts the chosen service
                        // with this extra set to true.
                        mServiceWallpaper.putExtra("extraRealTimeService", true);
                        context.startService(mServiceWallpaper);
                    } else {
                        final Intent mServiceAccessibility = new Intent(context, SmartScreenAccessibilityService.class);
                        mServiceAccessibility.putExtra("extraRealTimeService", true);
                        context.startService(mServiceAccessibility);
                    }
                    break;
                case "android.intent.action.ACTION_RESTART_SERVICE_PRO":
                    try {
                        String keySwitch = "disableSleepTimeByUser";
                        boolean value = true;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(keySwitch, value);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background. A failure here is swallowed, and the service is still
                        // started below.
                        editor.apply();
                    } catch (Throwable th) {
                    }
                    if (AppUtils.useWallpaperService()) {
                        final Intent mServiceWallpaper = new Intent(context, SmartScreenWallpaperService.class);
                        context.startService(mServiceWallpaper);
                    } else {
                        final Intent mServiceAccessibility = new Intent(context, SmartScreenAccessibilityService.class);
                        context.startService(mServiceAccessibility);
                    }
                    break;
            }
        }
    }
}
