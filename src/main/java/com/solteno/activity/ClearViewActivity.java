/*
 * Shows a dimmed full-screen clock view that can appear over the lock screen, and closes itself on
 * a long enough swipe or once the display turns off. onResume saves the system brightness and
 * screen-off timeout, then lowers both. onPause and onLowMemory write the saved values back. After
 * each idle period the handler polls the screen state every 500 ms and finishes the activity when
 * the screen is off. A press cancels that poll and a release restarts it, so the clock stays up
 * while it is being touched.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solteno.smartscreenonoff.R;

public class ClearViewActivity extends Activity {
    static String TAG = "ClearViewActivity";

    private int screenWidth;
    RelativeLayout clockLayout;
    float downX;
    float downY;
    int unlockDistance = 0;
    int moveDistance = 0;

    /**
     * Serves both as the delay before the first screen-state poll and as the screen-off timeout
     * written in onResume, so polling begins around when the system may turn the screen off.
     */
    int   idleTimeout       = 3000;
    /**
     * These defaults hold until onResume reads the real values; if those reads fail,
     * restoreScreenSettings writes the defaults back instead.
     */
    private int savedScreenOffTimeout  = 30000;
    private int savedBrightnessMode    = 0;
    private int savedBrightness        = 68;

    /**
     * Message 2 is the screen-state poll. It reads powerManager, which is only assigned in
     * onCreate before any message is sent. Returning false lets the Handler's own handleMessage
     * run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public final boolean handleMessage(Message msg) {
            if (msg != null)
            {
                switch (msg.what)
                {
                    case 2:
                        // isInteractive is used above KitKat, and isScreenOn on KitKat and
                        // earlier.
                        boolean screenOn = !(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) ? powerManager.isScreenOn()
                                : powerManager.isInteractive();
                        if (screenOn)
                        {
                            // While the screen is still on, the check repeats every 500 ms until
                            // the screen goes off or a press removes the message.
                            if (handler != null)
                                handler.sendEmptyMessageDelayed(2, 500);
                        }
                        else
                        {
                            if (handler != null)
                            {
                                handler.removeMessages(2);
                                // Nulling the handler makes every later null check skip
                                // scheduling, so nothing is posted after finish.
                                handler = null;
                            }
                            finish();
                        }
                        break;
                }
            }
            return false;
        }
    });
    private PowerManager powerManager;

    /**
     * Each write has its own try, so a failing brightness write still lets the timeout be
     * restored; errors are swallowed and the setting is left as it was.
     */
    private void restoreScreenSettings(){
        try {
            Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
            Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
        } catch (Throwable e) {
        }

        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, savedScreenOffTimeout);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen immersive flags, made sticky on KitKat and later
        int uiOption = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            uiOption = android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOption);

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // Full dim behind plus a 0.1 window brightness darkens the display while this window is in
        // front; assigning flags replaces any flags the window already had.
        params.dimAmount = 1.0f;
        params.screenBrightness = 0.1f;
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(params);

        // API 17 and later get clear_view; older versions get clear_view_v14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            setContentView(R.layout.clear_view);
        }
        else
        {
            setContentView(R.layout.clear_view_v14);
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        screenWidth = point.x;

        clockLayout = (RelativeLayout) findViewById(R.id.clockView);

        // The swipe threshold is half the display width, for example 540 px on a 1080-wide screen.
        unlockDistance = screenWidth / 2;
        clockLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (handler != null) {
                                // Pressing cancels the pending poll, so the activity is not closed
                                // while it is held.
                                handler.removeMessages(2);
                            }
                            downX = event.getX();
                            downY = event.getY();

                            clockLayout.animate().scaleX(2.0f).setDuration(500).start();
                            clockLayout.animate().scaleY(2.0f).setDuration(500).start();
                            clockLayout.animate().alpha(0.0f).setDuration(300).start();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (handler != null) {
                                handler.sendEmptyMessageDelayed(2, idleTimeout);
                            }
                            float currentX = event.getX();
                            float currentY = event.getY();
                            clockLayout.animate().scaleX(1.0f).setDuration(500).start();
                            clockLayout.animate().scaleY(1.0f).setDuration(500).start();
                            clockLayout.animate().alpha(1.0f).setDuration(250).start();

                            // This is the straight-line distance between press and release, and
                            // moves in between are ignored. For example, from (100,200) to
                            // (700,200) it is 600, which exceeds 540 and closes the activity.
                            moveDistance = (int) Math.sqrt(
                                    ((downX - currentX) * (downX - currentX)) +
                                            ((downY - currentY) * (downY - currentY)));

                            if (moveDistance > unlockDistance) {
                                if (handler != null) {
                                    handler.removeMessages(2);
                                    handler = null;
                                }
                                finish();
                            }
                            break;
                    }
                }
                // Consuming every event keeps the view receiving the ACTION_UP that follows an
                // ACTION_DOWN.
                return true;
            }
        });

        // The first poll starts idleTimeout ms after creation.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(2, idleTimeout);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending poll so it cannot run after destruction.
        if (handler != null) {
            handler.removeMessages(2);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        restoreScreenSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        restoreScreenSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each value is read before it is overwritten, so restore gets what was in place when the
        // activity came forward. A failed read keeps the earlier saved value. Only brightness is
        // lowered, to 10; the mode is read but not changed.
        try {
            try {
                savedBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
            } catch (Throwable brightnessException) {
            }

            try {
                savedScreenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                // The system now turns the screen off after idleTimeout of inactivity, which the
                // poll then detects.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, idleTimeout);
            } catch (Throwable timeOutException) {
            }
        } catch (Throwable resumeException) {
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Settings are restored in onPause, which runs before onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
