/*
 * Sends error-level logs through Log.e only while the static logEnable flag, which starts true, is
 * set.
 */
package comm.smrtscreen.onoff;

import android.util.Log;

public class LogUtil {
    public static boolean logEnable =true;
    public static void e(String TAG, String log){
        if(logEnable) {
            Log.e(TAG, log);
        }
    }
}
