/*
 * Runs the app's main screen: an intro pager on first view, then a settings screen whose master
 * switch, stored under the "switchEnable" preference, shows or hides the settings cards and
 * starts, pauses or stops SmartScreenAccessibilityService. onCreate, onStart, onResume,
 * onActivityResult and onDestroy each recheck that switch and call enableAccessibilityService,
 * which either prompts for accessibility access or sends the service an intent. onResume also asks
 * for device admin rights, which the uninstall button removes again. One interstitial ad is loaded
 * in onCreate, shown at several points and reloaded after each show; its listener and
 * messageHandler move the user from the intro to the main layout and show the uninstall guide
 * once.
 */
package com.solteno.smartscreenonoff;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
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
import android.provider.Settings;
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
import com.solteno.service.SmartScreenAccessibilityService;
import com.solteno.service.SmartScreenWallpaperService;

import unnamed.AppUtils;
import unnamed.BlurUtils;
import unnamed.IntroPagerAdapter;
import unnamed.SwipeTouchListener;

public class MainActivity extends AppCompatActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		NavigationView.OnNavigationItemSelectedListener,
		ViewPager.OnPageChangeListener,
		View.OnClickListener, AdsFragment.OnAdLoadedListener {

	/**
	 * Static, so it outlives this instance, and it is assigned only in onCreate; setSwitchEnabled
	 * and isSwitchEnabled catch the exception a null value causes and act as if nothing happened.
	 */
	private static SharedPreferences preferences;

	/**
	 * Its checked state mirrors the "switchEnable" preference; onSharedPreferenceChanged copies
	 * the stored value back whenever the key changes.
	 */
	SwitchCompat enableSwitch;
	private AppCompatImageView profileImage;
	private CoordinatorLayout mainLayout;
	private NavigationView navigationView;
	private CardView doubleTapCard;
	private CardView proximityCard;
	private CardView adsCard;
	private FloatingActionButton uninstallButton;
	private DrawerLayout drawerLayout;
	/**
	 * Built once by enableAccessibilityService and then reused; its cancel button dismisses
	 * through this field, not through the dialog argument.
	 */
	private AlertDialog accessibilityDialog;
	private AlertDialog adminDialog;
	private AlertDialog exitDialog;
	private ComponentName adminComponent;
	DevicePolicyManager devicePolicyManager;
	/**
	 * The application context, not this activity; it serves preferences, AppUtils and services,
	 * while dialogs are built with the activity itself.
	 */
	Context context;
	private RelativeLayout layoutIntro;
	private ViewPager introPager;
	private IntroPagerAdapter introAdapter;
	private ImageButton finishButton;
	private InterstitialAd interstitialAd;

	/**
	 * Showing reveals the double-tap card always but the proximity card only when AppUtils reports
	 * a sensor; hiding hides both cards without any check.
	 */
	private void setSettingsVisible(Boolean visible) {
	       if (visible) {
	           doubleTapCard.setVisibility(View.VISIBLE);
	           if (AppUtils.hasProximitySensor(context)) {
				   proximityCard.setVisibility(View.VISIBLE);
			   }
		   } else {
	           doubleTapCard.setVisibility(View.GONE);
	           proximityCard.setVisibility(View.GONE);
		   }
	}

	/**
	 * Any failure to start the viewer, such as no app handling the URL, ends in a short toast
	 * instead of an exception.
	 */
	private void openUrl(String url) {
		try {
			Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(openIntent);
		} catch (Throwable ignored) {
			Toast.makeText(this, R.string.application_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Blurs the wallpaper off the main thread; onPostExecute then sets the result on profileImage
	 * on the main thread, and a null result leaves the image unchanged.
	 */
	final class BlurBitmapTask extends AsyncTask<Drawable, Void, Bitmap> {
		/**
		 * Both values are passed unchanged to BlurUtils.blur as its sampling and radius arguments.
		 */
		private int sampling = 2;
		private float radius = 0.01f;

		@Override
		protected final Bitmap doInBackground(Drawable... drawables) {
			return blurBitmap(drawables);
		}

		@Override
		protected final void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				MainActivity.this.profileImage.setImageBitmap(bitmap);
			}
		}

		/**
		 * Only the first drawable is used. A drawable that is not a BitmapDrawable throws
		 * ClassCastException, which is caught, so the method returns null.
		 */
		private Bitmap blurBitmap(Drawable... inputs) {
			Drawable input = inputs[0];
			if (input != null) {
				try {
					Bitmap inputBitmap = ((BitmapDrawable) input).getBitmap();
					if (inputBitmap != null) {
						return BlurUtils.blur(inputBitmap, radius, sampling);
					}
				} catch (Throwable e) {
				}
			}
			return null;
		}
	}

	/**
	 * setChecked fires the switch listener from onPostCreate only when the state actually changes.
	 * That listener calls this method again with the same value, so the second setChecked is a
	 * no-op and the recursion stops. apply() writes asynchronously and then triggers
	 * onSharedPreferenceChanged.
	 */
	final void setSwitchEnabled(boolean newValue) {
		try {
			enableSwitch.setChecked(newValue);
			SharedPreferences.Editor editor = MainActivity.preferences.edit();
			editor.putBoolean("switchEnable", newValue);
			editor.apply();
		} catch (Throwable t) {
		}
	}

	/**
	 * Needs devicePolicyManager and adminComponent, which are both set in onCreate.
	 */
	final boolean isDeviceAdminActive() {
		return devicePolicyManager.isAdminActive(adminComponent);
	}

	/**
	 * Tries the store app's scheme first; if no app handles it, the exception is caught and the
	 * same listing opens as a web page.
	 */
	final void openPlayStore() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Throwable t) {
			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
		}
	}

	/**
	 * From API 17, getRealSize includes the system bars; older versions use getSize, which leaves
	 * them out. Any failure returns 0.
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
	 * Not cancelable, so only OK closes it. Callers set the "showedUninstallGuide" flag right
	 * after calling this.
	 */
	private void showUninstallGuide() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(R.string.uninstall_guide_title);
			builder.setView(getLayoutInflater().inflate(R.layout.popup_layout_help, null)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (Throwable e) {
		}
	}

	/**
	 * Either of the two preferences needs the accessibility service. If one is on and the service
	 * is not enabled in system settings, the user is asked to enable it; otherwise the service is
	 * sent an intent directly.
	 */
	private void enableAccessibilityService() {
		if ((AppUtils.getBoolean(context, "optimizationDoubleTap") || AppUtils.getBoolean(context, "hideNotification")) && !AppUtils.isAccessibilityServiceEnabled(context)) {
			// A destroyed screen can't show the prompt; the next start asks again.
			if (getSupportFragmentManager().isDestroyed()) return;
			try {
				View customView = getLayoutInflater().inflate(R.layout.accessibility_dialog_view, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
				builder.setCancelable(false);
				builder.setTitle(R.string.conditions_required_title);
				builder.setMessage(R.string.acc_dialog_summary);
				builder.setView(customView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
						} catch (Throwable e) {
							Toast.makeText(MainActivity.this, R.string.text_open_settings, Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Cancelling turns the master switch off. Through the switch listener this
						// hides the cards and pauses or stops the service.
						accessibilityDialog.dismiss();
						setSwitchEnabled(false);
					}
				});
				// Only the first builder is ever used; later calls show that same dialog and
				// discard their new builder.
				if (accessibilityDialog == null) {
					accessibilityDialog = builder.create();
				}
				if (accessibilityDialog != null) {
					accessibilityDialog.show();
				}
			} catch (Throwable e) {
				// Fallback when the dialog cannot be built or shown: the explanation appears as a
				// toast and settings open directly. onActivityResult ignores request code 0.
				Toast.makeText(this, R.string.acc_dialog_summary, Toast.LENGTH_LONG).show();
				try {
					startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
				} catch (Throwable e2) {
				}
			}
		} else {
			// tell the service to resume all its work
			Intent intent = new Intent(context, SmartScreenAccessibilityService.class);
			intent.putExtra("extraStopEverything", true);
			startService(intent);
		}
	}

	/**
	 * Checks up to 100 running services and returns true if either the accessibility or the
	 * wallpaper service class is among them. It returns false before onCreate has set context.
	 */
	private boolean isAccessibilityServiceRunning() {
		if (context != null) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null) {
				for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(100)) {
					if (runningServiceInfo != null && (
							runningServiceInfo.service.getClassName().equals(SmartScreenAccessibilityService.class.getName()) ||
									runningServiceInfo.service.getClassName().equals(SmartScreenWallpaperService.class.getName()))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Asks the package manager for the proximity feature and returns false on any failure.
	 * setSettingsVisible uses AppUtils.hasProximitySensor for the same question.
	 */
	private boolean hasProximitySensor() {
        boolean haveProximitySensor = false;
		try {
			haveProximitySensor = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
		} catch (Throwable e) {
		}
        return haveProximitySensor;
    }

	/**
	 * A missing key is first written as true, so a fresh install counts as enabled; that write
	 * also sets the switch. If preferences is still null, the exception is caught and the result
	 * is false.
	 */
	private boolean isSwitchEnabled() {
		boolean isEnable = false;
		try {
			if (!preferences.contains("switchEnable")) {
				setSwitchEnabled(true);
			}
			isEnable = preferences.getBoolean("switchEnable", true);
		} catch (Throwable ignored) { }
		return isEnable;
	}

	@Override
	public void onBackPressed() {
		try {
			// The custom dialog appears only while the main layout is visible; during the intro,
			// back behaves as usual.
			if (mainLayout != null && mainLayout.getVisibility() == View.VISIBLE) {
				// If interstitialAd.isLoaded() is true, interstitialAd.show() runs first, and the exit
				// dialog is still shown right after.
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
					loadAd();
				}
				if (exitDialog == null) {
					View viewDialog = getLayoutInflater().inflate(R.layout.exit_dialog_view, null);
					// Tapping anywhere in the custom view closes the dialog and opens the store
					// listing, the same as the rate button.
					viewDialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							if (exitDialog != null) {
								exitDialog.dismiss();
							}
							openPlayStore();
						}
					});
					// Built on the first back press and then reused.
					exitDialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.rate_title)
							.setMessage(R.string.rate_summary)
							.setView(viewDialog)
							.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									openPlayStore();
								}
							})
							.create();
				}
				exitDialog.show();
			} else {
				super.onBackPressed();
				return;
			}
		} catch (Throwable e) {
			// Any exception while building or showing the dialog falls back to the default back
			// behaviour.
			super.onBackPressed();
		}
	}

	@Override
	protected final void onResumeFragments() {
		super.onResumeFragments();
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }


	@Override
	public final void onPageScrollStateChanged(int state) { }
	/**
	 * Returning true marks the item as handled; any other id returns false. The drawer is not
	 * closed here.
	 */
	@Override
	public final boolean onNavigationItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.nav_menu_policy:
				openUrl("https://developer.example/policy.html");
				return true;
			case R.id.nav_menu_web:
				openUrl("https://developer.example");
				return true;
			case R.id.nav_menu_about:
				openUrl("https://developer.example/about.html");
				return true;
		}

		return false;
	}

	@Override
	public final void onPageSelected(int position) {
		// Example with 3 pages: selecting position 2 gives 2 + 1 == 3, so the finish button grows
		// in; positions 0 and 1 shrink it.
		if (position + 1 == introAdapter.pages.length) {
			finishButton.setVisibility(View.VISIBLE);
			finishButton.animate()
					.alpha(1.0f)
					.scaleX(1.0f)
					.scaleY(1.0f)
					.setDuration(300)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public final void onAnimationStart(Animator animation) {
							super.onAnimationStart(animation);
							finishButton.setVisibility(View.VISIBLE);
						}
					})
					.start();
		} else {
			// The button shrinks to zero scale and only becomes GONE when the animation ends, so
			// it stays laid out while fading.
			finishButton.animate()
					.alpha(0.0f)
					.scaleX(0.0f)
					.scaleY(0.0f)
					.setDuration(300)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public final void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							finishButton.setVisibility(View.GONE);
						}
					})
					.start();
		}
	}

	@Override
	public void onClick(View v) {
		// The finish button is the only view that registers this activity as its click listener.
		switch (v.getId()) {
			case R.id.btn_finish:
				finishIntro();
				break;
		}
	}

	private void finishIntro() {
		// When interstitialAd.isLoaded() is true, the intro is not left here. That happens later in the
		// AdListener callbacks onAdClosed() and onAdOpened().
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
			loadAd();
		} else {
			showMainLayout();
			// The flag is written right after showing, so the guide appears at most once. The same
			// check sits in onAdOpened() and in messageHandler.
			if (!AppUtils.getBoolean(context, "showedUninstallGuide")) {
				showUninstallGuide();
				AppUtils.putBoolean(context, "showedUninstallGuide", true);
			}
		}
	}

	private void showMainLayout() {
		Animation hideLayout = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		Animation showLayout = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		// Visibility changes at once, without waiting for the animations, so the final state is
		// reached even if an animation is cut short.
		layoutIntro.startAnimation(hideLayout); layoutIntro.setVisibility(View.GONE);
		mainLayout.startAnimation(showLayout); mainLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * An interstitial can be shown only once per load, which is why every show elsewhere is
	 * followed by a call here.
	 */
	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		if (interstitialAd != null) {
			interstitialAd.loadAd(adRequest);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole setup sits in one try; an exception at any step silently leaves the rest of
		// the views and fields unset.
		try {
			setContentView(R.layout.activity_main);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.setNavigationIcon(R.drawable.ic_menu);
				setSupportActionBar(toolbar);
			}
			CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
			collapsingToolbarLayout.setTitle(getString(R.string.app_name));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				collapsingToolbarLayout.setContentScrimResource(R.color.colorPrimary);
			}
			context = getApplicationContext();
			if (context != null) {
				interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public final void onAdClosed() {
						super.onAdClosed();
						if (messageHandler != null) {
							// messageHandler is a field initializer, so it already exists when
							// this listener runs. Message 0 leaves the intro 500 ms after the ad
							// closes.
							messageHandler.sendEmptyMessageDelayed(0, 500);
						} else {
							showMainLayout();
						}
					}

					@Override
					public final void onAdOpened() {
						super.onAdOpened();
						// Opening the ad also moves off the intro, so the main screen is waiting
						// behind the ad when it closes.
						if (layoutIntro != null && layoutIntro.getVisibility() == View.VISIBLE) {
							showMainLayout();
						}
						if (!AppUtils.getBoolean(context, "showedUninstallGuide")) {
							showUninstallGuide();
							AppUtils.putBoolean(context, "showedUninstallGuide", true);
						}
						// The shown ad is used up, so the next one is requested while this one is
						// on screen.
						loadAd();
					}
				});
				loadAd();
				layoutIntro = (RelativeLayout) findViewById(R.id.layoutIntro);
				introPager = (ViewPager) findViewById(R.id.pager_introduction);
				finishButton = (ImageButton) findViewById(R.id.btn_finish);
				finishButton.setOnClickListener(this);
				introAdapter = new IntroPagerAdapter(context);
				introPager.setAdapter(introAdapter);
				introPager.setCurrentItem(0);
				introPager.addOnPageChangeListener(this);
				// A swipe on the last page finishes the intro just as the finish button does; on
				// earlier pages it does nothing here.
				introPager.setOnTouchListener(new SwipeTouchListener(this) {
					@Override
					public final void onSwipe() {
						super.onSwipe();
						if (introPager != null && introAdapter != null &&
								introPager.getCurrentItem() == introAdapter.pages.length - 1) {
							finishIntro();
						}
					}
				});

				drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				navigationView = (NavigationView) findViewById(R.id.nav_view);
				adsCard = (CardView) findViewById(R.id.cardAds);
				mainLayout = (CoordinatorLayout) findViewById(R.id.layoutMain);
				doubleTapCard = (CardView) findViewById(R.id.cardDoubleTapSettings);
			    proximityCard = (CardView) findViewById(R.id.cardProximitySensorSettings);
				enableSwitch = (SwitchCompat) findViewById(R.id.switchEnable);
				uninstallButton = (FloatingActionButton) findViewById(R.id.floatingUninstallAction);
				// The static preferences field is first assigned here; isSwitchEnabled below
				// depends on it.
				preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// Identifies the admin receiver used for isAdminActive, the add-admin request and
				// removeActiveAdmin.
				adminComponent = new ComponentName(MainActivity.this, TurnOffReceiver.class);
				devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // When the device has no proximity sensor the card starts hidden.
                // setSettingsVisible(true) only reshows it when
                // AppUtils.hasProximitySensor is true.
                if (!hasProximitySensor()) {
                    proximityCard.setVisibility(View.GONE);
                }

				try {
					Intent intent = getIntent();
					// A caller can skip the intro by passing the "hideLayoutIntro" extra as true;
					// then the main layout shows without animation.
					if (intent != null && intent.hasExtra("hideLayoutIntro") && intent.getBooleanExtra("hideLayoutIntro", false)) {
						layoutIntro.setVisibility(View.GONE);
						mainLayout.setVisibility(View.VISIBLE);
					}
				} catch (Throwable e) {
				}

                // Written as false every time the activity is created.
                AppUtils.putBoolean(context, "shutdownBySleep", false);
                boolean isEnable = isSwitchEnabled();
                // The switch listener is only registered in onPostCreate, so this setChecked does
                // not start or stop the service on its own.
                enableSwitch.setChecked(isEnable);
                setSettingsVisible(isEnable);
				// The service is touched only when the switch is on and neither service class is
				// running yet.
				if (isEnable && !isAccessibilityServiceRunning()) {
					enableAccessibilityService();
				}
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		ShareActionProvider shareProvider;
		try {
			MenuItem item = menu.findItem(R.id.action_share);
			// The action provider comes from the menu resource; if it is missing or of another
			// type, the exception leads to the catch branch.
			shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
			String shareUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
			String shareSubBody = getString(R.string.app_name) + ": " + shareUrl;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareSubBody);
			shareProvider.setShareIntent(intent);
		} catch (Throwable e) {
			// Fallback: a share chooser opens at once during menu creation, with a subject line
			// and the store link as text.
			final Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			final String shareUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
			share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.download_app, getString(R.string.app_name)));
			share.putExtra(Intent.EXTRA_TEXT, shareUrl);
			startActivity(Intent.createChooser(share, getString(R.string.share_via)));
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// super.onDestroy has already run, so when the prompt branch applies, the isDestroyed
		// check inside returns early; only the branch that starts the service can act here.
		if (AppUtils.isEnabled(context) && !isAccessibilityServiceRunning()) {
			enableAccessibilityService();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (drawerLayout != null) {
					// The toolbar's navigation icon, set in onCreate, arrives as android.R.id.home
					// and opens the drawer.
					drawerLayout.openDrawer(GravityCompat.START);
				}
				return true;
			case R.id.action_vote:
				openPlayStore();
				return true;
			case R.id.action_email:
				try {
					// SENDTO with a mailto URI reaches only mail apps; if none exists, the code
					// tries a plain SEND with the same data, and a second failure is ignored.
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:support@developer.example"));
					startActivity(intent);
				} catch (Throwable e) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setData(Uri.parse("mailto:support@developer.example"));
					try {
						startActivity(intent);
					} catch (Throwable e2) {
					}
				}
				return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		profileImage = (AppCompatImageView) findViewById(R.id.profile_id);
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
		if (profileImage != null && appBarLayout != null) {
			// The app bar takes one third of the screen height, e.g. 1920 px gives 640 px; if
			// getScreenHeight fails, it gets 0.
			appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, getScreenHeight() / 3));
			try {
				// The wallpaper drawable is loaded on the main thread, but the blur runs in
				// BlurBitmapTask; any failure keeps the layout's default image.
				Drawable wallpaperDrawable = WallpaperManager.getInstance(context).getDrawable();
				new BlurBitmapTask().execute(wallpaperDrawable);
			} catch (Throwable e) {
            }
		}

		if (preferences != null) {
			// From here on, every "switchEnable" write, including those from setSwitchEnabled,
			// calls onSharedPreferenceChanged.
			preferences.registerOnSharedPreferenceChangeListener(this);
		}

		if (navigationView != null) {
			navigationView.setNavigationItemSelectedListener(MainActivity.this);
		}

		if (enableSwitch != null) {
		    enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						setSettingsVisible(isChecked);
				        setSwitchEnabled(isChecked);
		            if (isChecked) {
		            		enableAccessibilityService();
		            		if (interstitialAd.isLoaded()) {
									interstitialAd.show();
									loadAd();
								}
					    } else {
		                // If accessibility is still enabled in settings, the running service is
		                // sent the extra as false instead of being stopped; otherwise it is
		                // stopped outright.
		                if (AppUtils.isAccessibilityServiceEnabled(context)) {
                                   Intent intent = new Intent(context, SmartScreenAccessibilityService.class);
                                   intent.putExtra("extraStopEverything", false);
                                   startService(intent);
                            } else {
                                   stopService(new Intent(context, SmartScreenAccessibilityService.class));
                            }
		            }
		        }
		    });
		}

		if (uninstallButton != null) {
		    uninstallButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public final void onClick(View v) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(MainActivity.this.getString(R.string.action_uninstall))
							.setMessage(MainActivity.this.getString(R.string.dialog_uninstall_message))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									// The device admin is removed before the system uninstall
									// screen opens, because Android blocks uninstalling an app
									// whose device admin is active.
									if (isDeviceAdminActive()) {
										devicePolicyManager.removeActiveAdmin(adminComponent);
									}
									Uri packageURI = Uri.parse("package:" + MainActivity.this.getPackageName());
									Intent uninstall = new Intent(Intent.ACTION_DELETE, packageURI);
									startActivity(uninstall);
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.show();
		        }
		    });
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the switch is on and admin rights are missing, the same dialog is shown on every
		// resume.
		if (isSwitchEnabled() && !isDeviceAdminActive()) {
			if (adminDialog == null) {
				adminDialog = new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle(R.string.need_permission)
						.setMessage(R.string.device_management_explanation_dialog)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
									intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
									intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
											getResources().getString(R.string.device_management_explanation));
									// Request code 1 is the one onActivityResult checks before
									// rechecking the service.
									startActivityForResult(intent, 1);
								} catch (Throwable t) {
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Cancelling only shows a toast; the switch stays on, so the
								// dialog returns on the next resume.
								AppUtils.showToast(MainActivity.this, R.string.deactivate_device_admin_success);
							}
						})
						.create();
			}
			adminDialog.show();
		}
		if (isSwitchEnabled() && !isAccessibilityServiceRunning()) {
			enableAccessibilityService();
		}
		// resumedOnce lives in AppUtils, not in this instance. The first resume only sets it; a
		// later resume, e.g. back from the settings screen, shows a loaded ad if the main layout
		// is visible.
		if (AppUtils.resumedOnce && interstitialAd != null &&
				interstitialAd.isLoaded() &&
				mainLayout.getVisibility() == View.VISIBLE) {
			interstitialAd.show();
			loadAd();
		} else {
			AppUtils.resumedOnce = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the user accepts the device admin request, the service is rechecked right away
		// instead of waiting for the next resume.
		if (1 == requestCode && resultCode == RESULT_OK && isSwitchEnabled() && !isAccessibilityServiceRunning()) {
			enableAccessibilityService();
		}
	}

	/**
	 * super is not called, so no view or fragment state is saved for recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) { }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key != null) {
            switch (key) {
                case "switchEnable":
                    // Re-reads the stored value. setChecked fires the switch listener only if the
                    // value differs from the switch's current state.
                    enableSwitch.setChecked(isSwitchEnabled());
                    break;
            }
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Unlike onResume, this does not check whether the service is already running, so both can
		// call enableAccessibilityService during one start.
		if (isSwitchEnabled()) {
			enableAccessibilityService();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public final void onAdLoaded() {
		if (adsCard != null) {
			adsCard.setVisibility(View.VISIBLE);
		}
	}

	// message 0: leave the intro once the interstitial ad has been closed
	private Handler messageHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
					case 0:
						// Same switch as showMainLayout but without fade animations.
						if (layoutIntro != null && layoutIntro.getVisibility() == View.VISIBLE) {
							layoutIntro.setVisibility(View.GONE);
							mainLayout.setVisibility(View.VISIBLE);
						}
						if (!AppUtils.getBoolean(context, "showedUninstallGuide")) {
							showUninstallGuide();
							AppUtils.putBoolean(context, "showedUninstallGuide", true);
						}
						break;
				}
			}
		}
	};
}
