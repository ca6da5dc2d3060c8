/*
 * Goes from the proximity settings' switch to FloatingViewActivity. It checks that moving the seek
 * bar and tapping a colour each store the new value and send the service the redraw flag. It uses
 * launchMain and sentToService from DoubleTapSettingsFragmentTest.
 */
package com.solteno.activity;

import static com.solteno.fragment.DoubleTapSettingsFragmentTest.launchMain;
import static com.solteno.fragment.DoubleTapSettingsFragmentTest.sentToService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.solteno.smartscreenonoff.MainActivity;
import com.solteno.smartscreenonoff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppUtils;

/** The floating button's screen, opened by the proximity card's floating button switch. */
@RunWith(RobolectricTestRunner.class)
public class FloatingViewActivityTest {

	@Test
	public void sizeAndColourAreStoredAndSentToTheService() {
		MainActivity main = launchMain(true).get();
		((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.fragmentProximitySensorSettings))
				.findPreference("showFloatingButton").performClick();
		assertEquals(true, sentToService("EXTRA_SHOW_FLOATING"));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FloatingViewActivity.class.getName(), open.getComponent().getClassName());

		// Built with the intent MainActivity started, so the activity gets the same extras.
		FloatingViewActivity floating = Robolectric.buildActivity(FloatingViewActivity.class, open).setup().get();
		SeekBar size = (SeekBar) floating.findViewById(R.id.seekBarFloatingSize);
		// The default of 60 dp minus the 30 dp minimum.
		assertEquals(60 - 30, size.getProgress());
		// A key press counts as a user change, so onProgressChanged stores the value; progress set
		// from code would be ignored.
		size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(size.getProgress() > 60 - 30);
		// The stored size is the minimum plus the new progress, whatever step the key moved by.
		assertEquals(30 + size.getProgress(), AppUtils.getInt(main, "floating_size_choice", 0));
		assertEquals(true, sentToService("extraChangeFloatingSizeColor"));

		floating.findViewById(R.id.buttonColorBlue).performClick();
		assertEquals(0xE61565C0, AppUtils.getInt(main, "floating_color_choice", 0));
		Intent sent = shadowOf(main.getApplication()).peekNextStartedService();
		// This class name matches the accessibility branch of updateFloatingButton.
		assertEquals("com.solteno.service.SmartScreenAccessibilityService", sent.getComponent().getClassName());
		assertEquals(true, sentToService("extraChangeFloatingSizeColor"));
	}
}
