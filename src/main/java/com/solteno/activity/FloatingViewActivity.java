/*
 * Lets the user pick the floating button's size and colour, stores both in the shared preferences,
 * and tells the service after each change. The seek bar's progress is an offset from MIN_SIZE_DP,
 * so the stored size is MIN_SIZE_DP plus progress. Each colour button stores the colour paired
 * with it by index. After every stored change, updateFloatingButton sends a start command carrying
 * a flag that asks the service for the current mode to reread both values.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.service.SmartScreenWallpaperService;
import com.solteno.smartscreenonoff.R;

import unnamed.AppUtils;

/**
 * Sets the floating button's size in dp ("floating_size_choice") and colour
 * ("floating_color_choice"), which the service reads, and tells the running service after each
 * change.
 */
public class FloatingViewActivity extends AppCompatActivity {

	/**
	 * Progress 0 maps to 30 dp, so the default of 60 shows as progress 30, and progress 50 would
	 * store 80.
	 */
	private static final int MIN_SIZE_DP = 30;
	/**
	 * Paired by index with COLOR_BUTTONS, and the loop in onCreate reads both arrays side by side,
	 * so they must keep the same length and order.
	 */
	private static final int[] COLORS = {0xE6000000, 0xE61565C0, 0xE6C62828, 0xE62E7D32};
	private static final int[] COLOR_BUTTONS = {R.id.buttonColorBlack, R.id.buttonColorBlue,
			R.id.buttonColorRed, R.id.buttonColorGreen};

	private TextView sizeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floating_view);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// The back arrow's click reaches onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// 60 dp is used until a size has been stored.
		final int size = AppUtils.getInt(this, "floating_size_choice", 60);
		sizeText = (TextView) findViewById(R.id.textFloatingSize);
		sizeText.setText(getString(R.string.floating_size, size));
		SeekBar sizeBar = (SeekBar) findViewById(R.id.seekBarFloatingSize);
		// The inverse of the mapping in onProgressChanged: a stored 75 becomes progress 45.
		sizeBar.setProgress(size - MIN_SIZE_DP);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only moves made by the user are stored and sent, so progress changes made in
				// code write nothing and don't restart the service.
				if (!fromUser) return;
				final int size = MIN_SIZE_DP + progress;
				sizeText.setText(getString(R.string.floating_size, size));
				AppUtils.putInt(FloatingViewActivity.this, "floating_size_choice", size);
				// apply updates the in-memory preferences at once, so the service sees the new
				// size when it handles this command.
				updateFloatingButton();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		for (int i = 0; i < COLOR_BUTTONS.length; i++) {
			// Copied into a final local so each anonymous listener keeps its own button's colour.
			final int color = COLORS[i];
			View button = findViewById(COLOR_BUTTONS[i]);
			button.setBackgroundColor(color);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.putInt(FloatingViewActivity.this, "floating_color_choice", color);
					updateFloatingButton();
				}
			});
		}
	}

	/**
	 * Asks the service of the current mode to redraw the floating button from the stored values.
	 */
	private void updateFloatingButton() {
		// On devices where useWallpaperService is true, the wallpaper service gets the command and
		// passes its extras on to the accessibility service.
		Intent intent = new Intent(this, AppUtils.useWallpaperService()
				? SmartScreenWallpaperService.class : SmartScreenAccessibilityService.class);
		intent.putExtra("extraChangeFloatingSizeColor", true);
		startService(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
