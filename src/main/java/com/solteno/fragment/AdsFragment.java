/*
 * Hosts one native express ad view and ties it to the fragment's lifecycle. onAttach and onCreate
 * keep a Context. onCreateView either builds the ad view in code on tablets, sized from the
 * screen's shorter side, or takes it from an inflated layout otherwise. onActivityCreated then
 * requests an ad and, when one loads, tells the hosting activity if it implements
 * OnAdLoadedListener. onPause, onResume and onDestroy forward to the ad view so it pauses, resumes
 * and is released along with the fragment.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.solteno.smartscreenonoff.R;

// fragment showing a native express ad
public class AdsFragment extends Fragment {

    /**
     * Set only in onCreateView; every later use checks it for null first.
     */
    private NativeExpressAdView adView;
    /**
     * Comes from onAttach, with getContext() as a fallback in onCreate; the tablet path builds its
     * views with it.
     */
    private Context context;
    private Activity activity;

    /**
     * A hosting activity may implement this to learn when an ad has loaded; activities that don't
     * are skipped by the caught cast in the ad listener.
     */
    public interface OnAdLoadedListener {
        void onAdLoaded();
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept in a field so the ad listener, which runs later, can reach the activity.
        activity = getActivity();

        // disable nested scrolling of the list
        if (getView() != null) {
            // The tablet layout built in onCreateView has no list, so there the lookup returns
            // null and the null check skips it.
            RecyclerView rv = (RecyclerView)getView().findViewById(R.id.list);
            if (rv != null) {
                rv.setNestedScrollingEnabled(false);
            }
        }

        if (adView != null) {
            AdRequest.Builder builder = new AdRequest.Builder();
            final AdRequest request = builder.build();
            adView.loadAd(request);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The cast throws ClassCastException when the activity does not implement
                    // OnAdLoadedListener; the empty catch swallows that and any error thrown by
                    // the callback.
                    try {
                        ((OnAdLoadedListener)activity)
                                .onAdLoaded();
                    } catch (Throwable t) {
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }
            });
        }
    }

    /**
     * Returns an ad width in dp: the shorter screen side in pixels, minus both side margins and
     * twice the card elevation, divided by density. For example, 1080x1920 px with 16 px margins,
     * 4 px elevation and density 3 gives (1080 - 32 - 8) / 3 = 346 after truncation. Any
     * exception, or a density that is not positive, leaves the fallback of 290.
     */
    private int getLayoutAdsWidth() {
        int result = 290;
        try {
            DisplayMetrics outMetrics = new DisplayMetrics();
            float density = getResources().getDisplayMetrics().density;
            if (density > 0) {
                // Using the shorter side lets the width fit in both orientations.
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                // convert to int
                result = (int)((((outMetrics.widthPixels > outMetrics.heightPixels) ?
                        outMetrics.heightPixels : outMetrics.widthPixels)
                        // subtract ads margin
                        - (getResources().getDimensionPixelSize(
                                R.dimen.card_view_margin_start_end) * 2)
                        // subtract card view elevation
                        - (getResources().getDimensionPixelSize(
                                R.dimen.card_elevation) * 2))
                        // density
                        / density);
            }
        } catch (Throwable t) {
        }
        return result;
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        LinearLayout layout = null;

        // This resource boolean picks the path: tablets get views built in code, other devices the
        // ads_native layout.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            adView = new NativeExpressAdView(context);
            // The ad is 10 less than the computed width; with the 346 example above that gives an
            // ad size of 336 by 132.
            adView.setAdSize(new AdSize(getLayoutAdsWidth() - 10, 132));
            adView.setAdUnitId(getString(R.string.ad_unit_id_native));
            layout.addView(adView);
        } else {
            v = inflater.inflate(R.layout.ads_native, container, false);
            adView = (NativeExpressAdView) v.findViewById(R.id.adView);
        }

        // Exactly one of layout and v is non-null, depending on the branch taken above.
        return (isTablet ? layout : v);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Keeps the context from onAttach when there is one; otherwise it is taken from the
        // fragment.
        super.onCreate(savedInstanceState);
        //noinspection ConstantConditions
        context = (context != null ? context : getContext());
    }

    @Override
    public final void onDestroy() {
        if (adView != null) {
            // Releases the ad view before the fragment itself is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (adView != null) {
            // The ad is paused before super.onPause, and resumed only after super.onResume, so the
            // ad only runs while the fragment is resumed.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
