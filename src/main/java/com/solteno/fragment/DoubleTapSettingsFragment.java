/*
 * Manages the "doubleTapTurnOff" switch and keeps the accessibility service in step with it. The
 * fragment listens for shared-preference changes. Turning the switch on asks for overlay
 * permission through a system settings screen and, where needed, for usage access through a
 * dialog, and starts the service only when those permissions are present. Turning it off tells the
 * service to stop. Both directions use the same startService call with a boolean extra.
 * onActivityResult rechecks overlay permission after the settings screen returns, and onResume
 * syncs the switch with the current permissions. When AppUtils.useWallpaperService() returns true,
 * none of these paths sends anything to the service.
 */
package com.solteno.fragment;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.smartscreenonoff.R;

import unnamed.AppUtils;

// double tap Preference fragment
public class DoubleTapSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set from getContext() in onCreate; the service calls and the change listener check it for
     * null.
     */
    private Context context;
    /**
     * Found in onViewCreated; the dialog's cancel button and onResume set its checked state.
     */
    SwitchPreference turnOffPreference;

    /**
     * Returns true below Lollipop, where no check is made, and also when the AppOps lookup throws.
     * Otherwise it is true only if the usage-stats op for this app's uid is MODE_ALLOWED.
     * checkOpNoThrow reports the mode instead of throwing when access is denied.
     */
    private boolean hasUsageStatsPermission() {
        boolean result = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOps = (AppOpsManager)context
                        .getSystemService(Context.APP_OPS_SERVICE);
                //noinspection ConstantConditions
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());
                result = (mode == AppOpsManager.MODE_ALLOWED);
            }
        } catch (Throwable ignored) {}
        return result;
    }

    /**
     * True only on API 25 and later when the app cannot draw overlays; on earlier versions it
     * always reports that no permission is needed.
     */
    private boolean needsOverlayPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                && !Settings.canDrawOverlays(context));
    }

    /**
     * Sends EXTRA_DOUBLE_TAP_TURN_OFF = false to the service. Nothing is sent when context is null
     * or AppUtils.useWallpaperService() returns true.
     */
    private void stopDoubleTapService() {
        //noinspection ConstantConditions
        if (context != null && !AppUtils.useWallpaperService()) {
            Intent serviceIntent = new Intent(context, SmartScreenAccessibilityService.class);
            serviceIntent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", false);
            context.startService(serviceIntent);
        }
    }

    /**
     * Sends the same intent as the stop method, but with the extra set to true. startService
     * delivers it to a running service or starts the service first.
     */
    private void startDoubleTapService() {
        //noinspection ConstantConditions
        if (context != null && !AppUtils.useWallpaperService()) {
            Intent serviceIntent = new Intent(context, SmartScreenAccessibilityService.class);
            serviceIntent.putExtra("EXTRA_DOUBLE_TAP_TURN_OFF", true);
            context.startService(serviceIntent);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 matches the overlay-permission request made in onSharedPreferenceChanged.
        // On API 23 and later, coming back without overlay permission stops the feature; in every
        // other case the service is started.
        switch (requestCode) {
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(context)) {
                    stopDoubleTapService();
                } else {
                    startDoubleTapService();
                }
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything in this fragment that uses context needs this line to run first.
        this.context = getContext();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PreferenceManager preferenceManager = getPreferenceManager();
        // The switch is found after the view exists, so onResume and the dialog can change its
        // checked state.
        if (preferenceManager != null) {
            turnOffPreference = (SwitchPreference) preferenceManager
                    .findPreference("doubleTapTurnOff");
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.double_tap_settings);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // register preference changed
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // disable nested scrolling of the list
        if (getView() != null) {
            RecyclerView rv = (RecyclerView)getView().findViewById(R.id.list);
            if (rv != null) {
                rv.setNestedScrollingEnabled(false);
            }
        }
    }

    // show dialog get permission with Usage Stats history
    private void showDialogGetPermissionUsageHistory() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        context, R.style.MyAlertDialogStyle);
                // The dialog cannot be dismissed by tapping outside, so the user must pick a
                // button. Cancel unchecks the switch, which writes false and sends
                // onSharedPreferenceChanged into its stop branch.
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle(R.string.conditions_required_title);
                dialogBuilder.setMessage(R.string.conditions_required_content);
                dialogBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                turnOffPreference.setChecked(false);
                            }
                        });
                // OK opens the usage access settings screen and leaves the switch on; onResume
                // checks the permissions again when the user comes back.
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Intent intent = new Intent(
                                                Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                } catch (Throwable t) {
                                }
                            }
                        });

                // Any error while building or showing the dialog is swallowed, and the switch is
                // left as it is.
                dialogBuilder.create().show();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          @Nullable final String key) {
        // isAdded keeps this from running while the fragment is detached, because the branches
        // below call startActivityForResult and show dialogs.
        if (key != null && context != null && isAdded()) {
            // The changed switch's value decides whether the service is started or stopped.
            boolean enabled = AppUtils.getBoolean(context, key);
            // Only the doubleTapTurnOff key is handled; changes to other keys are ignored.
            switch (key) {
                case "doubleTapTurnOff":
                    if (enabled) {
                        // start service
                        if (!AppUtils.useWallpaperService()) {
                            // When overlay permission is missing on API 25 and later, this opens
                            // the overlay settings screen for this package with request code 2,
                            // and the answer comes back in onActivityResult. The checks below
                            // still run, so the usage access dialog can also appear.
                            if (needsOverlayPermission()
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                startActivityForResult(new Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + context.getPackageName())), 2);
                            }
                            // From Lollipop on, usage access is checked first: without it only the
                            // dialog is shown; with it, the service starts only if no overlay
                            // permission is needed. For example, on API 26 with overlay granted
                            // but no usage access, only the dialog appears. Below Lollipop, only
                            // the overlay check applies.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                                if (!hasUsageStatsPermission()) {
                                    // show dialog with Usage Stats history
                                    showDialogGetPermissionUsageHistory();
                                } else if (!needsOverlayPermission()) {
                                    startDoubleTapService();
                                }
                            } else if (!needsOverlayPermission()) {
                                startDoubleTapService();
                            }
                        }
                    } else {
                        // stop service
                        stopDoubleTapService();
                    }
                    break;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        boolean wallpaperMode = AppUtils.useWallpaperService();
        if (!wallpaperMode) {
            // The switch shows on only when all three conditions hold. For example, if the stored
            // value is true but usage access was revoked, the switch is set off, which writes
            // false, and the registered listener then stops the service.
            boolean enabled =
                    (!needsOverlayPermission()
                    && hasUsageStatsPermission()
                    && AppUtils.getBoolean(
                            context, "doubleTapTurnOff"));
            turnOffPreference.setChecked(enabled);
            // start service if enabled
            if (enabled) {
                startDoubleTapService();
            }
        }
    }
}
