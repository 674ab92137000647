/*
 * A settings screen for a scheduled sleep/wake feature and for hiding notifications, which also
 * shows an adaptive banner ad and an interstitial ad. onCreate posts the banner load until the ad
 * container has a width, starts loading the interstitial, sets up the toolbar and then calls
 * findById and sharePreference in that order. sharePreference restores the switches and times from
 * the "MySharePreference" store and re-arms both alarms through SetAlarm (request code 1 for
 * sleep, 2 for wake-up). Switch changes, time-picker confirmations and accessibility-settings
 * results all write back to that same store through the shared editor. Back navigation shows a
 * brief overlay, then the interstitial, then finishes.
 */
package comm.smrtscreen.onoff.activitiesonoff;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import comm.smrtscreen.onoff.LogUtil;
import comm.smrtscreen.onoff.R;
import comm.smrtscreen.onoff.SetAlarm;
import comm.smrtscreen.onoff.notification.NotificationAccessibilityService;
import comm.smrtscreen.onoff.notification.NotificationService;

import java.util.Calendar;
import java.util.List;

public class UtilitiesActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Log tag for LogUtil calls; the ad callbacks log under TAG instead.
     */
    private static final String Tag = UtilitiesActivity.class.getName();
    private LinearLayout linearWakeUpTime, linearSleepTime;
    private TextView txtSelectedWakeUpTime, txtSelectedSleepTime;
    private Switch switchEnableSleepTime, switchHideNotification;
    /**
     * Passed to startActivityForResult when opening the accessibility settings, and matched again
     * in onActivityResult to recognise that return.
     */
    private static final int ACCESSIBILITY_REQUEST_CODE = 105;

    private SharedPreferences sharedPreferences;
    /**
     * Created once in sharePreference and reused by every handler; each batch of puts is followed
     * by apply(), which writes to disk asynchronously.
     */
    private SharedPreferences.Editor editor;
    private Toolbar toolbar;
    private ImageView imgWakeUpTimeDisable, imgSleepTimeDisable;
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Stays null until a load succeeds, and is set back to null after a failed load or once the ad
     * has been shown, so showInterstitialAd only shows an ad that has been loaded and not yet
     * shown.
     */
    private InterstitialAd mInterstitialAd;
    TextView tv_navads;
    /**
     * Tag for ad load logs.
     */
    String TAG = "adsLog";
    /**
     * Pauses the banner before the activity pauses. adView stays null until the posted loadBanner
     * runs, hence the null check.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Resumes the banner only after the activity itself has resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Releases the banner before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Builds a fresh AdView and clears the container first, so the container holds exactly one
     * banner. The size must be set before loadAd is called.
     */
    private void loadBanner() {
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_id));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Converts the container's pixel width to density-independent units for an adaptive banner.
     * For example, 1080 px at density 2.75 gives 392.7, which is truncated to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Truncating cast: any fractional dp is dropped, so the banner never exceeds the measured
        // width.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Loads asynchronously. Until onAdLoaded fires, a back press finds mInterstitialAd null and
     * just logs.
     */
    void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.full_id), adRequest,new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.i(TAG, "onAdLoaded");

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load leaves no ad, so a later show attempt only logs that the ad wasn't
                // ready.
                Log.i(TAG, loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Shows the loaded ad, if any. It is reached only from the delayed runnable in onBackPressed,
     * just before finish().
     */
    void showInterstitialAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d("TAG", "The ad was dismissed.");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d("TAG", "The ad failed to show.");
                }

                // Clearing the reference once the ad is shown means the same ad object is never
                // shown twice.
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    mInterstitialAd = null;
                    Log.d("TAG", "The ad was shown.");
                }
            });
        } else {
            Log.d(TAG, "The interstitial ad wasn't ready yet.");

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utilities);

        adContainerView = findViewById(R.id.ad_view_container);
        // Since we're loading the banner based on the adContainerView size, we need to wait until this
        // view is laid out before we can get the width.
        adContainerView
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadBanner();
                            }
                        });


        // The interstitial load starts right away so that it has the whole visit to finish before
        // a back press needs it.
        loadInterstitialAd();
        toolbar = findViewById(R.id.privacy_toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_utilities));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The back arrow is wrapped so that the white tint applies to this drawable rather than to
        // the shared resource.
        Drawable wrappedDrawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_black_24dp, null));
        DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.colorWhite));
        toolbar.setNavigationIcon(wrappedDrawable);

        // Routes the toolbar arrow through onBackPressed, so both exits share the overlay, ad and
        // finish sequence.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // findById must run first: it attaches the listeners, and sharePreference then uses the
        // views. Because the listeners are already attached, any setChecked in sharePreference
        // that changes a switch's state also runs onCheckedChanged.
        findById();
        sharePreference();
    }

    /**
     * Caches the views and registers this activity as the click listener for both time rows and as
     * the change listener for both switches.
     */
    private void findById() {
        imgWakeUpTimeDisable = findViewById(R.id.img_sleep_start_time);
        imgSleepTimeDisable = findViewById(R.id.img_sleep_end_time);
        switchEnableSleepTime = findViewById(R.id.switch_sleep_time);
        switchHideNotification = findViewById(R.id.switch_hide_notification);
        linearWakeUpTime = findViewById(R.id.linear_start_time);
        linearSleepTime = findViewById(R.id.linear_end_time);
        txtSelectedWakeUpTime = findViewById(R.id.txt_selected_start_time);
        txtSelectedSleepTime = findViewById(R.id.txt_selected_end_time);

        linearWakeUpTime.setOnClickListener(this);
        linearSleepTime.setOnClickListener(this);

        switchEnableSleepTime.setOnCheckedChangeListener(this);
        switchHideNotification.setOnCheckedChangeListener(this);
    }

    /**
     * Restores saved state into the views and re-arms both alarms on every creation of the screen,
     * whether or not the sleep-time switch is on.
     */
    private void sharePreference() {
        sharedPreferences = getSharedPreferences("MySharePreference", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // An enabled schedule hides the disabled-state icons (GONE) and enables the time rows; a
        // disabled one shows the icons and disables the rows.
        if (sharedPreferences.getBoolean("SLEEP_TIME_ENABLE", false)) {
            sleepViewEnableDisable(true, View.GONE);
        } else {
            sleepViewEnableDisable(false, View.VISIBLE);
        }

        if (sharedPreferences.getBoolean("HIDE_NOTIFICATION", false)) {
            // A stored "hide" flag is trusted only while the accessibility service is still
            // enabled. Otherwise the switch is unchecked and the flag reset to false, since the
            // user may have turned the service off in system settings.
            if (!isAccessibilityServiceEnabled(UtilitiesActivity.this, NotificationAccessibilityService.class)) {
                switchHideNotification.setChecked(false);
                editor.putBoolean("HIDE_NOTIFICATION", false);
                editor.apply();
            } else {
                switchHideNotification.setChecked(true);
            }
        } else {
            switchHideNotification.setChecked(false);
        }

        // Stored hours are 24-hour values (0–23); the defaults are 8:00 for wake-up and 20:00 for
        // sleep.
        int selectedWakeUpHour = sharedPreferences.getInt("SELECTED_WAKEUP_HOUR", 8);
        int selectedWakeUpMinute = sharedPreferences.getInt("SELECTED_WAKEUP_MINUTE", 0);
        String selectedWakeUpUnit = sharedPreferences.getString("SELECTED_WAKEUP_UNIT", "AM");
        String wakeUpTimeUnit = "AM";
        int wakeUpTimeHour = 0;

        // Converts to a 12-hour display: 0 becomes 12 AM, 12 stays 12 PM, 13–23 subtract 12 and
        // are PM, and 1–11 are AM. For example, 20 gives "08:00 PM" and 0 with minute 5 gives
        // "12:05 AM".
        if (selectedWakeUpHour == 0) {
            wakeUpTimeUnit = "AM";
            wakeUpTimeHour = selectedWakeUpHour + 12;
        } else if (selectedWakeUpHour == 12) {
            wakeUpTimeHour = selectedWakeUpHour;
            wakeUpTimeUnit = "PM";
        } else if (selectedWakeUpHour > 12) {
            wakeUpTimeUnit = "PM";
            wakeUpTimeHour = selectedWakeUpHour - 12;
        } else {
            wakeUpTimeHour = selectedWakeUpHour;
            wakeUpTimeUnit = "AM";
        }
        txtSelectedWakeUpTime.setText(String.format("%02d", wakeUpTimeHour) + ":" + String.format("%02d", selectedWakeUpMinute) + " " + wakeUpTimeUnit);
        // Request code 2 is the wake-up alarm
        new SetAlarm().alarmSetter(UtilitiesActivity.this, 2, selectedWakeUpHour, selectedWakeUpMinute);

        // Same conversion as above, applied to the sleep time; the stored unit string is not used
        // for display.
        int selectedSleepHour = sharedPreferences.getInt("SELECTED_SLEEP_HOUR", 20);
        int selectedSleepMinute = sharedPreferences.getInt("SELECTED_SLEEP_MINUTE", 0);
        String selectedSleepUnit = sharedPreferences.getString("SELECTED_SLEEP_UNIT", "PM");

        String sleepTimeUnit = "PM";
        int sleepTimeHour = 0;

        if (selectedSleepHour == 0) {
            sleepTimeUnit = "AM";
            sleepTimeHour = selectedSleepHour + 12;
        } else if (selectedSleepHour == 12) {
            sleepTimeHour = selectedSleepHour;
            sleepTimeUnit = "PM";
        } else if (selectedSleepHour > 12) {
            sleepTimeUnit = "PM";
            sleepTimeHour = selectedSleepHour - 12;
        } else {
            sleepTimeHour = selectedSleepHour;
            sleepTimeUnit = "AM";
        }
        txtSelectedSleepTime.setText(String.format("%02d", sleepTimeHour) + ":" + String.format("%02d", selectedSleepMinute) + " " + sleepTimeUnit);
        // Request code 1 is the sleep alarm
        new SetAlarm().alarmSetter(UtilitiesActivity.this, 1, selectedSleepHour, selectedSleepMinute);
    }

    /**
     * Handles the return from the accessibility settings. An OK result with request code 105 stops
     * NotificationService and stores the flag only if that service is still running. Any other
     * combination goes to the else branch, which decides by the live accessibility state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && requestCode == ACCESSIBILITY_REQUEST_CODE) {
            if (isMyServiceRunning(NotificationService.class)) {
                stopService(new Intent(this, NotificationService.class));
                editor.putBoolean("HIDE_NOTIFICATION", true);
                editor.apply();

            }
        } else {
            // With the accessibility service on, NotificationService is stopped and the flag
            // stored as true. With it off, the switch is unchecked, NotificationService is started
            // and the flag stored as false. The flag is written only when the service's running
            // state actually changes.
            if (isAccessibilityServiceEnabled(UtilitiesActivity.this, NotificationAccessibilityService.class)) {
                if (isMyServiceRunning(NotificationService.class)) {
                    stopService(new Intent(this, NotificationService.class));
                    editor.putBoolean("HIDE_NOTIFICATION", true);
                    editor.apply();

                }
            } else {
                switchHideNotification.setChecked(false);
                if (!isMyServiceRunning(NotificationService.class)) {
                    startService(new Intent(this, NotificationService.class));
                    editor.putBoolean("HIDE_NOTIFICATION", false);
                    editor.apply();
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces the default back behaviour with a 500 ms non-cancelable overlay; after it, the
     * interstitial is shown if one is loaded, and the activity is finished.
     */
    @Override
    public void onBackPressed() {
        // A full-screen themed dialog with a transparent background acts as a brief cover that
        // cannot be dismissed by the user.
        Dialog dialogTransparent = new Dialog(UtilitiesActivity.this, android.R.style.Theme_Black);
        LayoutInflater inflater = LayoutInflater.from(UtilitiesActivity.this);
        View v1 = inflater.inflate(R.layout.layout_remove_border, null);

        dialogTransparent.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTransparent.getWindow().setBackgroundDrawableResource(R.color.transparent1);
        dialogTransparent.setContentView(v1);
        dialogTransparent.setCancelable(false);
        dialogTransparent.show();

        // finish() is called right after show(). The interstitial is shown in its own full-screen
        // activity, so it appears on top as this screen closes.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialogTransparent.dismiss();
                showInterstitialAd();
                finish();
            }
        }, 500);
    }

    /**
     * Called both for user taps and for programmatic setChecked calls that change a switch's
     * state.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.switch_sleep_time:
                if (isChecked) {
                    sleepViewEnableDisable(true, View.GONE);
                } else {
                    sleepViewEnableDisable(false, View.VISIBLE);
                }
                break;

            // Turning hiding on with the accessibility service off only opens the system settings;
            // the flag is then written in onActivityResult, not here.
            case R.id.switch_hide_notification:
                if (isChecked) {
                    if (!isAccessibilityServiceEnabled(UtilitiesActivity.this, NotificationAccessibilityService.class)) {
                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivityForResult(intent, ACCESSIBILITY_REQUEST_CODE);
                    } else {
                        if (isMyServiceRunning(NotificationService.class)) {
                            stopService(new Intent(UtilitiesActivity.this, NotificationService.class));
                        }
                        // With the accessibility service already enabled, NotificationService is
                        // stopped if it is running, and the flag is stored as true either way.
                        editor.putBoolean("HIDE_NOTIFICATION", true);
                        editor.apply();
                    }

                } else {
                    // Turning hiding off starts NotificationService and stores false only when the
                    // service isn't already running; if it is running, nothing is written.
                    if (!isMyServiceRunning(NotificationService.class)) {
                        startService(new Intent(this, NotificationService.class));
                        editor.putBoolean("HIDE_NOTIFICATION", false);
                        editor.apply();
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Keeps the sleep switch, both time rows, both overlay icons and the SLEEP_TIME_ENABLE flag in
     * step. Calling setChecked with the switch's current value does not fire the listener again,
     * so there is no loop with onCheckedChanged.
     */
    private void sleepViewEnableDisable(boolean isCheck, int visiblityState) {
        switchEnableSleepTime.setChecked(isCheck);
        linearWakeUpTime.setEnabled(isCheck);
        linearSleepTime.setEnabled(isCheck);
        imgWakeUpTimeDisable.setVisibility(visiblityState);
        imgSleepTimeDisable.setVisibility(visiblityState);
        editor.putBoolean("SLEEP_TIME_ENABLE", isCheck);
        editor.apply();
    }

    /**
     * The start-time row edits the wake-up time and the end-time row edits the sleep time; the
     * string passed in selects the branch inside the dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_start_time:
                timePickerDialog("WakeUp");
                break;

            case R.id.linear_end_time:
                timePickerDialog("Sleep");
                break;

            default:
                break;
        }
    }

    /**
     * Shows a modal time picker. On OK, the choice is checked against the current time (and, for
     * wake-up, against the stored sleep time), then saved, displayed and scheduled. The dialog
     * closes after OK whether the choice was accepted or refused.
     */
    private void timePickerDialog(String from) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background, so only the custom layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_time_picker_dialog);
        // Both flags are set so that the dialog closes only through Cancel or OK.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        TextView txtCancel = dialog.findViewById(R.id.txt_cancel);
        TextView txtOk = dialog.findViewById(R.id.txt_ok);
        TimePicker timePicker = dialog.findViewById(R.id.timer_picker);

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int selectedHourFor24 = 0;
                int selectedHourFor12 = 0;
                int selectedMinute = 0;
                String am_pm = "AM";

                // getHour and getMinute exist from API 23; older releases use the deprecated
                // getCurrentHour and getCurrentMinute. Both return a 24-hour value from 0 to 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    selectedHourFor24 = timePicker.getHour();
                    selectedHourFor12 = timePicker.getHour();
                    selectedMinute = timePicker.getMinute();
                } else {
                    selectedHourFor24 = timePicker.getCurrentHour();
                    selectedHourFor12 = timePicker.getCurrentHour();
                    selectedMinute = timePicker.getCurrentMinute();
                }

                // The same 12-hour mapping used in sharePreference, so stored and freshly picked
                // times display identically; for example, 15:30 gives "03:30 PM".
                if (selectedHourFor24 == 0) {

                    am_pm = "AM";
                    selectedHourFor12 += 12;

                } else if (selectedHourFor24 == 12) {

                    am_pm = "PM";

                } else if (selectedHourFor24 > 12) {

                    am_pm = "PM";
                    selectedHourFor12 -= 12;

                } else {
                    am_pm = "AM";
                }

                Calendar datetime = Calendar.getInstance();
                int hour = datetime.get(Calendar.HOUR);
                int minute = datetime.get(Calendar.MINUTE);

                // Today's date at the time chosen in the picker
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, selectedHourFor24);
                c.set(Calendar.MINUTE, selectedMinute);
                c.set(Calendar.SECOND, 0);

                // Both calendars fall on today's date, so a time earlier than now is refused
                // rather than rolled over to tomorrow. For example, at 14:00, picking 07:00 shows
                // "Select valid time.".
                if (from.equalsIgnoreCase("WakeUp")) {

                    int selectedSleepHour = sharedPreferences.getInt("SELECTED_SLEEP_HOUR", 20);
                    int selectedSleepMinute = sharedPreferences.getInt("SELECTED_SLEEP_MINUTE", 0);

                    Calendar cNew = Calendar.getInstance();
                    cNew.set(Calendar.HOUR_OF_DAY, selectedSleepHour);
                    cNew.set(Calendar.MINUTE, selectedSleepMinute);
                    cNew.set(Calendar.SECOND, 0);

                    long timeInMillisOfWakeUpTime = c.getTimeInMillis();
                    long currentTimeInMillis = System.currentTimeMillis();
                    long timeInMillisOfSleepTime = cNew.getTimeInMillis();

                    // After the past-time check, wake-up must differ from the stored sleep time by
                    // at least 5 × 60 × 1000 = 300,000 ms in either direction. For example, sleep
                    // at 22:00 with wake at 22:03 is refused, while 22:10 (600,000 ms) is
                    // accepted.
                    if (timeInMillisOfWakeUpTime < currentTimeInMillis) {
                        Toast.makeText(UtilitiesActivity.this, "Select valid time.", Toast.LENGTH_SHORT).show();
                    } else if (Math.abs(timeInMillisOfWakeUpTime - timeInMillisOfSleepTime) >= (5 * 60 * 1000)) {

                        txtSelectedWakeUpTime.setText(String.format("%02d", selectedHourFor12) + ":" + String.format("%02d", selectedMinute) + " " + am_pm);

                        editor.putInt("SELECTED_WAKEUP_HOUR", selectedHourFor24);
                        editor.putInt("SELECTED_WAKEUP_MINUTE", selectedMinute);
                        editor.putString("SELECTED_WAKEUP_UNIT", am_pm);
                        editor.apply();

                        new SetAlarm().alarmSetter(UtilitiesActivity.this, 2, selectedHourFor24, selectedMinute);
                    } else {
                        Toast.makeText(UtilitiesActivity.this, "Minimum 5 minutes deference required.", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // The sleep branch checks only that the time is not earlier than now; it does
                    // not compare against the wake-up time.
                    long timeInMillis = c.getTimeInMillis();
                    long currentTimeMillis = System.currentTimeMillis();

                    if (timeInMillis < currentTimeMillis) {
                        LogUtil.e(Tag, " timeInMillis < currentTimeMillis is :: " + timeInMillis + "<" + currentTimeMillis);
                        Toast.makeText(UtilitiesActivity.this, "Select valid time.", Toast.LENGTH_SHORT).show();
                    } else {
                        txtSelectedSleepTime.setText(String.format("%02d", selectedHourFor12) + ":" + String.format("%02d", selectedMinute) + " " + am_pm);

                        editor.putInt("SELECTED_SLEEP_HOUR", selectedHourFor24);
                        editor.putInt("SELECTED_SLEEP_MINUTE", selectedMinute);
                        editor.putString("SELECTED_SLEEP_UNIT", am_pm);
                        editor.apply();

                        new SetAlarm().alarmSetter(UtilitiesActivity.this, 1, selectedHourFor24, selectedMinute);
                    }
                }

                // Reached on both accepted and refused choices, so after a refusal the user must
                // reopen the picker.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Searches the running-services list for an entry whose class name matches; the package name
     * is not compared.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on how many entries are returned, so a match is not
        // missed because of truncation.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                LogUtil.e("isMyServiceRunning?", "true");
                return true;
            }
        }
        LogUtil.e("isMyServiceRunning?", "false");
        return false;
    }

    /**
     * Returns true only when an enabled accessibility service matches both this app's package and
     * the given class name.
     */
    public boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> accessibilityService) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);

        // TYPES_ALL_MASK has every bit set, so enabled services of any feedback type are included
        // in the list.
        for (AccessibilityServiceInfo checkinfo : runningServices) {
            ServiceInfo info = checkinfo.getResolveInfo().serviceInfo;
            // The package check keeps another app's service with the same class name from counting
            // as a match.
            boolean samePackage = info.packageName.equals(context.getPackageName());
            boolean sameClass = info.name.equals(accessibilityService.getName());
            if (samePackage && sameClass) return true;
        }
        return false;

    }
}
