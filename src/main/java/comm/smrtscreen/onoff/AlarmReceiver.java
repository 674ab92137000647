/*
 * Locks the device or wakes the screen when a scheduled broadcast arrives, choosing by the
 * intent's "MODE" extra. A value of "sleep" builds a PolicyManager and calls lockNow on it. Any
 * other value disables the keyguard and acquires a timed wake lock that turns the screen on, but
 * only when the screen is currently off.
 */
package comm.smrtscreen.onoff;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import comm.smrtscreen.onoff.adminpermission.PolicyManager;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Assigned only in the sleep branch, and a fresh instance is made for every broadcast, so
     * nothing carries over between calls.
     */
    private PolicyManager policyManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The match ignores case, so "Sleep" or "SLEEP" also takes the lock branch, and every
        // other value takes the wake branch.
        if (intent.getStringExtra("MODE").equalsIgnoreCase("sleep")) {
            policyManager = new PolicyManager(context);
            policyManager.lockNow();
        } else {
            KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Devices at API 19 or lower check isScreenOn and later ones check isInteractive; the
            // keyguard and wake-lock steps in both branches are the same.
            if (Build.VERSION.SDK_INT <= 19) {
                if (!powerManager.isScreenOn()) {
                    // The keyguard is disabled before the wake lock lights the screen, so the
                    // screen comes up without that keyguard in front of it.
                    KeyguardManager.KeyguardLock kgLock = kgMgr.newKeyguardLock("MyKeyguardLock");
                    kgLock.disableKeyguard();

                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
                    // It is released after 10 s; ON_AFTER_RELEASE keeps it lit briefly after that.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
                    wakeLock.acquire(10 * 1000L);
                }
            } else {
                if (!powerManager.isInteractive()) {
                    KeyguardManager.KeyguardLock kgLock = kgMgr.newKeyguardLock("MyKeyguardLock");
                    kgLock.disableKeyguard();

                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
                    // The 10 000 ms timeout releases the lock by itself; the lock object is local,
                    // so nothing else can release it early.
                    wakeLock.acquire(10 * 1000L);
                }
            }
        }

    }
}
