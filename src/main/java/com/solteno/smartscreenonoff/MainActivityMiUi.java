/*
 * Runs the app's main screen: a swipeable intro that gives way to a settings view with an on/off
 * switch, option cards, a drawer and an uninstall button. The switch state is kept in the default
 * shared preferences under "switchEnable". Turning it on asks the user to pick this app's live
 * wallpaper when it is not the active one, and otherwise starts SmartScreenWallpaperService;
 * onStart, onResume, onDestroy and the device-admin result repeat that start under their own
 * conditions. While the switch is on, onResume also asks for device-admin rights for
 * TurnOffReceiver. onCreate loads an interstitial ad, and its listener moves the screen from the
 * intro to the main view; onCreate binds views and preferences before onPostCreate attaches
 * listeners to them.
 */
package com.solteno.smartscreenonoff;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import com.solteno.fragment.AdsFragment;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.service.SmartScreenWallpaperService;

import unnamed.AppUtils;
import unnamed.BlurUtils;
import unnamed.IntroPagerAdapter;
import unnamed.SwipeTouchListener;

/**
 * The activity is its own listener for preference changes, drawer items, intro page changes, the
 * finish button and ad-card loading, so each of those callbacks is wired below by passing this.
 */
public class MainActivityMiUi extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener, AdsFragment.OnAdLoadedListener {
    /**
     * Static, so it is shared by every instance of this activity. It is assigned in onCreate;
     * until then isSwitchEnabled and saveSwitchEnabled hit a null and end in their catch blocks.
     */
    private static SharedPreferences prefs;
    /**
     * The application context, set in onCreate; isServiceRunning reports not running while it is
     * null.
     */
    Context context;
    private CoordinatorLayout mainLayout;
    private AppCompatImageView profileImage;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private CardView doubleTapCard, proximityCard, adsCard;
    private SwitchCompat enableSwitch;
    /**
     * The wallpaper prompt, built on the first showUseWallpaperDialog call and reused afterwards,
     * so later prompts show the same dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Built on the first back press in the main view and reused on later ones.
     */
    private AlertDialog exitDialog;
    /**
     * Built the first time onResume finds the switch on without admin rights, and reused
     * afterwards.
     */
    private AlertDialog permissionDialog;
    private FloatingActionButton uninstallFab;
    private RelativeLayout introLayout;
    private ViewPager introPager;
    private ImageButton finishButton;
    private IntroPagerAdapter introAdapter;
    // quang cao
    private InterstitialAd interstitialAd;

