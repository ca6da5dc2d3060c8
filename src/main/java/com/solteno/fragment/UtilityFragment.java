/*
 * Shows a one-entry preference screen from R.xml.utility_fragment and opens UtilityActivity when
 * that entry is tapped. The framework calls the lifecycle methods in a fixed order. onCreate saves
 * the context, onCreatePreferences inflates the XML, and onViewCreated finds the
 * "utility_preference" entry. onActivityCreated then saves the activity and registers this
 * fragment as that entry's click listener. onPreferenceClick uses the saved context and activity
 * to start the screen with a slide animation.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.activity.UtilityActivity;
import com.solteno.smartscreenonoff.R;

import android.support.v7.preference.PreferenceFragmentCompat;

public class UtilityFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener {

    private Context context;
    private Activity activity;
    private Preference preference;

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
        // This runs after super.onViewCreated, so the XML from onCreatePreferences is already
        // inflated. onActivityCreated needs this field to attach the click listener.
        preference = getPreferenceManager().findPreference("utility_preference");
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.utility_fragment);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved so onPreferenceClick can set the transition animation. It may be null if the
        // fragment is not attached.
        activity = getActivity();

        if (getView() != null) {
            RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.list);
            if (recyclerView != null) {
                recyclerView.setNestedScrollingEnabled(false);
            }
        }

        //preference click listener
        preference.setOnPreferenceClickListener(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference != null) {
            // Only the "utility_preference" key does anything. Any other key falls through the
            // switch.
            switch (preference.getKey()) {

                case "utility_preference":
                    Intent intent = new Intent(context, UtilityActivity.class);
                    startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                    }
                    break;
            }
        }
        // Returning false leaves the click unconsumed, so the preference's own click handling
        // still runs after the activity starts.
        return false;
    }
}
