/*
 * Drives the main screen through the splash with Robolectric and checks what three of its
 * preference cards do when clicked: the policy card's link and device-admin entry, the rate and
 * donate entries, and the ads card. main() stores the flag that skips the intro, builds the splash
 * and hands it to next(), which lets the splash's timer fire and builds whichever activity the
 * splash started. card() then fetches a card's fragment by its container id. Started activities
 * are read back from the application's shadow, so each nextUri() call consumes one recorded start.
 */
package com.solteno.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.solteno.intro.SplashActivity;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.smartscreenonoff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import unnamed.AppUtils;

/** The policy, donate and ads cards of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	/**
	 * Robolectric's application for the current test; the shadows read from it see the starts,
	 * toasts and package-manager entries recorded during that test.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/** The main screen as the splash opens it once the guide was shown (the main layout, no intro). */
	static AppCompatActivity main() {
		// Stored before the splash is built, so the splash and the main screen read it on creation
		// and show the main layout instead of the intro.
		AppUtils.putBoolean(RuntimeEnvironment.getApplication(), "showedUninstallGuide", true);
		return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	/** Lets the splash's timer run and starts the main screen it asks for (MainActivityMiUi on MIUI). */
	@SuppressWarnings("unchecked")
	static AppCompatActivity next(SplashActivity splash) {
		// Advances the main looper's clock by six seconds so the splash's delayed start has run
		// before the started intent is read.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		try {
			// The target class comes from the recorded intent, so one helper serves whichever main
			// activity the splash picked; the intent is passed on so its extras reach that
			// activity.
			Class<?> main = Class.forName(next.getComponent().getClassName());
			return (AppCompatActivity) Robolectric.buildActivity((Class<AppCompatActivity>) main, next).setup().get();
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded fails the test as an assertion rather than as a
			// checked exception.
			throw new AssertionError(e);
		}
	}

	static PreferenceFragmentCompat card(AppCompatActivity main, int id) {
		// Null when no fragment sits at that container id, so the caller's first findPreference
		// then throws.
		return (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(id);
	}

	String nextUri() {
		// Consumes the oldest start not yet read, and throws on a null intent if nothing was
		// started since the last read.
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	/** A browser: the only app that opens https links. */
	private void browserOnly() {
		// Registers a fake activity whose VIEW filter accepts only the https scheme, so market
		// links no longer resolve while https links do.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		pm.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		pm.addIntentFilterForActivity(browser, filter);
		// With checking on, a start that no registered activity resolves fails instead of being
		// recorded, which is what sends the rate click to its https fallback below.
		shadowOf(app).checkActivities(true);
	}

	@Test
	public void policyLinkOpensElseToasts() {
		PreferenceFragmentCompat policy = card(main(), R.id.fragmentPolicy);
		policy.findPreference("privacy_policy").performClick();
		// Activity checking is off at this point, so the start is recorded even though nothing is
		// registered to handle the link.
		assertTrue(nextUri().startsWith("https://"));

		// Now nothing handles the link, so the start fails and the card is expected to show the
		// not-found toast instead.
		shadowOf(app).checkActivities(true);
		policy.findPreference("privacy_policy").performClick();
		assertEquals(app.getString(R.string.application_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceAdminIsRemovedWithSnackbar() {
		AppCompatActivity main = main();
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app, TurnOffReceiver.class);
		// Marks the app's receiver as an active admin so the card's entry has an admin to remove.
		shadowOf(dpm).setActiveAdmin(admin);

		card(main, R.id.fragmentPolicy).findPreference("device_admin").performClick();
		// Runs the posted work so the snackbar is in the view tree before its text view is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dpm.isAdminActive(admin));
		TextView text = (TextView) main.findViewById(android.support.design.R.id.snackbar_text);
		assertEquals(app.getString(R.string.deactivate_device_admin_success), text.getText().toString());
	}

	@Test
	public void rateAndDonateOpenTheirStorePagesWithHttpsFallback() {
		PreferenceFragmentCompat donate = card(main(), R.id.fragmentDonateRemoveAdsSettings);
		donate.findPreference("rate").performClick();
		// Without a browser and with checking off, the first click records the market link built
		// from this app's package name.
		assertEquals("market://details?id=" + app.getPackageName(), nextUri());

		browserOnly();
		donate.findPreference("rate").performClick();
		// The same click now falls back to the web store page for the same package.
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), nextUri());
		donate.findPreference("donate").performClick();
		// The donate entry points at another package's page, again over https.
		assertEquals("https://play.google.com/store/apps/details?id=com.example.donateapp", nextUri());
	}

	/** No ad loads from the stand-in: the ads card stays hidden and the splash moved on without one. */
	@Test
	public void adsCardStaysHiddenAndNoInterstitialShows() {
		AppCompatActivity main = main();
		assertTrue(AppUtils.openedWithoutAd);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.cardAds).getVisibility());
		// The ads fragment's own view is the native ad view, even though the card holding it is
		// gone.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentAds).getView() instanceof NativeExpressAdView);
	}
}
