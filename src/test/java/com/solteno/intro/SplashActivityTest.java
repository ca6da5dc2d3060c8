/*
 * Runs the app's start path under Robolectric: the splash is built, its delayed start fires, and
 * the main screen is built from the intent the splash sent. launch() asserts that the splash
 * targets MainActivity and is finishing. The tests then check whether the intro or the main layout
 * shows, depending on whether the uninstall guide was stored as shown. start() also prints the
 * switch state and the visible cards as a readable trace.
 */
package com.solteno.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;

import com.solteno.smartscreenonoff.MainActivity;
import com.solteno.smartscreenonoff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppUtils;

import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher opens SplashActivity, whose timer leads to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** Runs the splash as the launcher does and returns the main screen it leads to. */
	static MainActivity launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Six seconds of looper time let the splash's timer fire.
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The splash finishes itself once it has started the main screen.
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void start() {
		MainActivity main = launch();
		// On a fresh start the guide flag is not stored, so the intro is expected.
		boolean intro = main.findViewById(R.id.layoutIntro).getVisibility() == View.VISIBLE;
		System.out.println("Main screen: " + (intro ? "intro (page 1 of "
				+ ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager_introduction)).getAdapter().getCount() + ")" : "main layout"));
		SwitchCompat enable = (SwitchCompat) main.findViewById(R.id.switchEnable);
		System.out.println("Switch \"" + enable.getText() + "\": " + (enable.isChecked() ? "on" : "off"));
		printCards((ViewGroup) main.findViewById(R.id.layoutMain), main);

		// The only assertion in this test; the printing above is a trace.
		assertTrue(intro);
	}

	/**
	 * Walks the view tree depth first and prints one line per visible card, naming the fragment in
	 * the card's first child; hidden cards are skipped, and cards are never descended into.
	 */
	private static void printCards(ViewGroup group, MainActivity main) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof CardView) {
				if (child.getVisibility() == View.VISIBLE) {
					// Takes the id of the card's first child as the fragment container id.
					int fragmentId = ((ViewGroup) child).getChildAt(0).getId();
					System.out.println("Card: " + main.getSupportFragmentManager().findFragmentById(fragmentId).getClass().getSimpleName());
				}
			} else if (child instanceof ViewGroup) {
				printCards((ViewGroup) child, main);
			}
		}
	}

	@Test
	public void introIsSkippedOnceTheGuideWasShown() {
		AppUtils.putBoolean(RuntimeEnvironment.getApplication(), "showedUninstallGuide", true);
		MainActivity main = launch();
		assertEquals(View.GONE, main.findViewById(R.id.layoutIntro).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
	}
}
