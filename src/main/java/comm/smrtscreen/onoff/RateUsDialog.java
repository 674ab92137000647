/*
 * Decides on each app launch whether to show a rate-the-app prompt, and builds that prompt from a
 * layout and view ids passed in by the caller. The counters and the context live in static fields
 * and in a private SharedPreferences file. app_launched must therefore run first, from an
 * Activity, because showRateDialog uses the stored context to inflate its view and open the store.
 * Launch counts and never and rate taps are saved, and the DO_NOT_SHOW_AGAIN flag stops every
 * later prompt.
 */
package comm.smrtscreen.onoff;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class RateUsDialog {


    /**
     * These caps are compared with stored counts that start at 1: never and rate taps count while
     * the read value is at most 2, and launches are considered while the launch count is at most
     * 5.
     */
    public static final int MAX_NEVER_PROMPT = 2;
    public static final int MAX_RATE_PROMPT = 2;
    public static final int MAX_REMIND_PROMPT = 5;
    public static Long launch_date_time;
    public static Long first_launch_date_time;
    /**
     * Not saved, so it restarts at 1 in each new process. It rises by one each time the daily
     * timestamp advances and stops that advance once it passes MAX_REMIND_PROMPT.
     */
    public static int DAYS_UNTIL_PROMPT = 1;
    public static int total_launch_count;
    public static int never_count;
    public static int rate_count;
    public static Context context;

    public static void app_launched(Context context,
                                    int rate_us_dialog_layout,
                                    int never_view_id,
                                    int cancel_view_id,
                                    int rate_view_id,
                                    String playstore_package_name) {
        RateUsDialog.context = context;
        SharedPreferences prefs = context.getSharedPreferences("MySharePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Missing keys default to 1, so the very first launch reads a count of 1.
        total_launch_count = prefs.getInt("TOTAL_LAUNCH_COUNT", 1);
        never_count = prefs.getInt("NEVER_COUNT", 1);
        rate_count = prefs.getInt("RATE_COUNT", 1);
        boolean isApkRated = prefs.getBoolean("DO_NOT_SHOW_AGAIN", false);
        if (isApkRated) {
            return;
        }
        first_launch_date_time = prefs.getLong("FIRST_LAUNCH_DATE_TIME", 0);
        // A stored 0 means no first-launch time has been saved yet, so the time is written once
        // and then kept.
        if (first_launch_date_time == 0) {
            first_launch_date_time = System.currentTimeMillis();
            editor.putLong("FIRST_LAUNCH_DATE_TIME", first_launch_date_time);
        }
        launch_date_time = prefs.getLong("LAUNCH_DATE_TIME", 0);
        // LAUNCH_DATE_TIME defaults to 0, so the first launch always passes the one-day check and
        // stamps the current time. The local launch_date_time keeps the old value, so the later
        // check still compares against the previous stamp.
        if (System.currentTimeMillis() >= launch_date_time + (24 * 60 * 60 * 1000L) && DAYS_UNTIL_PROMPT <= MAX_REMIND_PROMPT) {
            editor.putLong("LAUNCH_DATE_TIME", System.currentTimeMillis());
            DAYS_UNTIL_PROMPT++;
        }
        // Trace: with no saved data the count reads 1, the prompt shows and 2 is stored. Launches
        // that read 2 to 5 show it only if a day has passed since the previous stamp. After the
        // launch that reads 5, the stored 6 ends all prompts driven by launches.
        if (total_launch_count <= MAX_REMIND_PROMPT) {
            if (editor != null) {
                editor.putInt("TOTAL_LAUNCH_COUNT", total_launch_count + 1);
                editor.commit();
            }
            if (total_launch_count == 1) {
                showRateDialog(RateUsDialog.context,
                        rate_us_dialog_layout,
                        never_view_id,
                        cancel_view_id,
                        rate_view_id,
                        playstore_package_name);
            } else {
                if (System.currentTimeMillis() >= (launch_date_time + (24 * 60 * 60 * 1000L))) {
                    showRateDialog(RateUsDialog.context,
                            rate_us_dialog_layout,
                            never_view_id,
                            cancel_view_id,
                            rate_view_id,
                            playstore_package_name);
                }
            }
        }
        // Commits the timestamps even when the launch-count branch was skipped.
        editor.commit();
    }

    /**
     * Rechecks the flag itself, so a direct call also respects DO_NOT_SHOW_AGAIN.
     */
    public static void showRateDialog(Context context,
                                      int dialog_layout,
                                      int never_id,
                                      int cancel_id,
                                      int rate_id,
                                      String play_store_packagename) {
        SharedPreferences prefs = context.getSharedPreferences("MySharePreference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        boolean isRated = prefs.getBoolean("DO_NOT_SHOW_AGAIN", false);
        if (isRated) {
            return;
        }
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Inflates through the static context saved by app_launched rather than the parameter, and
        // that context must be an Activity.
        LayoutInflater layoutInflater = ((Activity) RateUsDialog.context).getLayoutInflater();
        View convertView = layoutInflater.inflate(dialog_layout, null);

        TextView never = convertView.findViewById(never_id);
        TextView rate_later = convertView.findViewById(cancel_id);
        TextView rate_atps = convertView.findViewById(rate_id);

        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // never_count is the value read at launch and is not re-read here. With defaults,
                // a tap on the first launch stores 2, a tap on a later launch stores 3, and a tap
                // on a launch that read 3 sets DO_NOT_SHOW_AGAIN. Several taps in one launch write
                // the same value.
                if (never_count <= MAX_NEVER_PROMPT) {

                    if (editor != null) {
                        editor.putInt("NEVER_COUNT", never_count + 1);
                        editor.commit();
                    }
                } else {
                    if (editor != null) {
                        editor.putBoolean("DO_NOT_SHOW_AGAIN", true);
                        editor.commit();
                    }
                }
                dialog.dismiss();

            }
        });

        // "Later" only closes the dialog and leaves every counter unchanged, so the prompts driven
        // by launches continue.
        rate_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        rate_atps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Counts the same way as the never button: the first two rate taps across launches
                // open the store, and a tap once the read count is above 2 only sets
                // DO_NOT_SHOW_AGAIN, without opening the store.
                if (rate_count <= MAX_RATE_PROMPT) {

                    if (editor != null) {
                        editor.putInt("RATE_COUNT", rate_count + 1);
                        editor.commit();
                    }

                    // The market scheme opens an installed store app; if no activity handles it,
                    // the web store page opens instead.
                    try {
                        RateUsDialog.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + play_store_packagename)));
                    } catch (ActivityNotFoundException anfe) {
                        RateUsDialog.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + play_store_packagename)));
                    }
                } else {

                    if (editor != null) {

                        editor.putBoolean("DO_NOT_SHOW_AGAIN", true);
                        editor.commit();
                    }

                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(convertView);
        dialog.show();
    }
}
