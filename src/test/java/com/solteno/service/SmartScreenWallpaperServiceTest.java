/*
 * Checks the live wallpaper service in three ways. The manifest must declare it as a wallpaper the
 * system can bind, its engine must paint one opaque colour, and its start commands must be handed
 * on to the accessibility service. relay builds the wallpaper service with an intent, runs one
 * start command and returns the service intent it started. Callers can then deliver that intent to
 * the accessibility service or check what a receiver's start leads to.
 */
package com.solteno.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import com.solteno.receiver.SensorBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The live wallpaper of the MIUI path: declared for the system, one colour, a relay of commands. */
@RunWith(RobolectricTestRunner.class)
public class SmartScreenWallpaperServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs a start command through the wallpaper service and returns what it hands on. */
	private Intent relay(Intent command) {
		// Building with the intent and then calling startCommand mirrors a start by the system.
		SmartScreenWallpaperService wallpaper = Robolectric.buildService(SmartScreenWallpaperService.class, command).create().startCommand(0, 1).get();
		Intent relayed = shadowOf(wallpaper).getNextStartedService();
		// Every relayed command must be addressed to the accessibility service.
		assertEquals(SmartScreenAccessibilityService.class.getName(), relayed.getComponent().getClassName());
		return relayed;
	}

	@Test
	public void isALiveWallpaperDrawingOnePlainColour() throws Exception {
		// Resolving the wallpaper interface within this package finds the declared service, and
		// GET_META_DATA loads the xml that WallpaperInfo reads.
		ResolveInfo resolved = app.getPackageManager().resolveService(new Intent(WallpaperService.SERVICE_INTERFACE)
				.setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(SmartScreenWallpaperService.class.getName(), resolved.serviceInfo.name);
		// The system only binds wallpaper services that require this permission.
		assertEquals(Manifest.permission.BIND_WALLPAPER, resolved.serviceInfo.permission);
		// what the system reads when the wallpaper is set: the service and its wallpaper xml
		WallpaperInfo info = new WallpaperInfo(app, resolved);
		assertEquals(new ComponentName(app, SmartScreenWallpaperService.class), info.getComponent());
		assertEquals(app.getString(com.solteno.smartscreenonoff.R.string.wallpaper_description), info.loadDescription(app.getPackageManager()).toString());

		final List<Integer> colours = new ArrayList<>();
		// A canvas that only records drawColor calls.
		final Canvas canvas = new Canvas() {
			@Override
			public void drawColor(int colour) {
				colours.add(colour);
			}
		};
		// Proxy SurfaceHolder that returns the recording canvas for lockCanvas and null for every
		// other method.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> "lockCanvas".equals(method.getName()) ? canvas : null);
		Robolectric.setupService(SmartScreenWallpaperService.class).onCreateEngine().onSurfaceChanged(holder, 0, 1080, 1920);
		// A single surface change of 1080x1920 draws exactly once.
		assertEquals(1, colours.size());
		// Alpha byte 0xFF, so the colour is fully opaque.
		assertEquals(0xFF, colours.get(0) >>> 24);
	}

	@Test
	public void floatingButtonCommandIsDoneByTheAccessibilityService() {
		// This manufacturer value selects the wallpaper path.
		ShadowBuild.setManufacturer("Xiaomi");
		ShadowSettings.setCanDrawOverlays(true);
		// as the proximity settings send "showFloatingButton" in this mode
		Intent relayed = relay(new Intent(app, SmartScreenWallpaperService.class).putExtra("EXTRA_SHOW_FLOATING", true));
		SmartScreenAccessibilityService service = Robolectric.buildService(SmartScreenAccessibilityService.class, relayed).create().startCommand(0, 1).get();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
		assertEquals(1, windows.size());
		// The relayed command adds the button and attaches it.
		assertTrue(windows.get(0).isAttachedToWindow());
	}

	@Test
	public void bootAndRestartStartTheWallpaperService() {
		ShadowBuild.setManufacturer("Xiaomi");
		// Both the boot broadcast and the restart broadcast must start the wallpaper service, and
		// each of its starts relays on.
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.ACTION_RESTART_SERVICE_PRO"}) {
			new SensorBroadcastReceiver().onReceive(app, new Intent(action));
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(SmartScreenWallpaperService.class.getName(), started.getComponent().getClassName());
			relay(started);
		}
	}
}
