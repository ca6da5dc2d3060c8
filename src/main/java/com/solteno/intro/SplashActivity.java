/*
 * Shows a splash screen that applies a saved language, may load an interstitial ad, and then
 * starts the main screen. onCreate posts timeoutRunnable on handler, and the ad's load callback
 * races it. Whichever comes first shows a loaded ad or opens the next screen, and opening the ad
 * also opens the next screen, which finishes this activity. The paused flag, set by onPause and
 * cleared by onResume, stops a late ad load from showing the ad while the splash is in the
 * background.
 */
package com.solteno.intro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import com.solteno.smartscreenonoff.MainActivity;
import com.solteno.smartscreenonoff.MainActivityMiUi;
import com.solteno.smartscreenonoff.R;

import java.util.Locale;

import unnamed.AppUtils;

public class SplashActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    private String tag = SplashActivity.class.getSimpleName();
    /**
     * Longest wait for the ad, in milliseconds. onCreate cuts it to 666 when there is no network
     * or the uninstall guide has not been shown, so only a connected device past the guide waits
     * up to 5000 ms.
     */
    private int delayMillis = 5000;
    private boolean paused = false;
    private Handler handler = new Handler();
    /**
     * Fallback after delayMillis: calls show() on interstitialAd if isLoaded() passes, otherwise opens the
     * next screen with force true.
     */
    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public final void run() {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                openNextScreen(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String langCode = AppUtils.getString(this, "changeLanguage");
        if (langCode != null) {
            try {
                // An empty code leaves the system locale unchanged. Any Throwable while applying
                // the locale is swallowed, so the splash continues either way.
                if (!langCode.isEmpty()) {
                    Locale locale = new Locale(langCode);
                    Resources resources = getResources();
                    Configuration configuration = resources.getConfiguration();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        configuration.setLocales(new LocaleList(locale));
                    } else {
                        configuration.locale = locale;
                    }
                    // From API 25 the configuration is pushed to the application context's
                    // resources; below that, to this activity's resources.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        getApplicationContext().getResources().updateConfiguration(configuration, resources.getDisplayMetrics());
                    } else {
                        resources.updateConfiguration(configuration, getResources().getDisplayMetrics());
                    }
                }
            } catch (Throwable th) {
            }
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (!(activeNetwork != null && activeNetwork.isConnectedOrConnecting())
                || !AppUtils.getBoolean(this, "showedUninstallGuide")) {
            delayMillis = 666;
        }

        // The ad is only created and requested once the uninstall guide has been shown. Otherwise
        // interstitialAd stays null and the timeout opens the next screen after 666 ms.
        if (AppUtils.getBoolean(this, "showedUninstallGuide")) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A load while paused is ignored, and the timeout still pending later shows
                    // the loaded ad.
                    if (!paused) {
                        // Cancelling the timeout here keeps it from showing the ad again or from
                        // opening the next screen a second time.
                        handler.removeCallbacks(timeoutRunnable);
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            openNextScreen(true);
                        }
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // The next screen is started while the ad is on screen, with force false, to
                    // record that the ad was shown.
                    openNextScreen(false);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            if (interstitialAd != null) {
                interstitialAd.loadAd(adRequest);
            }
        }
        // Posted in every case, so the splash leaves even when no ad is requested or the ad never
        // loads.
        handler.postDelayed(timeoutRunnable, delayMillis);
    }

    /**
     * force true records in AppUtils.openedWithoutAd that this path skipped the ad.
     */
    private void openNextScreen(boolean force) {
        AppUtils.openedWithoutAd = force;

        Intent intentMainScreen;
        if (AppUtils.useWallpaperService()) {
            intentMainScreen = new Intent(this, MainActivityMiUi.class);
        } else {
            intentMainScreen = new Intent(this, MainActivity.class);
        }
        if (AppUtils.getBoolean(this, "showedUninstallGuide")) {
            intentMainScreen.putExtra("hideLayoutIntro", true);
        }
        startActivity(intentMainScreen);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash from the back stack, so going back from the main screen
        // does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending timeout so it cannot run openNextScreen after the activity is destroyed.
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }
}