    /**
     * Created on the thread that constructs the activity, so messages posted from the ad listener
     * run there.
     */
    private Handler introHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // onAdClosed posts what 0 with a 500 ms delay. If onAdOpened has already hidden the
            // intro, the visibility check skips the layout swap.
            if (msg != null) { switch (msg.what) { case 0:
                        if (introLayout != null && introLayout.getVisibility() == View.VISIBLE) {
                            introLayout.setVisibility(View.GONE);
                            mainLayout.setVisibility(View.VISIBLE);
                        }
                        // The flag is written only after the guide is shown. The same check is
                        // repeated in finishIntro and in the ad listener's onAdOpened(), so whichever path
                        // runs first shows the guide.
                        if (!AppUtils.getBoolean(context, "showedUninstallGuide")) {
                            showUninstallGuide();
                            AppUtils.putBoolean(context, "showedUninstallGuide", true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Shows or hides the double-tap and proximity cards together to follow the switch. The Boolean
     * is unboxed, so callers must pass a non-null value.
     */
    private void setCardsVisible(Boolean visible) {
        if (visible) {
            doubleTapCard.setVisibility(View.VISIBLE);
            proximityCard.setVisibility(View.VISIBLE);
        } else {
            doubleTapCard.setVisibility(View.GONE);
            proximityCard.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the address in whichever app handles ACTION_VIEW. When no app does, startActivity
     * throws and a toast reports it instead.
     */
    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable ignored) {
            Toast.makeText(this, R.string.application_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves the switch first and then writes "switchEnable"; while enableSwitch is null the
     * exception skips the write. A real change fires the switch listener, which calls back here
     * with the same value, and the write fires onSharedPreferenceChanged. Both stop there, because
     * setChecked with an unchanged state notifies no one and an unchanged preference value is not
     * reported.
     */
    private void saveSwitchEnabled(boolean enabled) {
        try {
            enableSwitch.setChecked(enabled);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("switchEnable", enabled);
            editor.apply();
        } catch (Throwable e) {
        }
    }

    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;

    /**
     * Asks the device policy service whether TurnOffReceiver is an active admin; this needs
     * onCreate to have set both fields.
     */
    final boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Tries the store app's market: link first; if no app accepts it, it opens the store's web
     * page for the same package id.
     */
    final void rateApp() {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName()));
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(rateIntent);
        } catch (Throwable e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + getPackageName()));
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(rateIntent);
        }

    }

    /**
     * Returns the display height in pixels, or 0 if reading it fails. From API 17 getRealSize
     * includes the system bars; on older systems getSize gives only the app's area.
     */
    private int getScreenHeight() {
        int height = 0;
        Point size = new Point();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindowManager().getDefaultDisplay().getRealSize(size);
            } else {
                getWindowManager().getDefaultDisplay().getSize(size);
            }
            height = size.y;
        } catch (Throwable e) {
        }
        return height;
    }

