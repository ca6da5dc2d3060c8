/*
 * Exercises the utility screen reached from the main screen's utility card: renaming the
 * home-screen shortcut, the write-settings and accessibility prompts, the language change, the
 * sleep-time pickers, and the preferences removed for one manufacturer. open() goes through
 * CardsTest.main(), clicks the card, checks that it starts UtilityActivity and builds that
 * activity from the same intent. It keeps the activity and its settings fragment in fields that
 * the tests share. click(), dialog() and message() press preferences and dialog buttons and run
 * the main looper, so results are recorded before the assertions.
 */
package com.solteno.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v14.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.TextView;

import com.solteno.activity.TurnOffScreenActivity;
import com.solteno.activity.UtilityActivity;
import com.solteno.intro.SplashActivity;
import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.smartscreenonoff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import unnamed.AppUtils;

/** The utility card opens UtilityActivity, whose UtilitySettingsFragment holds these jobs. */
@RunWith(RobolectricTestRunner.class)
public class UtilitySettingsFragmentTest {

	/**
	 * The test's application; broadcasts, service starts and stored values are all read through
	 * it.
	 */
	Application app = RuntimeEnvironment.getApplication();
	UtilityActivity activity;
	UtilitySettingsFragment fragment;

	/** Clicks the utility card of the main screen and opens the screen it asks for. */
	void open() {
		AppCompatActivity main = CardsTest.main();
		CardsTest.card(main, R.id.fragmentUtility).findPreference("utility_preference").performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails early if the card opened some other screen.
		assertEquals(UtilityActivity.class.getName(), next.getComponent().getClassName());
		activity = Robolectric.buildActivity(UtilityActivity.class, next).setup().get();
		fragment = (UtilitySettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentUtilitySettings);
	}

	SwitchPreference click(String key) {
		SwitchPreference pref = (SwitchPreference) fragment.findPreference(key);
		pref.performClick();
		// Returned so the caller can check the switch after a dialog has answered.
		return pref;
	}

