/*
 * Checks the receiver that starts the accessibility service. On boot it starts the service unless
 * the stored main switch is off. When the service is destroyed, it broadcasts a restart action
 * that leads back through this receiver to a new start, unless the sleep schedule shut it down.
 * receive() calls onReceive directly and returns the class name of the next started service, or
 * null.
 */
package com.solteno.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solteno.service.SmartScreenAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppUtils;

/** Boot starts the accessibility service; its teardown asks this receiver to restart it. */
@RunWith(RobolectricTestRunner.class)
public class SensorBroadcastReceiverTest {

	/**
	 * The action the service broadcasts when it is destroyed.
	 */
	private static final String RESTART = "android.intent.action.ACTION_RESTART_SERVICE_PRO";
	private final Application app = RuntimeEnvironment.getApplication();

	private String receive(String action) {
		new SensorBroadcastReceiver().onReceive(app, new Intent(action));
		Intent started = shadowOf(app).getNextStartedService();
		// Null when the receiver started nothing.
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void bootStartsTheServiceWhenTheSwitchIsOn() {
		// With nothing stored, the main switch counts as on and boot starts the service.
		assertEquals(SmartScreenAccessibilityService.class.getName(), receive(Intent.ACTION_BOOT_COMPLETED));
		AppUtils.putBoolean(app, "switchEnable", false);
		assertNull(receive(Intent.ACTION_BOOT_COMPLETED));
	}

	@Test
	public void teardownRestartsTheServiceUnlessTheScheduleStoppedIt() {
		AppUtils.putBoolean(app, "proximitySensorEnable", true);
		ServiceController<SmartScreenAccessibilityService> controller = Robolectric.buildService(SmartScreenAccessibilityService.class).create();
		controller.destroy();
		// the restart broadcast reaches this receiver (as the manifest registers it), which starts the service
		ShadowLooper.idleMainLooper();
		assertEquals(RESTART, shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Destroying the service also stores disableSleepTimeByUser as true.
		assertTrue(AppUtils.getBoolean(app, "disableSleepTimeByUser"));
		assertEquals(SmartScreenAccessibilityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		controller = Robolectric.buildService(SmartScreenAccessibilityService.class).create();
		// Set after create, so the destroy that follows sees a shutdown caused by sleep.
		AppUtils.putBoolean(app, "shutdownBySleep", true);
		controller.destroy();
		ShadowLooper.idleMainLooper();
		// The count is still the single earlier broadcast, so no new restart was sent and nothing
		// was started.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
