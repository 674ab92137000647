/*
 * Detects a double tap on a view and, when the app in front at that moment is the home screen,
 * asks OverlayShowingService to run its callBack. onTouch stores the down time and position of a
 * first touch, and a posted runnable forgets it after 230 ms. A second touch within 50 px and 230
 * ms counts as a double tap. retriveNewApp then lists candidate foreground packages. A single
 * candidate goes straight to satisfyPurpose; several are first narrowed on a background thread by
 * ForegroundCheckTask.
 */
package comm.smrtscreen.onoff;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import comm.smrtscreen.onoff.floatigbutton.OverlayShowingService;
import comm.smrtscreen.onoff.notification.NotificationAccessibilityService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class HomeScreenTouch implements View.OnTouchListener {

    /**
     * True while waiting for the first touch of a pair; set back to true by a completed pair or by
     * the delayed reset runnable.
     */
    private boolean firstTime = true;

    private Context context;
    /**
     * Coordinates of the first touch, compared with the second touch against the 50 px limit.
     */
    PointF position = new PointF();
    /**
     * Both times come from MotionEvent.getDownTime (uptime milliseconds) and are zeroed after each
     * pair that passes the distance check.
     */
    private long firstTimeClickTime;
    private long secondTimeClickTime;
    GestureDetector gestureDetector;
    private OverlayShowingService overlayShowingService;

    public HomeScreenTouch(Context context, OverlayShowingService overlayShowingService) {
        this.context = context;
        this.overlayShowingService=overlayShowingService;
        // The detector's listener only logs; the double tap that triggers an action is found by
        // the manual timing in onTouch.
        gestureDetector = new GestureDetector(context, new SimpleTouchGesture());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The action type is never checked, so every event delivered here counts as a touch in the
        // pairing below.
        gestureDetector.onTouchEvent(event);

        Log.e("event123", (event.getAction() & 255) + "," + event.getX()+","+event.getY());

        // Each call posts a fresh 230 ms reset on the calling thread's looper, so a stored first
        // touch expires unless a second one arrives in time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                firstTime = true;
            }
        }, 230);

        if (firstTime) {

            firstTimeClickTime = event.getDownTime();
            position.x = event.getX();
            position.y = event.getY();
            firstTime = false;

        } else {
            secondTimeClickTime = event.getDownTime();
            // A second touch more than 50 px away on either axis returns early without resetting
            // firstTime, so the stored first touch can still pair with a later touch until the
            // reset fires.
            if (Math.abs(event.getX()- position.x)>50||Math.abs(event.getY()-position.y )>50) {
                return false;
            }
            firstTime = true;
            // Example: first down at 1000 ms and second at 1200 ms gives 200, which is within 230,
            // so this counts as a double tap; a second down at 1240 ms gives 240 and is ignored.
            if (secondTimeClickTime - firstTimeClickTime <= 230) {

                ArrayList<String> packageNames = retriveNewApp();
                // With one candidate there is nothing to choose between, so the background check
                // is skipped; an empty list goes to the task and ends with no callback.
                if (packageNames.size() == 1) {
                    satisfyPurpose(packageNames.get(0));
                } else {
                    new ForegroundCheckTask(packageNames, new Callback() {
                        @Override
                        public void onPackageFound(String packageName) {
                            satisfyPurpose(packageName);
                        }
                    }).execute();
                }
            }
            firstTimeClickTime = 0;
            secondTimeClickTime = 0;
        }
        // Returning false leaves every event unconsumed by this listener.
        return false;
    }

    /**
     * Picks one package from the candidates. It checks them off the main thread, then calls the
     * callback on the main thread with the choice.
     */
    class ForegroundCheckTask extends AsyncTask<Void, Void, String> {
        ArrayList<String> packageName;

        public ForegroundCheckTask(ArrayList<String> packageName, Callback callback) {
            this.packageName = packageName;
            this.callback = callback;
        }

        Callback callback;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("inForeground", "Started");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Candidates are tried in list order and the first foreground match wins;
            // retriveNewApp puts the most recently used package first.
            boolean result = false;
            for (int i = 0; i < packageName.size(); i++) {
                result = isAppOnForeground(packageName.get(i));
                Log.e("inFG", packageName + ": " + result);
                if (result) {
                    return packageName.get(i);
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(String foregroundPackage) {
            super.onPostExecute(foregroundPackage);
            // With no foreground match, the fallback is the first name that starts with
            // "com.android", contains "launcher" or equals "com.miui.home"; if none matches, the
            // callback is never called.
            if (TextUtils.isEmpty(foregroundPackage)) {
                for (int i = 0; i < packageName.size(); i++) {
                    if (packageName.get(i).startsWith("com.android")||packageName.get(i).contains("launcher")||packageName.get(i).equalsIgnoreCase("com.miui.home")) {
                        callback.onPackageFound(packageName.get(i));
                        break;
                    }
                }

            } else {
                callback.onPackageFound(foregroundPackage);
            }
        }

        /**
         * True only for a process whose name equals the package exactly and whose importance is
         * IMPORTANCE_FOREGROUND; a null process list gives false.
         */
        private boolean isAppOnForeground(String packageName) {
            final List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    public interface Callback {
        void onPackageFound(String packageName);
    }

    public class SimpleTouchGesture extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.e("tapasd", "tapUp");
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.e("tapasd", "tapConfirmed");
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.e("tapasd", "down");
            // Returning true from onDown keeps the detector following the rest of the gesture.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.e("tapasd", "doubleTap");
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.e("tapasd", "doubleTapEvent");
            return super.onDoubleTap(e);
        }
    }

    /**
     * Returns candidate foreground packages. On API 21 and above it sorts usage stats by last-used
     * time and takes the newest entry, then adds earlier entries used within 100 ms of it. Below
     * API 21 it returns only the package of the top running task.
     */
    private ArrayList<String> retriveNewApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ArrayList<String> packageNames = new ArrayList<>();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // A begin time of 0 asks for all retained history up to now; a null or empty result
            // leaves packageNames empty.
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, time);
            if (stats != null && stats.size() > 0) {
                // Sort the stats by the last time used
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                // The sort is ascending, so the last index holds the most recently used package.
                Collections.sort(stats, new Comparator<UsageStats>() {
                    @Override
                    public int compare(UsageStats left, UsageStats right) {
                        return Long.compare(left.getLastTimeUsed(), right.getLastTimeUsed());
                    }
                });
                SimpleDateFormat dateFormat = new SimpleDateFormat();
                SimpleDateFormat dateFormatTime = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss:S a");


                // This loop only fills mySortedMap and logs; equal last-used times overwrite one
                // another in the map.
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);

                    String beginTime = dateFormat.format(new Date(usageStats.getFirstTimeStamp()));
                    String endTime = dateFormat.format(new Date(usageStats.getLastTimeStamp()));
                    String lastTime = dateFormatTime.format(new Date(usageStats.getLastTimeUsed()));
                    long time_total_sec = usageStats.getTotalTimeInForeground() / 1000;

                    Log.e("Pkg = ", usageStats.getPackageName() + ", beginTime " + beginTime + ", endTime= " + endTime + ", lastTime = " + lastTime + "," +
                            " totalTime = " + time_total_sec);
                }
                int checkIndex = stats.size() - 1;

                // At most one trailing "android" entry is dropped, and checkIndex then points at
                // the new last entry.
                if (stats.get(checkIndex).getPackageName().equals("android")) {
                    stats.remove(checkIndex);
                    checkIndex--;
                }
                long toCheckBase = stats.get(checkIndex).getLastTimeUsed();

                packageNames.add(stats.get(checkIndex).getPackageName());
                // Walks from the entry just before the newest down to index 1. Example: newest at
                // 5000 ms, next at 4950 (gap 50, added), then 4800 (gap 200) stops the walk.
                for (int i = stats.size() - 2; i > 0; i--) {
                    if (checkRange(stats.get(i).getLastTimeUsed(), toCheckBase)) {
                        packageNames.add(stats.get(i).getPackageName());
                    } else {
                        break;
                    }
                }
                if (!mySortedMap.isEmpty()) {
                    String appPackage = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
            Log.e("packageApp", "Current App in foreground is: " + Arrays.asList(packageNames).toString());
            return packageNames;
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String appPackage = (am.getRunningTasks(1).get(0)).topActivity
                    .getPackageName();
            Log.e("packageApp", "Current App in foreground is: " + appPackage);
            ArrayList<String> packageNames = new ArrayList<>();
            packageNames.add(appPackage);
            return packageNames;
        }
    }

    /**
     * Finds the default home package by resolving a CATEGORY_HOME intent, then posts callBack
     * after 200 ms when the target looks like the home screen.
     */
    private void satisfyPurpose(String appPackage) {
        Log.e("appage", appPackage);
        PackageManager packageManager = context.getPackageManager();

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo resolveInfo = packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;

        Log.e("string", currentHomePackage + " a");

        if (Build.VERSION.SDK_INT >= 21) {

            // API 21 and above trusts appPackage: it must equal the home package ignoring case, or
            // contain "launcher".
            if (appPackage.equalsIgnoreCase(currentHomePackage) ||appPackage.contains("launcher") ) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("clicked","here");
                        overlayShowingService.callBack();
                    }
                },200);

            }

        } else {
            // Below API 21, appPackage is not used. Every foreground process named like the home
            // package or containing "launcher" posts its own delayed check, and callBack runs only
            // if NotificationAccessibilityService.keyboardShow is true at that moment.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> activityManager = am.getRunningAppProcesses();
            for (final ActivityManager.RunningAppProcessInfo info : activityManager) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {

                    if (info.processName.equalsIgnoreCase(currentHomePackage) || info.processName.contains("launcher") ) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (NotificationAccessibilityService.keyboardShow) {
                                    overlayShowingService.callBack();
                                }
                            }
                        }, 200);
                    }
                }
            }
        }
    }

    /**
     * True when the two times differ by less than 100 ms in either direction; for example, 4950
     * and 5000 give 50 and return true, while 4900 and 5000 give 100 and return false.
     */
    public boolean checkRange(long a, long b) {
        long check = a - b;
        Log.e("value", "" + Math.abs(check));
        return (Math.abs(check) < 100);
    }
}
