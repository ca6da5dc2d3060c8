/*
 * Shows the preferences from donate_remove_ads_settings and turns clicks on the "rate" and
 * "donate" entries into store links. onCreatePreferences builds the hierarchy, onViewCreated finds
 * the two preferences, and onActivityCreated registers this fragment as their click listener. That
 * order matters, because the fields used for registration are only filled by the lookups. Clicks
 * reach onPreferenceClick, which hands a package name to openStore.
 */
package com.solteno.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.smartscreenonoff.R;

// donate and remove ads preference fragment
public class DonateRemoveAdsSettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener {

    private Context context;
    /**
     * Both preference fields stay null until onViewCreated looks them up by key.
     */
    private Preference ratePreference;
    private Preference donatePreference;

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // disable nested scrolling of the list
        if (getView() != null) {
            RecyclerView rv = (RecyclerView)getView().findViewById(R.id.list);
            if (rv != null) {
                rv.setNestedScrollingEnabled(false);
            }
        }

        // One listener serves both preferences; onPreferenceClick tells them apart by key.
        ratePreference.setOnPreferenceClickListener(this);
        donatePreference.setOnPreferenceClickListener(this);
    }

    /**
     * Tries a market: URI first. If starting that activity throws, for example because no app
     * handles the scheme, it falls back to the https store page for the same package. That second
     * startActivity is outside any try, so a failure there goes back to the caller.
     */
    private void openStore(final String pkg) {
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+ pkg));
            // NEW_TASK makes the store open in a task of its own instead of on this activity's
            // stack.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
        } catch (Throwable t) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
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
        // onPreferenceClick later uses this context for the app's own package name.
        this.context = getContext();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PreferenceManager preferenceManager = getPreferenceManager();
        ratePreference = preferenceManager.findPreference("rate");
        donatePreference = preferenceManager.findPreference("donate");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference != null) {
            // "rate" opens this app's own listing and "donate" opens a fixed separate package; any
            // other key does nothing.
            switch (preference.getKey()) {
                case "rate":
                    //noinspection ConstantConditions
                    openStore(context.getPackageName());
                    break;
                case "donate":
                    openStore("com.example.donateapp");
                    break;
            }
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.donate_remove_ads_settings);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }
}
