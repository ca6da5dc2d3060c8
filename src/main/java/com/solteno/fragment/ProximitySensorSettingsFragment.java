/*
 * Builds the proximity-sensor settings screen from XML and reacts to every write in the default
 * shared preferences through onSharedPreferenceChanged, which is registered in onActivityCreated
 * and removed in onDestroy. Most changes are passed on as intent extras to one of two services,
 * the wallpaper service or the accessibility service, picked each time by
 * AppUtils.useWallpaperService(). The except-list feature first checks usage access. It then sends
 * message 1 to the handler, which builds a sorted list of launchable apps on a worker thread and
 * fills the multi-select preference. The chosen packages are copied out of the string set into a
 * count key plus indexed keys. Calls must run in order: onCreate sets activity and context, and
 * onViewCreated fills the preference fields that the later listeners and handler use.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.solteno.activity.FloatingViewActivity;
import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.service.SmartScreenWallpaperService;
import com.solteno.smartscreenonoff.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import unnamed.AppUtils;
import unnamed.MultiSelectListDialogFragment;

public class ProximitySensorSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Package names, parallel to appLabels: index i of each list describes the same app. The
     * worker thread always adds to both together, which keeps the indexes aligned.
     */
    List<String> appPackageNames;
    /**
     * Display labels, parallel to appPackageNames. They become the entries of the multi-select
     * preference, and the package names become its entry values.
     */
    List<String> appLabels;
    /**
     * Frame animation shown in the none-cover help dialog. It is created along with helpDialog,
     * and while it is null the next turn-on builds that dialog again.
     */
    AnimationDrawable noneCoverAnimation = null;
    SwitchPreference exceptListPreference;
    MultiSelectListPreference multiExceptSelectListPreference;
    ProgressDialog progressDialog;
    /**
     * Written by the worker thread once the entries are set, and read on the main thread when
     * message 1 arrives.
     */
    boolean appsLoaded = false;
    /**
     * Both this field and context are captured in onCreate, so they are null before that callback.
     */
    Activity activity;
    private Context context;
    /**
     * Built on first use with noneCoverAnimation and reused while both are non-null.
     */
    private AlertDialog helpDialog;
    /**
     * Kept so that onResume can tell whether the usage-access question is still on screen.
     */
    private AlertDialog usageAccessDialog;
    private ListPreference listChooseModePreference;
    private ListPreference timeOutOnPreference;
    private ListPreference timeOutOffPreference;
    private SwitchPreference disableInLandscapePreference;
    private SwitchPreference proximitySensorEnablePreference;
    private SwitchPreference optimizationCoverPreference;
    private SwitchPreference optimizationNoneCoverPreference;
    private SwitchPreference showFloatingButtonPreference;
    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that creates the
     * fragment. Only message 1 does anything. It is sent from checkUsageAccessAndLoadExceptList
     * and from onResume.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            if (message != null) {
                switch (message.what) {
                    case 1:
                        try {
                            // Once the load has succeeded, later requests do nothing. This covers
                            // the one sent from onResume() each time the screen returns.
                            if (appsLoaded) return;
                            try {
                                // A progress dialog that is still showing means a load is already
                                // running, so a second request returns here and no second thread
                                // starts.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    return;
                                }
                                // The dialog is indeterminate and can't be cancelled, so the user
                                // waits until the worker thread dismisses it.
                                progressDialog = ProgressDialog.show(activity,
                                        getString(R.string.please_wait),
                                        getString(R.string.loading_all_apps_waiting), true);
                                progressDialog.setCancelable(false);
                                // load the launchable apps off the main thread
                                new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            final PackageManager packageManager = activity.getPackageManager();
                                            // The lists are rebuilt only when one of them is null
                                            // or empty. If an earlier attempt filled them but
                                            // failed before appsLoaded was set, they are reused
                                            // and only the entries are set again.
                                            if (appLabels == null || appLabels.isEmpty() ||
                                                    appPackageNames == null || appPackageNames.isEmpty()) {
                                                appLabels = null;
                                                appPackageNames = null;
                                                appLabels = new ArrayList<>();
                                                appPackageNames = new ArrayList<>();
                                                // The launch-intent check below does the filtering.
                                                // This call only fetches every installed package.
                                                List<PackageInfo> packList =
                                                        packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
                                                // sort here
                                                Collections.sort(packList, new Comparator<PackageInfo>() {
                                                    @Override
                                                    public final int compare(PackageInfo lhs, PackageInfo rhs) {

                                                        return lhs.applicationInfo.loadLabel(packageManager)
                                                                .toString()
                                                                .toLowerCase()
                                                                .compareTo(rhs.applicationInfo.loadLabel(packageManager)
                                                                        .toString()
                                                                        .toLowerCase());
                                                    }
                                                });

                                                // Only packages that have a launch intent are kept,
                                                // so entries without a launcher activity never
                                                // appear in the list.
                                                for (PackageInfo packageInfo : packList) {
                                                    if (packageInfo != null && packageManager
                                                            .getLaunchIntentForPackage(packageInfo.packageName) != null) {
                                                        String appInfo = packageInfo.applicationInfo
                                                                .loadLabel(packageManager).toString();
                                                        // A package is skipped only when both its label and
                                                        // its package name are already present. Two
                                                        // different packages that share the label "Notes"
                                                        // are both added.
                                                        if (!appLabels.contains(appInfo)
                                                                || !appPackageNames.contains(packageInfo.packageName)) {
                                                            appLabels.add(appInfo);
                                                            appPackageNames.add(packageInfo.packageName);
                                                        }
                                                    }
                                                }
                                            }
                                            // Setting entries and values from the same lists in
                                            // the same order keeps each shown label paired with
                                            // the package name that gets stored when it is picked.
                                            if (multiExceptSelectListPreference != null && appLabels != null && appPackageNames != null) {
                                                multiExceptSelectListPreference.setEntries(appLabels.toArray(new CharSequence[appLabels.size()]));
                                                multiExceptSelectListPreference.setEntryValues(appPackageNames.toArray(new CharSequence[appPackageNames.size()]));
                                            }
                                            // This line is reached only when nothing above threw.
                                            // After a failure the flag stays false, so a later
                                            // message 1 tries again.
                                            appsLoaded = true;
                                        } catch (Throwable e) {
                                            // mus can't read app list, disable option
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // The preference is changed on the UI thread.
                                                    // setChecked(false) also persists false under
                                                    // "exceptList", and onSharedPreferenceChanged then
                                                    // finds nothing to do for a false value.
                                                    exceptListPreference.setChecked(false);
                                                }
                                            });
                                        }
                                        // This runs after both the success path and the failure
                                        // path, so the progress dialog closes either way.
                                        progressDialog.dismiss();
                                    }
                                }).start();
                            } catch (Throwable e) {
                            }
                        } catch (Throwable e) {
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Builds both timeout summaries from stored strings read through getIntPreference. The value
     * 8668 shows the time_out_on_off string. Any other value is treated as milliseconds and
     * divided by 1000.0f: "1500" shows as "1.5s" and "500" as "0.5s". Nothing happens unless both
     * preferences were found. It runs on setup and on every "timeOutOn" or "timeOutOff" write,
     * including the write made by setValueIndex in the "listChooseMode" case.
     */
    private void updateTimeOutSummaries() {
        if (timeOutOnPreference != null && timeOutOffPreference != null) {
            int timeOutOn = getIntPreference("timeOutOn");
            int timeOutOff = getIntPreference("timeOutOff");
            if (timeOutOn == 8668) {
                timeOutOnPreference.setSummary(getResources().getString(R.string.time_out_on_summary) + " " + getString(R.string.time_out_on_off));
            } else {
                timeOutOnPreference.setSummary(getResources().getString(R.string.time_out_on_summary) + " " +
                        getIntPreference("timeOutOn") / 1000.0f + "s");
            }
            if (timeOutOff == 8668) {
                timeOutOffPreference.setSummary(getResources().getString(R.string.time_out_off_summary) + " " + getString(R.string.time_out_on_off));
            } else {
                timeOutOffPreference.setSummary(getResources().getString(R.string.time_out_off_summary) + " " +
                        getIntPreference("timeOutOff") / 1000.0f + "s");
            }
        }
    }

    /**
     * Returns true below Lollipop and whenever the check throws. Otherwise it returns true only
     * for MODE_ALLOWED, so MODE_DEFAULT and MODE_IGNORED both count as not granted.
     */
    private boolean hasUsageStatsPermission() {
        boolean isPermissionAllowed = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    isPermissionAllowed = false;
                }
            }
        } catch (Throwable e) {
        }

        return isPermissionAllowed;
    }

    /**
     * Loads the except list, first asking for usage access where it is
     * required and not granted yet.
     */
    private void checkUsageAccessAndLoadExceptList() {
        // The load is requested right away in three cases: AppUtils.hasAppAccess passes, the SDK
        // is below Lollipop (KITKAT_WATCH is the level just before it), or usage stats are already
        // allowed. The dialog appears only when none of these holds.
        if (!AppUtils.hasAppAccess(context)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                if (!hasUsageStatsPermission()) {
                    try {
                        final AlertDialog.Builder dialogUsageAppBuilder = new AlertDialog.Builder(getActivity());

                        // Because the dialog can't be cancelled, back and outside taps do nothing
                        // and one of the two buttons must be pressed.
                        dialogUsageAppBuilder.setCancelable(false);
                        dialogUsageAppBuilder.setTitle(R.string.conditions_required_title);
                        dialogUsageAppBuilder.setMessage(R.string.conditions_required_content);
                        // Cancel dismisses the dialog and calls setChecked(false) on the except-list
                        // switch. No loading is started.
                        dialogUsageAppBuilder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        exceptListPreference.setChecked(false);
                                    }
                                });
                        // OK only opens the system usage-access screen and does not start loading.
                        // When the screen returns, onResume() checks access again and sends message 1 if
                        // it is now granted.
                        dialogUsageAppBuilder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        } catch (Throwable e) {
                                        }
                                    }
                                });

                        // The dialog is stored in the field before it is shown, so onResume can
                        // see it is up while the settings screen is open on top of it.
                        usageAccessDialog = dialogUsageAppBuilder.create();
                        usageAccessDialog.show();
                    } catch (Throwable e) {
                    }
                } else {
                    handler.sendEmptyMessage(1);
                }
            } else {
                handler.sendEmptyMessage(1);
            }
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * ListPreference keeps its values as strings, so each one is parsed here. A missing key reads
     * as "0" and gives 0. A value that doesn't parse, or any other failure, gives the starting
     * 500: "abc" returns 500.
     */
    private int getIntPreference(String key) {
        SharedPreferences preferences;
        int value = 500;
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String strPref;
            String strDefault = "0";
            strPref = preferences.getString(key, strDefault);

            value = Integer.parseInt(strPref);
        } catch (Throwable e) {
        }

        return value;
    }

    /**
     * Stores the count under "exceptListCount", then one package per key: "exceptListSelected0",
     * "exceptListSelected1", and so on. A null array writes nothing; an empty one stores a count
     * of 0, so no earlier entry is read any more.
     */
    private void writeExceptListToPreferences(String[] selections) {
        if (selections != null) {
            try {
                // Store each selected package under an indexed key
                int j = 0;
                // The count goes through AppUtils.putInt, and each entry goes through its own
                // editor. For {"a.b", "c.d"} this stores a count of 2, then "a.b" under
                // exceptListSelected0 and "c.d" under exceptListSelected1. The order follows the
                // array, which comes from the set's iteration order.
                AppUtils.putInt(context, "exceptListCount", selections.length);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                for (final String selected : selections) {
                    // Each of these writes reaches onSharedPreferenceChanged too, but the indexed
                    // keys fall to its default case.
                    String nameKey = "exceptListSelected" + j;
                    editor.putString(nameKey, selected);
                    editor.apply();
                    j++;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Sends the same extraProximitySensor extra to whichever service is in use. The proximity
     * switch and the turnOn/turnOff pair use it to pass one combined on/off state.
     */
    private void startSensorService(boolean show) {
        if (context != null) {
            if (AppUtils.useWallpaperService()) {
                Intent intentWallpaper = new Intent(context, SmartScreenWallpaperService.class);
                intentWallpaper.putExtra("extraProximitySensor", show);
                context.startService(intentWallpaper);
            } else {
                Intent intentAcce = new Intent(context, SmartScreenAccessibilityService.class);
                intentAcce.putExtra("extraProximitySensor", show);
                context.startService(intentAcce);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Captured here, before any view exists. The handler, listeners and dialogs use these
        // fields rather than calling getActivity() later.
        this.activity = getActivity();
        this.context = getContext();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The support library runs onCreatePreferences during onCreate, so the preferences can be
        // found here. Each cast assumes the XML declares that key with the matching type, and a
        // key missing from the XML leaves its field null.
        PreferenceManager preferenceManager = this.getPreferenceManager();
        if (preferenceManager != null) {
            this.proximitySensorEnablePreference = (SwitchPreference) preferenceManager.findPreference("proximitySensorEnable");
            this.optimizationCoverPreference = (SwitchPreference) preferenceManager.findPreference("optimizationCover");
            this.optimizationNoneCoverPreference = (SwitchPreference) preferenceManager.findPreference("optimizationNoneCover");
            this.exceptListPreference = (SwitchPreference) preferenceManager.findPreference("exceptList");
            this.multiExceptSelectListPreference = (MultiSelectListPreference) preferenceManager.findPreference("multiExceptSelectList");
            this.showFloatingButtonPreference = (SwitchPreference) preferenceManager.findPreference("showFloatingButton");
            this.listChooseModePreference = (ListPreference) preferenceManager.findPreference("listChooseMode");
            this.disableInLandscapePreference = (SwitchPreference) preferenceManager.findPreference("disableInLandscape");
            this.timeOutOnPreference = (ListPreference) preferenceManager.findPreference("timeOutOn");
            this.timeOutOffPreference = (ListPreference) preferenceManager.findPreference("timeOutOff");
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This resource has to define every key looked up in onViewCreated.
        addPreferencesFromResource(R.xml.proximity_sensor_settings);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Every multi-select preference on this screen opens MultiSelectListDialogFragment, looked
        // up by its key. All other types get the default dialog.
        if (preference instanceof MultiSelectListPreference) {
            MultiSelectListDialogFragment.show(this, preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Wires the two optimization switches so that they exclude each other. Turning one on starts
     * the sensor with EXTRA_ENABLE_SENSOR and calls setChecked(false) on the other. Turning one off calls
     * setChecked(true) on the other.
     */
    @Override
    public final void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible, and each
        // setOnPreferenceChangeListener call replaces the earlier listener rather than adding one.
        if (this.optimizationCoverPreference != null && this.optimizationNoneCoverPreference != null) {
            this.optimizationCoverPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object obj) {
                    // obj is the proposed new value. Returning true lets it be saved. setChecked
                    // on the other switch does not call that switch's change listener, so the two
                    // listeners don't trigger each other.
                    if (obj != null && obj instanceof Boolean && ((boolean) obj)) {
                        if (AppUtils.useWallpaperService()) {
                            Intent intentWallpaper = new Intent(context, SmartScreenWallpaperService.class);
                            intentWallpaper.putExtra("EXTRA_ENABLE_SENSOR", true);
                            context.startService(intentWallpaper);
                        } else {
                            Intent intentAcce = new Intent(context, SmartScreenAccessibilityService.class);
                            intentAcce.putExtra("EXTRA_ENABLE_SENSOR", true);
                            context.startService(intentAcce);
                        }
                        optimizationNoneCoverPreference.setChecked(false);
                    } else {
                        optimizationNoneCoverPreference.setChecked(true);
                    }

                    return true;
                }
            });
            this.optimizationNoneCoverPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object obj) {
                    if (obj != null && obj instanceof Boolean && ((boolean) obj)) {
                        try {
                            if (AppUtils.useWallpaperService()) {
                                Intent intentWallpaper = new Intent(context, SmartScreenWallpaperService.class);
                                intentWallpaper.putExtra("EXTRA_ENABLE_SENSOR", true);
                                context.startService(intentWallpaper);
                            } else {
                                Intent intentAcce = new Intent(context, SmartScreenAccessibilityService.class);
                                intentAcce.putExtra("EXTRA_ENABLE_SENSOR", true);
                                context.startService(intentAcce);
                            }

                            optimizationCoverPreference.setChecked(false);

                            try {
                                // The dialog and its animation are built together the first time,
                                // and again whenever either one is missing.
                                if (helpDialog == null || noneCoverAnimation == null) {
                                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                                    dialogBuilder.setCancelable(false);
                                    LayoutInflater inflater = activity.getLayoutInflater();
                                    dialogBuilder.setTitle(R.string.optimization_none_cover_title);
                                    View dialogView = inflater.inflate(R.layout.popup_none_cover, null);

                                    dialogBuilder.setView(dialogView).setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(DialogInterface dialogInterface, int i) {
                                                    // Cancel stops the animation. The show path starts
                                                    // it again before the dialog reappears.
                                                    if (noneCoverAnimation != null) {
                                                        noneCoverAnimation.stop();
                                                    }
                                                    dialogInterface.dismiss();
                                                }
                                            });
                                    // The frames come from the drawable set as the image
                                    // background. The cast assumes none_cover_anim is an animation
                                    // list.
                                    if (dialogView != null && noneCoverAnimation == null) {
                                        ImageView imageNoneCover = (ImageView) dialogView
                                                .findViewById(R.id.imageView);
                                        if (imageNoneCover != null) {
                                            imageNoneCover.setBackgroundResource(R.drawable.none_cover_anim);
                                            noneCoverAnimation = (AnimationDrawable) imageNoneCover.getBackground();
                                            if (noneCoverAnimation != null) {
                                                noneCoverAnimation.start();
                                            }
                                        }
                                    }
                                    helpDialog = dialogBuilder.create();
                                }
                                // The dialog is shown only while it isn't showing and the
                                // animation exists. If the layout had no imageView, the animation
                                // stays null, so nothing is shown and the dialog is rebuilt at the
                                // next turn-on.
                                if (!helpDialog.isShowing()) {
                                    if (noneCoverAnimation != null) {
                                        noneCoverAnimation.start();
                                        helpDialog.show();
                                    }
                                }
                            } catch (Throwable e) {
                            }
                        } catch (Throwable e) {
                        }
                    } else {
                        // Turning none-cover off turns cover back on, just as the other listener
                        // turns none-cover on when cover goes off.
                        optimizationCoverPreference.setChecked(true);
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // From here until onDestroy, onSharedPreferenceChanged runs for every key written to this
        // preferences file, including the keys written by writeExceptListToPreferences.
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if (this.getView() != null) {
            // R.id.list is the preference list's RecyclerView. With nested scrolling off, it no
            // longer passes nested scroll events to its parent.
            RecyclerView recyclerView = (RecyclerView) this.getView().findViewById(R.id.list);
            if (recyclerView != null) {
                recyclerView.setNestedScrollingEnabled(false);
            }
        }

        // On a device without a proximity sensor, the enable switch gets setChecked(false) every time the
        // screen is set up.
        if (!AppUtils.hasProximitySensor(context)) {
            proximitySensorEnablePreference.setChecked(false);
        }

        // On setup, the load is requested only when AppUtils.isEnabled passes and the except-list
        // switch is already on.
        if (AppUtils.isEnabled(context)
                && AppUtils.getBoolean(context, "exceptList")) {
            checkUsageAccessAndLoadExceptList();
        }
        // Summaries are set once here. After that they are refreshed only through the timeout
        // cases in onSharedPreferenceChanged.
        updateTimeOutSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes with no key or no context are ignored, and so are all changes while isAdded() is
        // false.
        if (key != null && context != null && isAdded()) {
            switch (key) {
                case "proximitySensorEnable":
                    if(!AppUtils.hasProximitySensor(context)) {
                        proximitySensorEnablePreference.setChecked(false);
                        Toast.makeText(context, getString(R.string.do_not_support_proximity),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Turning the sensor off also calls setChecked(false) on the floating-button
                        // switch.
                        boolean enableShortcut = AppUtils.getBoolean(context, key);
                        // The service receives the new state of the switch as
                        // extraProximitySensor.
                        startSensorService(enableShortcut);
                        if (!enableShortcut) {
                            showFloatingButtonPreference.setChecked(false);
                        }
                    }
                    break;
                case "exceptList":
                    // Only turning the switch on starts a load. Turning it off leaves the loaded
                    // entries and the stored selection as they are.
                    if (AppUtils.getBoolean(context, key)) {
                        checkUsageAccessAndLoadExceptList();
                    }
                    break;
                case "multiExceptSelectList":
                    if (sharedPreferences != null) {
                        // A missing selection writes nothing; an empty one stores a count of 0.
                        Set<String> selections = sharedPreferences.getStringSet("multiExceptSelectList", null);
                        if (selections != null) {
                            // The string set holds entry values, so these are package names and
                            // not labels.
                            String[] selectArr = selections.toArray(new String[selections.size()]);
                            writeExceptListToPreferences(selectArr);
                        }
                    }
                    break;
                case "showFloatingButton":
                    // The value is read back from preferences, so it is the state just written.
                    boolean show = AppUtils.getBoolean(context, key);
                    if (context != null) {
                        if (AppUtils.useWallpaperService()) {
                            Intent intentWallpaper = new Intent(context, SmartScreenWallpaperService.class);
                            intentWallpaper.putExtra("EXTRA_SHOW_FLOATING", show);
                            context.startService(intentWallpaper);
                        } else {
                            Intent intentAcce = new Intent(context, SmartScreenAccessibilityService.class);
                            intentAcce.putExtra("EXTRA_SHOW_FLOATING", show);
                            context.startService(intentAcce);
                        }
                    }
                    // start new activity
                    if (show && activity != null) {
                        Intent intentFloatingActivity = new Intent(activity, FloatingViewActivity.class);
                        startActivity(intentFloatingActivity);
                        activity.overridePendingTransition(R.anim.right_to_left,
                                R.anim.empty_anim);
                    }
                    break;
                case "listChooseMode":
                    // Mode "1" and mode "2" each show a toast and change the off-timeout
                    // preference. Mode "1" also calls setChecked(true) on the landscape switch. Any other
                    // mode changes nothing.
                    if (listChooseModePreference.getValue().equals("1")) {
                        Toast.makeText(context,
                                getString(R.string.toast_choose_mode_optimize_game),
                                Toast.LENGTH_LONG)
                                .show();
                        // setValueIndex picks by position in the timeOutOff entries array and
                        // persists that value. This fires the "timeOutOff" case, which updates the
                        // summaries.
                        timeOutOffPreference.setValueIndex(6);
                        disableInLandscapePreference.setChecked(true);
                    } else if (listChooseModePreference.getValue().equals("2")) {
                        Toast.makeText(context,
                                getString(R.string.toast_choose_mode_optimize_notification),
                                Toast.LENGTH_LONG)
                                .show();
                        timeOutOffPreference.setValueIndex(2);
                    }
                    break;
                case "timeOutOn":
                    updateTimeOutSummaries();
                    break;
                // When "switchEnable" turns on and the except list is on too, another load is
                // requested. Turning it off does nothing here.
                case "switchEnable":
                    if (AppUtils.getBoolean(context, key)) {
                        if (AppUtils.getBoolean(context, "exceptList")) {
                            checkUsageAccessAndLoadExceptList();
                        }
                    }

                    break;
                case "timeOutOff":
                    updateTimeOutSummaries();
                    break;
                case "turnOff":
                    // The service is told true when either turnOn or turnOff is on, and false only
                    // when both are off. For example, turnOn false with turnOff true sends true.
                    // The "turnOn" case below applies the same rule.
                    if (AppUtils.getBoolean(context, key)
                            || AppUtils.getBoolean(context, "turnOn")) {
                        startSensorService(true);
                    } else {
                        startSensorService(false);
                    }
                    break;
                case "turnOn":
                    if (AppUtils.getBoolean(context, key)
                            || AppUtils.getBoolean(context, "turnOff")) {
                        startSensorService(true);
                    } else {
                        startSensorService(false);
                    }
                    break;
                case "optimizationPocket":
                    // kind of notice to user
                    if (AppUtils.getBoolean(context, key)) {
                        // This notice appears each time the option turns on. It can't be
                        // cancelled, so only OK closes it.
                        try {
                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setTitle(R.string.optimization_pocket_title);
                            dialogBuilder.setMessage(R.string.place_phone_to_pocket);
                            dialogBuilder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            dialogBuilder.create();
                                            dialogBuilder.create().dismiss();
                                        }
                                    });
                            dialogBuilder.create().show();
                        } catch (Throwable e) {
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both checks must fail before the switch is turned off. Below Lollipop,
        // hasUsageStatsPermission always returns true, so that path always takes the else branch.
        // This runs again after the usage-access settings screen returns.
        if (!hasUsageStatsPermission() && !AppUtils.hasAppAccess(context)) {
            // While the usage-access question is still open, the switch waits for its answer.
            if (usageAccessDialog == null || !usageAccessDialog.isShowing()) exceptListPreference.setChecked(false);
        } else {
            if (AppUtils.isEnabled(context)
                    && AppUtils.getBoolean(context, "exceptList")) {
                // Repeated requests are harmless, because a loaded list or a load already in
                // progress makes message 1 return early.
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This undoes the registration from onActivityCreated, so no later preference write
        // reaches this fragment.
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
