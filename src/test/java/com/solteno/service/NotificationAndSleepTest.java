/*
 * Checks the service's foreground notification and its daily sleep schedule by feeding start
 * commands straight into onStartCommand. The first test shows that hideNotification only takes
 * effect once the service is listed as an enabled accessibility service. It then follows the Stop
 * action's PendingIntent through the receiver and back to the service. The second test shifts the
 * default time zone so that the start time is already past and the stop time is still ahead. It
 * reads the two repeating alarms the schedule sets and replays their saved intents to check
 * stopping and resuming, and its finally block restores the zone.
 */
package com.solteno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.solteno.smartscreenonoff.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import unnamed.AppUtils;

/** The service's notification with its Stop action, and the daily sleep schedule. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAndSleepTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs only onCreate; every command is sent afterwards through send.
	 */
	private SmartScreenAccessibilityService start() {
		return Robolectric.buildService(SmartScreenAccessibilityService.class).create().get();
	}

	private void send(SmartScreenAccessibilityService service, Intent intent) {
		// Each command uses flags 0 and start id 1.
		service.onStartCommand(intent, 0, 1);
	}

	private Intent command(String extra, boolean value) {
		return new Intent(app, SmartScreenAccessibilityService.class).putExtra(extra, value);
	}

	@Test
	public void notificationHidesOnlyWithTheAccessibilityServiceAndStopsIt() throws Exception {
		// Hiding is asked for before the service starts, yet the notification must still be shown
		// in the foreground.
		AppUtils.putBoolean(app, "hideNotification", true);
		SmartScreenAccessibilityService service = start();
		// not on as an accessibility service: shown anyway, in the foreground
		assertEquals(6868, shadowOf(service).getLastForegroundNotificationId());
		// The Stop action, kept so it can be fired later.
		Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
		assertEquals(app.getString(R.string.stop), stop.title.toString());

		// Lists the service in secure settings as an enabled accessibility service, which the hide
		// command needs.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				app.getPackageName() + "/" + SmartScreenAccessibilityService.class.getName());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A false command keeps notification 6868 posted, and a true one then cancels it.
		send(service, command("extraHideNotification", false));
		assertNotNull(shadowOf(manager).getNotification(6868));
		send(service, command("extraHideNotification", true));
		assertNull(shadowOf(manager).getNotification(6868));

		// Stop sends its broadcast to SensorBroadcastReceiver, which sends the stop command
		stop.actionIntent.send();
		// Lets the broadcast reach the receiver, which starts the service with the stop command.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SmartScreenAccessibilityService.class.getName(), started.getComponent().getClassName());
		// Delivering that intent turns the app off and makes the service stop itself.
		send(service, started);
		assertFalse(AppUtils.isEnabled(app));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void sleepScheduleStopsAndResumesTheWork() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			// a zone where it is now about noon: 11:00 is past, 13:00 to come
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// The offset is 12 minus the current UTC hour, so at 17:xx UTC it is -5 hours. The
			// minutes are kept, so local time lies between 12:00 and 12:59, after 11:00 and before
			// 13:30.
			TimeZone.setDefault(new SimpleTimeZone((12 - utc.get(Calendar.HOUR_OF_DAY)) * 3600000, "noon"));
			AppUtils.putInt(app, "hourStartTime", 11);
			AppUtils.putInt(app, "minuteStartTime", 0);
			AppUtils.putInt(app, "hourStopTime", 13);
			AppUtils.putInt(app, "minuteStopTime", 30);
			// Proximity, turn-off and cover mode are switched on, so the sensor listener is
			// registered and a pause shows as its removal.
			for (String key : new String[] {"proximitySensorEnable", "turnOff", "optimizationCover"}) {
				AppUtils.putBoolean(app, key, true);
			}
			SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
			// A proximity sensor must exist for the service to register a listener.
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
			SmartScreenAccessibilityService service = start();
			assertTrue(shadowOf(sensors).hasListener(service));

			send(service, command("extraSetSleepTime", true));
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
			// One shutdown alarm and one wakeup alarm, each repeating daily.
			assertEquals(2, scheduled.size());
			Calendar at = Calendar.getInstance();
			ShadowAlarmManager.ScheduledAlarm shutdown = null;
			ShadowAlarmManager.ScheduledAlarm wakeup = null;
			for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
				assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
				at.setTimeInMillis(alarm.getTriggerAtMs());
				// The shutdown alarm is told apart by extraSleepService being true in its saved
				// intent, and the other alarm is taken as the wakeup.
				if (shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("extraSleepService", false)) {
					shutdown = alarm;
					assertEquals(11 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
				} else {
					wakeup = alarm;
					assertEquals(13 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
				}
			}

			// 11:00 is past: its first delivery is the one the alarm fires at once, and is skipped
			send(service, shadowOf(shutdown.operation).getSavedIntent());
			assertTrue(shadowOf(sensors).hasListener(service));
			// The second delivery is the real one: the listener is removed, shutdownBySleep is set
			// and the service stops itself.
			send(service, shadowOf(shutdown.operation).getSavedIntent());
			assertFalse(shadowOf(sensors).hasListener(service));
			assertTrue(AppUtils.getBoolean(app, "shutdownBySleep"));
			assertTrue(shadowOf(service).isStoppedBySelf());
			// 13:30 is to come: its first delivery resumes the work
			send(service, shadowOf(wakeup.operation).getSavedIntent());
			assertTrue(shadowOf(sensors).hasListener(service));
			assertFalse(AppUtils.getBoolean(app, "shutdownBySleep"));

			// Turning the schedule off cancels both alarms.
			send(service, command("extraSetSleepTime", false));
			assertTrue(alarms.getScheduledAlarms().isEmpty());
		} finally {
			// Puts the original zone back so that later tests are not shifted.
			TimeZone.setDefault(zone);
		}
	}
}
