/*
 * Checks the proximity card on the main screen: its sensor switches, the mutually exclusive cover
 * modes with their help dialogs, the mode list that rewrites timeouts, and the list of apps to
 * exclude. Each test launches the main screen through DoubleTapSettingsFragmentTest.launchMain(),
 * which has already cleared the service starts made during launch, so sentToService() reads only
 * what the card sends. click() presses a preference and runs the main looper, so dialogs and
 * service starts are recorded before the assertions. Stored values are read back through AppUtils
 * under the preference keys.
 */
package com.solteno.fragment;

import static com.solteno.fragment.DoubleTapSettingsFragmentTest.launchMain;
import static com.solteno.fragment.DoubleTapSettingsFragmentTest.sentToService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.widget.ImageView;
import android.widget.ListView;

import com.solteno.smartscreenonoff.MainActivity;
import com.solteno.smartscreenonoff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppUtils;

/** The proximity card of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ProximitySensorSettingsFragmentTest {

	private static ProximitySensorSettingsFragment card(MainActivity main) {
		// Null if no card fragment sits at that container, in which case the caller fails on its
		// first lookup.
		return (ProximitySensorSettingsFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentProximitySensorSettings);
	}

	private static Preference click(ProximitySensorSettingsFragment card, String key) {
		Preference preference = card.findPreference(key);
		preference.performClick();
		// Drains the main looper so work posted by the click has run before the caller asserts.
		ShadowLooper.idleMainLooper();
		return preference;
	}

	private static boolean checked(ProximitySensorSettingsFragment card, String key) {
		return ((SwitchPreference) card.findPreference(key)).isChecked();
	}

	@Test
	public void sensorSwitchesTellTheService() {
		// Stored as on before launch, so the later check shows the sensor switch's click clearing
		// it.
		AppUtils.putBoolean(RuntimeEnvironment.getApplication(), "showFloatingButton", true);
		ProximitySensorSettingsFragment card = card(launchMain(true).get());
		click(card, "proximitySensorEnable");
		// This click sends false for the sensor extra and also unchecks the floating-button
		// switch.
		assertEquals(false, sentToService("extraProximitySensor"));
		assertFalse(checked(card, "showFloatingButton"));

		click(card, "turnOff");
		// turnOff and turnOn both send the same extra, true and then false, so the service keeps
		// only the latest choice.
		assertEquals(true, sentToService("extraProximitySensor"));
		click(card, "turnOn");
		assertEquals(false, sentToService("extraProximitySensor"));
	}

	@Test
	public void withoutSensorTheSwitchTurnsOffWithAToast() {
		MainActivity main = launchMain(false).get();
		// Without the sensor feature, the stored switch is forced off during launch and a toast
		// explains why.
		assertFalse(AppUtils.getBoolean(main, "proximitySensorEnable"));
		assertEquals(main.getString(R.string.do_not_support_proximity), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void coverModesExcludeEachOtherAndExplain() {
		MainActivity main = launchMain(true).get();
		ProximitySensorSettingsFragment card = card(main);
		click(card, "optimizationNoneCover");
		// Choosing no-cover both tells the service to enable the sensor and unchecks the cover
		// mode.
		assertEquals(true, sentToService("EXTRA_ENABLE_SENSOR"));
		assertFalse(checked(card, "optimizationCover"));
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		// The help dialog's image runs a frame animation from its background.
		AnimationDrawable animation = (AnimationDrawable) ((ImageView) help.findViewById(R.id.imageView)).getBackground();
		assertTrue(animation.isRunning());
		((AlertDialog) help).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Cancelling the dialog stops the animation, so it does not run on after the dialog
		// closes.
		assertFalse(animation.isRunning());

		click(card, "optimizationCover");
		// The exclusion holds in both directions.
		assertFalse(checked(card, "optimizationNoneCover"));

		click(card, "optimizationPocket");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Pocket mode opens its own help dialog rather than showing the cover one again.
		assertNotSame(help, ShadowDialog.getLatestDialog());
	}

	@Test
	public void modesSetTheTimeoutsShownInSeconds() {
		MainActivity main = launchMain(true).get();
		ProximitySensorSettingsFragment card = card(main);
		String on = main.getString(R.string.time_out_on_summary) + " ";
		String off = main.getString(R.string.time_out_off_summary) + " ";
		// Summaries show the stored milliseconds as seconds with one decimal; the default shows
		// 0.5s before any mode is chosen.
		assertEquals(off + "0.5s", card.findPreference("timeOutOff").getSummary().toString());

		((ListPreference) card.findPreference("listChooseMode")).setValue("1");
		// setValue fires the change listener as a pick in the dialog would, so the toast and the
		// stored values can be checked right after.
		assertEquals(main.getString(R.string.toast_choose_mode_optimize_game), ShadowToast.getTextOfLatestToast());
		assertEquals("5000", AppUtils.getString(main, "timeOutOff"));
		assertTrue(AppUtils.getBoolean(main, "disableInLandscape"));
		// The stored 5000 ms is shown as 5.0s.
		assertEquals(off + "5.0s", card.findPreference("timeOutOff").getSummary().toString());

		((ListPreference) card.findPreference("listChooseMode")).setValue("2");
		assertEquals(main.getString(R.string.toast_choose_mode_optimize_notification), ShadowToast.getTextOfLatestToast());
		// Mode 2 rewrites the off timeout again, here shown as 1.0s.
		assertEquals(off + "1.0s", card.findPreference("timeOutOff").getSummary().toString());

		((ListPreference) card.findPreference("timeOutOn")).setValue("8668");
		// This value is shown with the time_out_on_off text rather than as a seconds figure.
		assertEquals(on + main.getString(R.string.time_out_on_off), card.findPreference("timeOutOn").getSummary().toString());
	}

	@Test
	public void exceptListLoadsTheAppsAndStoresTheChoice() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "org.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		// A fake installed package whose label, Notes, is what the list shows.
		shadowOf(app.getPackageManager()).installPackage(notes);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = notes.packageName;
		launcher.activityInfo.name = "org.example.notes.Main";
		// Gives the package a launcher entry for MAIN and LAUNCHER queries scoped to that package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(notes.packageName), launcher);
		MainActivity main = launchMain(true).get();
		// Host quirk: the activity's Resources load framework drawable classes through the system class
		// loader, so the ProgressDialog's spinner cannot inflate; give them the sandbox's loader.
		ReflectionHelpers.setField(Resources.class, main.getResources(), "mClassLoader", app.getClassLoader());
		// Clearing the cached inflater makes it be rebuilt with the class loader set just above.
		ReflectionHelpers.setField(Resources.class, main.getResources(), "mDrawableInflater", null);
		ProximitySensorSettingsFragment card = card(main);
		// Usage access is granted first, so the click goes on to load the app list.
		DoubleTapSettingsFragmentTest.setUsageAccess(true);
		click(card, "exceptList");
		Dialog progress = ShadowDialog.getLatestDialog();
		// The load ends on another thread, so the test polls up to 200 times at 50 ms, about ten
		// seconds, running posted main-thread work each time until the progress dialog closes.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(progress.isShowing());
		MultiSelectListPreference list = (MultiSelectListPreference) click(card, "multiExceptSelectList");
		// Entries are labels and entry values are package names in the same order: the fake app
		// first, then this app itself.
		assertArrayEquals(new CharSequence[] {"Notes", main.getString(R.string.app_name)}, list.getEntries());
		assertArrayEquals(new CharSequence[] {notes.packageName, app.getPackageName()}, list.getEntryValues());

		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = picker.getListView();
		// Ticking the first row selects the Notes package.
		items.performItemClick(items.getChildAt(0), 0, 0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The choice is stored as a count plus one key per index, starting at exceptListSelected0.
		assertEquals(1, AppUtils.getInt(main, "exceptListCount", 0));
		assertEquals(notes.packageName, AppUtils.getString(main, "exceptListSelected0"));

		// unticking every app empties the list
		click(card, "multiExceptSelectList");
		picker = (AlertDialog) ShadowDialog.getLatestDialog();
		items = picker.getListView();
		// Ticking the same row again unticks it, leaving nothing selected.
		items.performItemClick(items.getChildAt(0), 0, 0);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The default here is 1, so reading 0 proves the count was written.
		assertEquals(0, AppUtils.getInt(main, "exceptListCount", 1));
	}
}