	static Dialog dialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		// Runs the looper so the button's handlers finish; the dialog is returned so its text can
		// still be read after it closes.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static String message(Dialog dialog) {
		// Reads the standard message view of the alert dialog.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void shortcutNameReplacesTheHomeShortcut() {
		open();
		EditTextPreference shortcut = (EditTextPreference) fragment.findPreference("createShortcut");
		String oldName = shortcut.getText();
		shortcut.performClick();
		// The edit dialog is shown by a dialog fragment added through a transaction, which runs on
		// the looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The support preference library adds its dialog fragments under this fixed tag.
		Dialog dialog = ((DialogFragment) fragment.getFragmentManager().findFragmentByTag(
				"android.support.v7.preference.PreferenceFragment.DIALOG")).getDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("Lock");
		// Pressing OK commits the new name.
		dialog(DialogInterface.BUTTON_POSITIVE);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The rename sends exactly two broadcasts, in order: removal of the old shortcut under its
		// former name, then installation under the new one.
		assertEquals(2, sent.size());
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(0).getAction());
		assertEquals(oldName, sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(1).getAction());
		assertEquals("Lock", sent.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = sent.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The new shortcut launches TurnOffScreenActivity.
		assertEquals(TurnOffScreenActivity.class.getName(), target.getComponent().getClassName());
	}

	@Test
	public void clearViewAsksForWriteSettingsAndCancelUnchecksIt() {
		open();
		// MODE_ERRORED makes write-settings read as denied.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		SwitchPreference clearView = click("showClearView");
		// OK on the explanation dialog opens the system write-settings screen for a result.
		assertEquals(app.getString(R.string.write_settings_permission_details), message(dialog(DialogInterface.BUTTON_POSITIVE)));
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		clearView.performClick();
		clearView.performClick();
		// After two more clicks the explanation dialog is up again; cancelling it unchecks the
		// switch and stores false.
		dialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(clearView.isChecked());
		assertFalse(AppUtils.getBoolean(app, "showClearView"));
	}

	/** Hide notification and double-tap optimisation need the accessibility service. */
	@Test
	public void accessibilitySwitchesAskForTheServiceAndReachIt() {
		open();
		SwitchPreference hide = click("hideNotification");
		// Cancelling the accessibility explanation leaves the switch off.
		assertEquals(app.getString(R.string.acc_dialog_summary), message(dialog(DialogInterface.BUTTON_NEGATIVE)));
		assertFalse(hide.isChecked());
		SwitchPreference doubleTap = click("optimizationDoubleTap");
		dialog(DialogInterface.BUTTON_POSITIVE);
		// OK opens the accessibility settings for a result and keeps the switch on while the user
		// turns the service on.
		assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		assertTrue(doubleTap.isChecked());

		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// Turns accessibility on and lists the app's service as package slash class in the secure
		// settings, so the switch now finds the service enabled.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				app.getPackageName() + "/" + SmartScreenAccessibilityService.class.getName());
		// Clears earlier starts so the next read is the one this click makes.
		shadowOf(app).clearStartedServices();
		click("hideNotification");
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(SmartScreenAccessibilityService.class.getName(), sent.getComponent().getClassName());
		// The click passes the new value straight to the service as an extra.
		assertTrue(sent.getBooleanExtra("extraHideNotification", false));
	}

	@Test
	public void languageRelaunchesThroughSplashWhichAppliesIt() {
		open();
		((ListPreference) fragment.findPreference("changeLanguage")).setValue("vi");
		// Choosing a language finishes this screen and relaunches the app through the splash.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

		// Runs the splash from that intent, so its locale handling applies before the main screen
		// is built.
		AppCompatActivity main = CardsTest.next(Robolectric.buildActivity(SplashActivity.class, next).setup().get());
		assertEquals("vi", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void sleepTimesArePickedStoredShownAndSent() {
		open();
		// with sleep time off, the service is told it is off
		assertFalse(pickTime("chooseStartTime", "timeOutOn", 21, 30));
		click("sleepTimeEnable");
		// Once the switch is on, a pick sends true.
		assertTrue(pickTime("chooseStopTime", "timeOutOff", 7, 5));
		assertEquals("21:30", fragment.findPreference("chooseStartTime").getSummary());
		// Minutes are zero-padded but hours are not: 7 and 5 show as 7:05.
		assertEquals("7:05", fragment.findPreference("chooseStopTime").getSummary());
		// The hour and the minute are stored as separate ints.
		assertEquals(7, AppUtils.getInt(app, "hourStopTime", 0));
		assertEquals(5, AppUtils.getInt(app, "minuteStopTime", 0));
	}

	private boolean pickTime(String key, String tag, int hour, int minute) {
		// Clears earlier starts so the start read below is the one this pick causes.
		shadowOf(app).clearStartedServices();
		fragment.findPreference(key).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The picker fragment is found by the tag the caller passes: timeOutOn for the start time
		// and timeOutOff for the stop time.
		TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) fragment.getFragmentManager().findFragmentByTag(tag)).getDialog();
		// updateTime sets the picker as a user would, and OK then fires the time-set listener.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Defaults to true when the extra is absent, so a false result can only come from a start
		// carrying false; a null start makes this throw.
		return shadowOf(app).getNextStartedService().getBooleanExtra("extraSetSleepTime", true);
	}

	@Test
	public void wallpaperModeRemovesDoubleTapAndSleep() {
		// Set before the screens are built, so the fragment sees this manufacturer when it is
		// created.
		ShadowBuild.setManufacturer("Xiaomi");
		open();
		// Double-tap optimisation and the sleep group are removed from the screen rather than
		// hidden, while hide-notification stays visible.
		assertNull(fragment.findPreference("optimizationDoubleTap"));
		assertNull(fragment.findPreference("sleep"));
		assertTrue(fragment.findPreference("hideNotification").isVisible());
	}
}
