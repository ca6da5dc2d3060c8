package com.solteno.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin whose force-lock policy (res/xml/device_admin.xml) lets the app call lockNow.
 */
public class TurnOffReceiver extends DeviceAdminReceiver {
}
