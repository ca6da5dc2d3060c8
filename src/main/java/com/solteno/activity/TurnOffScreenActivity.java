package com.solteno.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solteno.receiver.TurnOffReceiver;
import com.solteno.smartscreenonoff.MainActivity;

/**
 * The home-screen shortcut's target: turns the screen off at once, or, without the device admin,
 * opens MainActivity past the intro to ask for it.
 */
public class TurnOffScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager.isAdminActive(new ComponentName(this, TurnOffReceiver.class))) {
			devicePolicyManager.lockNow();
		} else {
			Intent launchIntent = new Intent(this, MainActivity.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchIntent.putExtra("hideLayoutIntro", true);
			startActivity(launchIntent);
		}
		finish();
	}
}
