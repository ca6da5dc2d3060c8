/*
 * Builds the utility settings screen from R.xml.utility_settings and turns stored preference
 * changes into actions. onViewCreated looks up the preferences and, when
 * AppUtils.useWallpaperService() is true, removes or hides the double-tap switch and the
 * sleep-time category. onActivityCreated registers this fragment as the SharedPreferences listener
 * and wires click handlers. onResume syncs the switches with the permissions actually granted.
 * onSharedPreferenceChanged dispatches on the changed key. It rebuilds launcher shortcuts, asks
 * for write-settings or accessibility access, and forwards values to the wallpaper or
 * accessibility service as intent extras. The nested TimePickerFragment stores the chosen sleep
 * start or stop time and then re-sends the sleep state.
 */
package com.solteno.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.solteno.activity.TurnOffScreenActivity;
import com.solteno.intro.SplashActivity;
import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.service.SmartScreenWallpaperService;
import com.solteno.smartscreenonoff.R;

import java.util.Calendar;

import unnamed.AppUtils;

public class UtilitySettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    Context context;
    private EditTextPreference createShortcutPreference;
    SwitchPreference showClearViewPreference;
    private SwitchPreference hideNotificationPreference;
    private SwitchPreference doubleTapPreference;
    private Preference startTimePreference;
    private Preference stopTimePreference;
    /**
     * Holds the shortcut name as it was before the user edited it. The "createShortcut" change
     * handler needs this old name to uninstall the previous launcher shortcut.
     */
    private String shortcutName = "";
    /**
     * Created on the first showClearView prompt and reused for later prompts, so its button
     * listeners are attached only once.
     */
    AlertDialog.Builder alertBuilder;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater,
                                      ViewGroup viewGroup,
                                      Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = getContext();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PreferenceManager prefHelper = getPreferenceManager();
        // If the manager is missing, all preference fields stay null. The later null checks in
        // onActivityCreated then skip the listener setup.
        if (prefHelper == null) {
            return;
        }
        //keys
        createShortcutPreference = (EditTextPreference) prefHelper.findPreference("createShortcut");
        showClearViewPreference = (SwitchPreference) prefHelper.findPreference("showClearView");
        doubleTapPreference = (SwitchPreference) prefHelper.findPreference("optimizationDoubleTap");
        hideNotificationPreference = (SwitchPreference) prefHelper.findPreference("hideNotification");
        startTimePreference = prefHelper.findPreference("chooseStartTime");
        stopTimePreference = prefHelper.findPreference("chooseStopTime");

        // In wallpaper-service mode the double-tap option is removed from the "utility" category.
        // If removal throws, the switch is hidden instead, so the user never sees it either way.
        if (AppUtils.useWallpaperService()) {
            try {
                PreferenceCategory preferenceCategory =
                        (PreferenceCategory) prefHelper.findPreference("utility");
                if (preferenceCategory != null) {
                    preferenceCategory.removePreference(doubleTapPreference);
                }
            } catch (Throwable throwable) {
                doubleTapPreference.setVisible(false);
            }
        }
        if (AppUtils.useWallpaperService()) {
            try {
                // The whole "sleep" category is removed from the screen. The fallback hides its
                // switch and both time entries one by one.
                PreferenceCategory preferenceCategory = (PreferenceCategory) prefHelper.findPreference("sleep");
                prefHelper.getPreferenceScreen().removePreference(preferenceCategory);
            } catch (Throwable throwable) {
                ((SwitchPreference) prefHelper.findPreference("sleepTimeEnable")).setVisible(false);
                startTimePreference.setVisible(false);
                stopTimePreference.setVisible(false);
            }
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.utility_settings);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Write-settings permission exists only from API 23 (M). The switch shows as on only while
        // both the stored flag and the permission hold, so a permission revoked outside the app
        // appears unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showClearViewPreference.setChecked(AppUtils.getBoolean(context, "showClearView") &&
                    Settings.System.canWrite(context));
        }
        // Both accessibility-backed switches are shown as on only while their stored flag is true
        // and the accessibility service is enabled. In wallpaper mode they are left as they are.
        if (AppUtils.isSupported(context) && !AppUtils.useWallpaperService()) {
            doubleTapPreference.setChecked(AppUtils.getBoolean(context, "optimizationDoubleTap") &&
                    AppUtils.isAccessibilityServiceEnabled(context));
        }

        if (AppUtils.isSupported(context) && !AppUtils.useWallpaperService()) {
            hideNotificationPreference
                    .setChecked(AppUtils.getBoolean(context, "hideNotification") &&
                            AppUtils.isAccessibilityServiceEnabled(context));
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every later change to these shared preferences reaches onSharedPreferenceChanged while
        // the fragment is added.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (getView() != null) {
            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.list);
            if (recyclerView != null) {
                recyclerView.setNestedScrollingEnabled(false);
            }
        }

        if (createShortcutPreference != null) {
            // Returning false lets the edit-text dialog still open. Reading the name here, before
            // the dialog saves the new value, gives the change handler the old name.
            createShortcutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    //save shorcut name for remove shorcut method
                    shortcutName = AppUtils.getString(context,
                            "createShortcut");
                    return false;
                }
            });
        }
        //setup init time summaries in Preferences
        updateTimeSummaries();
        if (startTimePreference != null && stopTimePreference != null) {
            startTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    TimePickerFragment timePickerFragmentOn = new TimePickerFragment();
                    // The tag tells onTimeSet which keys to write: "timeOutOn" writes the start
                    // hour and minute, and "timeOutOff" writes the stop hour and minute.
                    timePickerFragmentOn.show(getFragmentManager(), "timeOutOn");
                    return false;
                }
            });

            stopTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    TimePickerFragment timePickerFragmentOff = new TimePickerFragment();
                    timePickerFragmentOff.show(getFragmentManager(), "timeOutOff");
                    return false;
                }
            });
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Changes are ignored if the key is null, the context is not yet set or the fragment is
        // detached, so no dialog or activity starts for a screen that isn't shown.
        if (key != null && context != null && isAdded()) {
            switch (key) {
                case "createShortcut":
                    String value = AppUtils.getString(context, key);
                    try {
                        // The old name is removed before the new one is installed. For example,
                        // renaming "Lock" to "Sleep" sends an uninstall for "Lock", then an
                        // install for "Sleep". Any failure is swallowed, so a launcher that
                        // rejects either step doesn't crash the screen.
                        removeShortCut(shortcutName);
                        generateShortCut(value);
                    } catch (Throwable throwable) {
                    }
                    break;
                case "showClearView":
                    // Only turning the option on triggers a check. On API 23 or later, if the app
                    // cannot write system settings, the explanation dialog is shown.
                    if (AppUtils.getBoolean(context, key)) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.System.canWrite(context)) {
                                    if (alertBuilder == null) {
                                        alertBuilder =
                                                new AlertDialog.Builder(context,
                                                        R.style.MyAlertDialogStyle);
                                        alertBuilder.setCancelable(false);
                                        alertBuilder.setTitle(R.string.show_clear_view_title);
                                        alertBuilder.setMessage(R.string.write_settings_permission_details);
                                        alertBuilder.setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface dialogInterface,
                                                                        int i) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                            if (!Settings.System.canWrite(context)) {
                                                                Intent intent = new Intent(
                                                                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                                        Uri.parse("package:" + context.getPackageName()));
                                                                // Opens the system page for granting write-settings
                                                                // access to this package. Request code 6 identifies
                                                                // the request if a result comes back.
                                                                startActivityForResult(intent, 6);
                                                            }
                                                        }
                                                    }
                                                });
                                        alertBuilder.setNegativeButton(android.R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(DialogInterface dialogInterface,
                                                                        int i) {
                                                        alertBuilder.create();
                                                        alertBuilder.create().dismiss();
                                                        // Cancelling unchecks the switch, so the stored flag
                                                        // does not claim a feature whose permission was
                                                        // refused.
                                                        if (showClearViewPreference != null) {
                                                            showClearViewPreference.setChecked(false);
                                                        }
                                                    }
                                                });
                                    }
                                    alertBuilder.show();
                                }
                            }
                        } catch (Throwable throwable) {
                        }
                    }
                    break;
                case "hideNotification": {
                    boolean enable = AppUtils.getBoolean(context, key);
                    // In wallpaper mode the new value goes straight to the wallpaper service.
                    // Otherwise, enabling without the accessibility service shows the access
                    // dialog, and any change while the service is enabled is forwarded to it.
                    // Disabling while the service is off does nothing.
                    if (AppUtils.useWallpaperService()) {
                        Intent intent = new Intent(context, SmartScreenWallpaperService.class);
                        intent.putExtra("extraHideNotification", enable);
                        context.startService(intent);
                    } else {
                        if (enable && !AppUtils.isAccessibilityServiceEnabled(context)) {
                            showAccessibilityDialog();
                        } else if (AppUtils.isAccessibilityServiceEnabled(context)) {
                            Intent intent =
                                    new Intent(context, SmartScreenAccessibilityService.class);
                            intent.putExtra("extraHideNotification", enable);
                            context.startService(intent);
                        }
                    }
                    break;
                }

                case "changeLanguage":
                    if (getActivity() != null) {
                        // The activity is finished and SplashActivity started so the app restarts
                        // from its entry screen after the language change.
                        getActivity().finish();
                        Intent intent = new Intent(context, SplashActivity.class);
                        startActivity(intent);
                    }
                    break;
                case "sleepTimeEnable": {
                    // Passes the current sleep-time flag to whichever service is active, so it can
                    // apply or clear the sleep schedule.
                    if (AppUtils.useWallpaperService()) {
                        Intent intent = new Intent(context, SmartScreenWallpaperService.class);
                        intent.putExtra("extraSetSleepTime", AppUtils.getBoolean(context, key));
                        context.startService(intent);
                    } else {
                        Intent intent = new Intent(context, SmartScreenAccessibilityService.class);
                        intent.putExtra("extraSetSleepTime", AppUtils.getBoolean(context, key));
                        context.startService(intent);
                    }
                    break;
                }
                case "optimizationDoubleTap": {
                    boolean enable = AppUtils.getBoolean(context, key);
                    // The wallpaper path always forwards the enable state. The accessibility path
                    // acts only when the feature is turned on while the service is disabled, and
                    // then it asks for access.
                    if (AppUtils.useWallpaperService()) {
                        Intent intent = new Intent(context, SmartScreenWallpaperService.class);
                        intent.putExtra("extraHideNotification", enable);
                        context.startService(intent);
                    } else {
                        if (enable && !AppUtils.isAccessibilityServiceEnabled(context)) {
                            showAccessibilityDialog();
                        }
                    }
                    break;
                }
                case "hourStartTime": {
                    // Each of the four hour and minute keys refreshes both summaries. This
                    // includes the values that TimePickerFragment.onTimeSet writes.
                    updateTimeSummaries();
                    break;
                }
                case "hourStopTime": {
                    updateTimeSummaries();
                    break;
                }
                case "minuteStartTime": {
                    updateTimeSummaries();
                    break;
                }
                case "minuteStopTime": {
                    updateTimeSummaries();
                    break;
                }
            }
        }
    }

    /**
     * Builds the launcher's legacy INSTALL_SHORTCUT broadcast. The shortcut uses the app icon and
     * the given name, and opens TurnOffScreenActivity in a new task with CLEAR_TOP set. The
     * "duplicate" extra set to false asks the launcher not to add a second copy with the same
     * name.
     */
    private void generateShortCut(String shortCutName) {
        Intent intent = new Intent(context, TurnOffScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent sendIntent = new Intent(Intent.ACTION_MAIN);
        Intent.ShortcutIconResource iconResource =
                Intent.ShortcutIconResource.fromContext(
                        context, R.mipmap.ic_launcher);
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
        sendIntent.putExtra("duplicate", false);
        sendIntent.setAction("com.android.launcher.action."
                + "INSTALL_SHORTCUT");
        context.sendBroadcast(sendIntent);
    }

    /**
     * Sends the matching UNINSTALL_SHORTCUT broadcast. Its target intent and flags are built the
     * same way as in generateShortCut, so that together with the name it describes the same
     * shortcut. Errors are swallowed.
     */
    private void removeShortCut(final String shortCutName) {
        try {
            Intent shortcutIntent = new Intent(context, TurnOffScreenActivity.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent removeIntent = new Intent(Intent.ACTION_MAIN);
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutName);
            removeIntent.putExtra("duplicate", false);
            removeIntent.setAction(
                    "com.android.launcher.action.UNINSTALL_SHORTCUT");
            context.sendBroadcast(removeIntent);
        } catch (Throwable throwable) {
        }
    }


    /**
     * One dialog serves both accessibility-backed switches. OK opens the system accessibility
     * settings and starts the service. Cancel unchecks both switches. If the activity is gone,
     * getActivity() returns null and the resulting exception is caught, so no dialog appears.
     */
    private void showAccessibilityDialog() {
        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView =
                    inflater.inflate(R.layout.accessibility_dialog_view,
                            null);
            final AlertDialog.Builder alertBuilder =
                    new AlertDialog.Builder(context,
                            R.style.MyAlertDialogStyle);
            alertBuilder.setCancelable(false);
            alertBuilder.setTitle(R.string.conditions_required_title);
            alertBuilder.setMessage(R.string.acc_dialog_summary);
            alertBuilder.setView(dialogView);
            alertBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface,
                                            int i) {
                            //open settings for use accessibility service
                            Intent accIntent = new Intent(
                                    Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivityForResult(accIntent, 0);
                            //start service
                            Intent intent = new Intent(context,
                                    SmartScreenAccessibilityService.class);
                            context.startService(intent);
                        }
                    });
            alertBuilder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface,
                                            int i) {
                            alertBuilder.create();
                            alertBuilder.create().dismiss();
                            if (doubleTapPreference != null) {
                                doubleTapPreference.setChecked(false);
                            }
                            if (hideNotificationPreference != null) {
                                hideNotificationPreference.setChecked(false);
                            }
                        }
                    });
            alertBuilder.show();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Formats both times as hour:minute, padding only the minute with a leading zero. For example,
     * hour 7 and minute 5 give "7:05". With nothing stored, the start time defaults to 22:00 and
     * the stop time to 23:00.
     */
    private void updateTimeSummaries() {

        final int minuteOff = AppUtils.getInt(context, "minuteStopTime", 0);
        String minOut = minuteOff < 10 ? "0" + minuteOff
                : String.valueOf(minuteOff);
        final int minuteOn = AppUtils.getInt(context, "minuteStartTime", 0);
        String minOn = minuteOn < 10 ? "0" + minuteOn
                : String.valueOf(minuteOn);
        stopTimePreference
                .setSummary(AppUtils.getInt(context, "hourStopTime", 23) +
                        ":" + minOut);
        startTimePreference
                .setSummary(AppUtils.getInt(context, "hourStartTime", 22) +
                        ":" + minOn);
    }

    /**
     * Static and nested, so the framework can recreate it on its own after a configuration change.
     * Its tag, set by the showing fragment, selects which pair of keys a chosen time is written
     * to.
     */
    public static final class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Set in onCreateDialog and used later by onDismiss and onTimeSet to reach AppUtils and
         * start the services.
         */
        private Context context;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            //init context
            context = getContext();
            //create new TimePicker Dialog
            final Calendar c = Calendar.getInstance();
            // The picker opens at the current device time rather than the stored value. It uses
            // 24-hour mode when the device format is set to 24-hour.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            return new TimePickerDialog(getActivity(),
                    this,
                    hour,
                    minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            // Runs on every dismiss, whether a time was set or the dialog was cancelled. It sends
            // extraSetSleepTime with what sleepTimeEnable holds.
            if (AppUtils.useWallpaperService()) {
                Intent intent = new Intent(context,
                        SmartScreenWallpaperService.class);
                intent.putExtra("extraSetSleepTime", AppUtils.getBoolean(context, "sleepTimeEnable"));
                context.startService(intent);
            } else {
                //send intent to AccessibilityService
                Intent intent = new Intent(context,
                        SmartScreenAccessibilityService.class);
                intent.putExtra("extraSetSleepTime", AppUtils.getBoolean(context, "sleepTimeEnable"));
                context.startService(intent);
            }
        }

        @Override
        public final void onTimeSet(TimePicker view, int hour, int minute) {
            // A tag other than the two known ones writes nothing. The dismiss that follows still
            // re-sends the sleep state.
            if (getTag().equals("timeOutOn")) {
                //on
                AppUtils.putInt(context, "hourStartTime", hour);
                AppUtils.putInt(context, "minuteStartTime", minute);
            } else if (getTag().equals("timeOutOff")) {
                //off
                AppUtils.putInt(context, "hourStopTime", hour);
                AppUtils.putInt(context, "minuteStopTime", minute);
            }
        }
    }
}