    /**
     * Shows a non-cancelable dialog with the help layout, which only OK closes. Each caller sets
     * the showedUninstallGuide flag right after this.
     */
    private void showUninstallGuide() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.uninstall_guide_title);
            View viewInflated = getLayoutInflater().inflate(R.layout.popup_layout_help, null);
            builder.setView(viewInflated).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        } catch (Throwable t) {
        }
    }

    /**
     * Starts nothing until this app's live wallpaper is active and routes the user through the
     * prompt instead. Once the wallpaper is active, the service receives extraStopEverything=true,
     * while switching off sends false.
     */
    private void startWallpaperService() {
        if (!isLiveWallpaperSet()) { // neu chua dat hinh nen
            showUseWallpaperDialog();
        } else {
            Intent startIntent = new Intent(context, SmartScreenWallpaperService.class);
            startIntent.putExtra("extraStopEverything", true);
            startService(startIntent);
        }
    }

    /**
     * Scans up to 100 running services and matches SmartScreenWallpaperService by its full class
     * name. A null context or manager counts as not running.
     */
    private boolean isServiceRunning() {
        if (context != null) {
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
                    if (service != null) {
                        if (service.service.getClassName().equals(SmartScreenWallpaperService.class.getName())) {
                            return true;
                        }
                        if (service.service.getClassName().equals(SmartScreenWallpaperService.class.getName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when a live wallpaper is set and its package is this app's; a static wallpaper
     * gives null info and therefore false.
     */
    private boolean isLiveWallpaperSet() {
        WallpaperManager manager = WallpaperManager.getInstance(this);
        WallpaperInfo info = manager.getWallpaperInfo();
        return !(info == null || !info.getPackageName().equals(this.getPackageName()));
    }

    /**
     * Reads the proximity feature flag from the package manager and treats any failure as no
     * sensor.
     */
    private boolean hasProximitySensor() {
        boolean has_proximity;
        try {
            has_proximity = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        } catch (Throwable t) {
            has_proximity = false;
        }
        return has_proximity;
    }

    /**
     * Asks the user to choose this app's live wallpaper. The dialog cannot be dismissed by back or
     * by an outside touch, so one of its two buttons decides.
     */
    private void showUseWallpaperDialog() {
        // A destroyed screen can't show the prompt; the next start asks again.
        if (getSupportFragmentManager().isDestroyed()) return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setCancelable(false);
            builder.setTitle(R.string.miui_dialog_title);
            builder.setMessage(R.string.miui_dialog_content);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // From API 16 the intent opens this app's wallpaper service directly for
                        // preview; older systems only offer the general live-wallpaper chooser.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                    new ComponentName(context, SmartScreenWallpaperService.class));
                        } else {
                            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                        }
                        startActivity(intent);
                    } catch (Throwable e) {
                    }
                }
            });
            // Declining turns the switch off and stores false, so onStart does not show the prompt
            // again while the switch stays off.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    builder.create();
                    builder.create().dismiss();
                    if (enableSwitch != null) {
                        enableSwitch.setChecked(false);
                        saveSwitchEnabled(false);
                    }
                }
            });
            // The dialog is built only once per activity instance. The isShowing check stops a
            // second show when onStart and the switch listener both ask for it.
            if (alertDialog == null) {
                alertDialog = builder.create();
            }
            if (alertDialog != null) {
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * On the first run the key is missing, so true is stored and the feature starts switched on.
     * Any exception, for example prefs still being null, returns false.
     */
    private boolean isSwitchEnabled() {
        try {
            if (!prefs.contains("switchEnable")) {
                saveSwitchEnabled(true);
            }
            return prefs.getBoolean("switchEnable", true);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The finish button appears only on the last page. With 3 pages, position 2 gives 2+1 == 3 and
     * the button fades in over 1000 ms. Any other page fades it out and sets it GONE when the fade
     * ends, so it cannot be tapped while invisible.
     */
    @Override
    public final void onPageSelected(int position) {
        if ((position + 1) == introAdapter.pages.length) {
            finishButton.setVisibility(View.VISIBLE);
            finishButton.animate().alpha(1.0f).setDuration(1000).setListener(
                    new AnimatorListenerAdapter() { @Override
                        public void onAnimationEnd(Animator animation) { super.onAnimationEnd(animation); }});
        } else {
            finishButton.animate().alpha(0.0f).setDuration(1000).setListener(
                    new AnimatorListenerAdapter() { @Override
                        public void onAnimationEnd(Animator animation) { super.onAnimationEnd(animation);
                    finishButton.setVisibility(View.GONE); }}); }
    }

    /**
     * Required by ViewPager.OnPageChangeListener; scroll progress and scroll state are not used.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Called by AdsFragment once its ad has loaded; this makes the ads card visible.
     */
    @Override
    public final void onAdLoaded() {
        if (adsCard != null) {
            adsCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If interstitialAd.isLoaded() is true, the main layout is not shown here. The listener's onAdOpened()
     * callback switches the layouts later, and a fresh request is sent right away. Otherwise the
     * intro is replaced immediately.
     */
    private void finishIntro() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            requestAd();
        } else {
            showMainLayout();
            if (!AppUtils.getBoolean(context, "showedUninstallGuide")) {
                showUninstallGuide();
                AppUtils.putBoolean(context, "showedUninstallGuide", true);
            }
        }
    }

    /**
     * Fades the intro out and the main view in. The visibility changes take effect at once, so the
     * animations only change how the swap looks.
     */
    private void showMainLayout() {
        Animation anim_out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        Animation anim_in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        introLayout.startAnimation(anim_out); introLayout.setVisibility(View.GONE);
        mainLayout.startAnimation(anim_in); mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a default request and loads it into the single interstitial. Callers invoke this
     * after each show so that isLoaded can become true again for the next trigger.
     */
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (interstitialAd != null) {
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Request code 1 is the device-admin request started from the permission dialog in onResume.
     * When that request is granted and the switch is on, the service is started if it is not
     * already running.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the device admin request
        if (requestCode == 1 && resultCode == RESULT_OK && isSwitchEnabled() && !isServiceRunning()) {
            startWallpaperService();
        }
    }

    /**
     * Back in the main view shows an interstitial, if one is loaded, and then the exit dialog.
     * Back during the intro does the default action. Any exception also falls back to the default.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mainLayout != null && mainLayout.getVisibility() == View.VISIBLE) {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    requestAd();
                }
                if (exitDialog == null) {
                    View exitView = getLayoutInflater().inflate(R.layout.exit_dialog_view, null);
                    // Tapping the dialog's custom view also opens the rating page, just as the
                    // Rate button does.
                    exitView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            rateApp();
                        }
                    });
                    exitDialog = new AlertDialog.Builder(this).setTitle(R.string.rate_title).setMessage(R.string.rate_summary).setView(exitView)
                            .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    rateApp();
                                }
                            }).create();
                }
                exitDialog.show();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable t) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) { switch (view.getId()) {
            case R.id.btn_finish:
                finishIntro();
                break;
            default: break; }
    }

    /**
     * Everything runs inside one try block. An exception at any step leaves the later fields
     * unassigned, and many later methods then fail inside their own catch blocks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = getApplicationContext();
            setContentView(R.layout.activity_main);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.ic_menu);
                this.setSupportActionBar(toolbar);
            }
            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbarLayout.setTitle(getString(R.string.app_name));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                collapsingToolbarLayout.setContentScrimResource(R.color.colorPrimary);
            }
            if (context != null) {
                // The interstitial is created and its listener attached before the first load, so
                // the open and close callbacks cover every show.
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public final void onAdClosed() {
                        super.onAdClosed();
                        // Closing the ad leaves the layout swap and the first-run guide to
                        // introHandler, 500 ms later.
                        if (introHandler != null) {
                            introHandler.sendEmptyMessageDelayed(0, 500);
                        } else {
                            showMainLayout();
                        }
                    }

                    @Override
                    public final void onAdOpened() {
                        super.onAdOpened();
                        // When the ad opens over the intro, the main view is swapped in
                        // underneath, so the main view is what appears once the ad closes. A new
                        // ad is requested right away.
                        if (introLayout != null && introLayout.getVisibility() == View.VISIBLE) {
                            showMainLayout();
                        }
                        // first show
                        if (!AppUtils.getBoolean(context, "showedUninstallGuide")) {
                            showUninstallGuide();
                            AppUtils.putBoolean(context, "showedUninstallGuide", true);
                        }
                        requestAd();
                    }
                });
                requestAd();
                // intro
                introLayout = (RelativeLayout) findViewById(R.id.layoutIntro);
                introPager = (ViewPager) findViewById(R.id.pager_introduction);
                finishButton = (ImageButton) findViewById(R.id.btn_finish);
                finishButton.setOnClickListener(this);
                introAdapter = new IntroPagerAdapter(context);
                introPager.setAdapter(introAdapter);
                introPager.setCurrentItem(0);
                introPager.addOnPageChangeListener(this);
                // Swiping on the last page ends the intro just as the finish button does. With 3
                // pages the swipe counts only on index 2.
                introPager.setOnTouchListener(new SwipeTouchListener(this) {
                            @Override
                            public final void onSwipe() {
                                super.onSwipe();
                                if (introPager != null && introAdapter != null) {
                                    if (introPager.getCurrentItem() == introAdapter.pages.length - 1) {
                                        // last page
                                        finishIntro();
                                    }
                                }
                            }
                        }
                );
                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                navigationView = (NavigationView) findViewById(R.id.nav_view);
                adsCard = (CardView) findViewById(R.id.cardAds);
                mainLayout = (CoordinatorLayout) findViewById(R.id.layoutMain);
                doubleTapCard = (CardView) findViewById(R.id.cardDoubleTapSettings);
                proximityCard = (CardView) findViewById(R.id.cardProximitySensorSettings);
                enableSwitch = (SwitchCompat) findViewById(R.id.switchEnable);
                uninstallFab = (FloatingActionButton) findViewById(R.id.floatingUninstallAction);
                // DeviceAdmin
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                adminComponent = new ComponentName(this, TurnOffReceiver.class);
                devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // A device without a proximity sensor never sees the proximity settings card.
                if (!hasProximitySensor()) {
                    proximityCard.setVisibility(View.GONE);
                }
                try {
                    Intent intent = getIntent();
                    // The hideLayoutIntro extra skips the intro and opens straight on the main
                    // view.
                    if (intent != null && (intent.hasExtra("hideLayoutIntro") && intent.getBooleanExtra("hideLayoutIntro", false))) {
                        introLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable t) {
                }
                // Clears the shutdownBySleep flag each time the activity is created.
                AppUtils.putBoolean(context, "shutdownBySleep", false);
                // set switch ------------
                if (AppUtils.useWallpaperService() && !isLiveWallpaperSet()) {
                    saveSwitchEnabled(false);
                }
                boolean switchEnable = isSwitchEnabled();
                enableSwitch.setChecked(switchEnable);
                // init view state
                setCardsVisible(switchEnable);
                // Start Wallpaper Service
                if (switchEnable && !isServiceRunning()) {
                    startWallpaperService();
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Attaches a text share intent with the store address to the share action. If any step throws,
     * for example because the action provider is missing, a share chooser is launched immediately
     * instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        try {
            ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
            String storeUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
            // create the send intent
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ": " + storeUrl);

            // set the share intent of share action provider
            mShareActionProvider.setShareIntent(shareIntent);
        } catch (Throwable t) {
            // create the send intent
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String storeUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
            // The fallback puts the app name in the subject and the store address in the text.
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.download_app, getString(R.string.app_name)));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, storeUrl);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
        }

        // Return true to display menu
        return true;
    }

    /**
     * Before the screen goes away, starts the service again if AppUtils reports the feature
     * enabled and the service is not running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Start Wallpaper Service
        if (AppUtils.isEnabled(context) && !isServiceRunning()) {
            startWallpaperService();
        }
    }

    /**
     * Home opens the drawer, the vote item opens the rating page, and the email item opens a mail
     * composer. Any other item returns false so the default handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: // button drawer
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.action_vote:
                rateApp();
                break;
            case R.id.action_email:
                // If no app takes SENDTO, it retries with ACTION_SEND and the same data; if that
                // also fails, nothing happens.
                try {
                    Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
                    intentEmail.setData(Uri.parse("mailto:feedback@app.example"));
                    startActivity(intentEmail);
                } catch (Throwable e) {
                    Intent intentEmail = new Intent(Intent.ACTION_SEND);
                    intentEmail.setData(Uri.parse("mailto:feedback@app.example"));
                    try {
                        startActivity(intentEmail);
                    } catch (Throwable e2) {
                    }
                }
                break;
            default:
                handled = false;
                break; }
        return handled;
    }

    /**
     * Each known drawer item opens a web page through openUrl, and an unknown item returns false.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.nav_menu_policy:
                openUrl("https://blog.example/2017/02/smart-screen-onoff-policy.html");
                break;
            case R.id.nav_menu_web:
                openUrl("https://blog.example");
                break;
            case R.id.nav_menu_about:
                openUrl("https://blog.example/2017/02/smart-screen-on-off.html");
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs after onCreate has bound the views and prefs, so the listeners attached here use those
     * fields.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        profileImage = (AppCompatImageView) findViewById(R.id.profile_id);
        // ressize appbar
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        if (profileImage != null) {
            if (appBarLayout != null) {
                // The app bar takes a third of the screen height; on a 1920-pixel display that is
                // 640 pixels. A failed height read gives 0.
                int appBarHeight = getScreenHeight() / 3;
                appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, appBarHeight));
                try {
                    // Blur
                    Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
                    // The current wallpaper is blurred off the main thread, and the result
                    // replaces the profile image.
                    new BlurTask().execute(new Drawable[]{drawable});
                } catch (Throwable e) {
                }
            }
        }
        // sync preferences
        if (prefs != null) {
            // From here on, any change to "switchEnable" updates the switch through
            // onSharedPreferenceChanged.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        // navigation menu
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        // switch listener
        if (enableSwitch != null) {
            // Each change of the switch updates the cards and the stored value, then starts or
            // stops the service.
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // init states
                    setCardsVisible(isChecked);
                    saveSwitchEnabled(isChecked);
                    // start services
                    if (isChecked) {
                        // Start Wallpaper Service
                        startWallpaperService();
                        // Switching on also shows a loaded interstitial and requests the next one.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            requestAd();
                        }
                    } else {
                        // Stop Wallpaper Service
                        if (isLiveWallpaperSet()) {
                            Intent intent = new Intent(context, SmartScreenWallpaperService.class);
                            intent.putExtra("extraStopEverything", false);
                            startService(intent);
                        }
                    }
                }
            });
        }
        // uninstall action
        if (uninstallFab != null) {
            uninstallFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    new AlertDialog.Builder(MainActivityMiUi.this).setTitle(MainActivityMiUi.this.getString(R.string.action_uninstall)).setMessage(MainActivityMiUi.this.getString(R.string.dialog_uninstall_message)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            // Passes this app's package to the system uninstaller, which asks for
                            // its own confirmation.
                            Intent intentDelete = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()));
                            startActivity(intentDelete);
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
                }
            });
        }

    }


    /**
     * Runs on every return to the screen. It starts the service when the switch is on, the service
     * is not running and the wallpaper is active, and it asks for admin rights while they are
     * missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Start Wallpaper Service
        if (isSwitchEnabled() && !isServiceRunning() && isLiveWallpaperSet()) {
            startWallpaperService();
        }
        // Device Admin
        if (isSwitchEnabled() && !isAdminActive()) {
            if (permissionDialog == null) {
                permissionDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.need_permission).setMessage(R.string.device_management_explanation_dialog).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                    getResources().getString(R.string.device_management_explanation));
                            // Request code 1 is the one onActivityResult checks.
                            startActivityForResult(intent, 1);
                        } catch (Throwable t) {
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        AppUtils.showToast(MainActivityMiUi.this, R.string.deactivate_device_admin_success);
                    }
                }).create();
            }
            permissionDialog.show();
        }
        // Shows a loaded interstitial each time the main view is resumed; this path does not
        // request a new one.
        if (interstitialAd.isLoaded() && mainLayout.getVisibility() == View.VISIBLE) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Re-reads "switchEnable" whenever it is written, so the switch follows the stored value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null) {
            switch (key) {
                case "switchEnable":
                    enableSwitch.setChecked(isSwitchEnabled());
                    break;
                default:
                    break; }
        }
    }

    /**
     * With the switch on, shows the wallpaper prompt if this app's wallpaper is missing, or
     * otherwise starts the service without checking whether it is already running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isSwitchEnabled() && !isLiveWallpaperSet()) {
            showUseWallpaperDialog();
        } else if (isSwitchEnabled()) {
            // Start Wallpaper Service
            startWallpaperService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Blurs the wallpaper drawable on a background thread and puts the result into profileImage on
     * the main thread.
     */
    final class BlurTask extends AsyncTask {

        private int blurRadius;
        private float scale;

        private BlurTask() {
            // These two values are passed unchanged to BlurUtils.blur.
            scale = 0.1f;
            blurRadius = 20;
        }

        /**
         * Only a BitmapDrawable works; any other drawable type fails the cast, and the method
         * returns null.
         */
        private Bitmap blur(Drawable[] drawables) {
            Drawable drawable = drawables[0];
            if (drawable != null) {
                try {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        return BlurUtils.blur(bitmap, scale, blurRadius);
                    }
                } catch (Throwable t) {
                }
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // The cast succeeds because onPostCreate passes a Drawable[] as the varargs array
            // itself, so its runtime type is Drawable[].
            return blur((Drawable[]) objects);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Bitmap result = (Bitmap) o;
            if (result != null) {
                profileImage.setImageBitmap(result);
            }
        }
    }


}
