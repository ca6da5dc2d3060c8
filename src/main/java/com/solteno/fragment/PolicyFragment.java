/*
 * Shows the policy_settings preferences and wires two click actions. onCreate resolves the
 * context, a ComponentName for TurnOffReceiver as the device admin component, and the
 * DevicePolicyManager. onViewCreated makes "privacy_policy" open a web page, with a toast if no
 * app can open it. It also makes "device_admin", when that preference exists, remove this app's
 * active admin and confirm with a snackbar. The admin fields set in onCreate are in place before
 * these clicks can happen, because onCreate runs before the view is created.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solteno.receiver.TurnOffReceiver;
import com.solteno.smartscreenonoff.R;

// policy and security Preference fragment
@SuppressWarnings("ConstantConditions")
public class PolicyFragment extends PreferenceFragmentCompat {

    /**
     * Comes from onAttach, with getContext() as a fallback in onCreate; the admin component, the
     * system service and the toast all use it.
     */
    private Context context;
    private DevicePolicyManager devicePolicyManager;
    /**
     * Names TurnOffReceiver as this app's admin component; it is passed to removeActiveAdmin.
     */
    private ComponentName adminComponent;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (context != null ? context : getContext());
        adminComponent = new ComponentName(context, TurnOffReceiver.class);
        devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {
            // Both click handlers return false, so the preferences' default click handling still
            // runs after them.
            preferenceManager.findPreference("privacy_policy").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://developer.example/2017/02/smart-screen-onoff-policy.html"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Throwable t) {
                        // Shown when starting the viewer throws, for example when no app can
                        // handle the web link.
                        Toast.makeText(context, R.string.application_not_found,
                                Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
            Preference preference = preferenceManager.findPreference("device_admin");
            if (preference != null) {
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // If removal throws, the outer catch also skips the snackbar, so the
                            // confirmation appears only after the call returns.
                            devicePolicyManager.removeActiveAdmin(adminComponent);
                            try {
                                // The snackbar is attached to the activity's content view. Errors
                                // here are swallowed separately, so a missing activity cannot undo
                                // or hide the removal that already happened.
                                Activity activity = getActivity();
                                //noinspection ConstantConditions
                                Snackbar snackBar = Snackbar.make(
                                        activity.getWindow().getDecorView()
                                                .findViewById(android.R.id.content),
                                        R.string.deactivate_device_admin_success,
                                        Snackbar.LENGTH_LONG);
                                View sbView = snackBar.getView();
                                // Gives the confirmation the app's accent color as its background.
                                sbView.setBackgroundResource(R.color.colorAccent);
                                snackBar.show();
                            } catch (Throwable ignored) {}
                        } catch (Throwable t) {
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.policy_settings);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // disable nested scrolling of the list
        if (getView() != null) {
            // The cast assumes R.id.list is a RecyclerView; with nested scrolling off, its scrolls
            // are not passed on to a nested-scrolling parent.
            RecyclerView rv = (RecyclerView)getView().findViewById(R.id.list);
            if (rv != null) {
                rv.setNestedScrollingEnabled(false);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }
}
