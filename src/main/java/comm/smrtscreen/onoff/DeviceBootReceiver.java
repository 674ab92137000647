/*
 * Schedules the wake-up and sleep alarms again once the device finishes booting. It reads the
 * saved times from the shared preferences file named in Constant and passes each one to
 * SetAlarm.alarmSetter.
 */
package comm.smrtscreen.onoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class DeviceBootReceiver extends BroadcastReceiver {

    private SharedPreferences sharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Preferences are read before the action is checked, so any other broadcast also performs
        // the read but schedules nothing.
        sharedPreferences = context.getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // A time that was never saved becomes 08:00 for wake-up and 20:00 for sleep.
        int selectedWakeUpHour = sharedPreferences.getInt(Constant.KEY_SELECTED_WAKEUP_HOUR, 8);
        int selectedWakeUpMin = sharedPreferences.getInt(Constant.KEY_SELECTED_WAKEUP_MINUTE, 0);

        int selectedSleepHour = sharedPreferences.getInt(Constant.KEY_SELECTED_SLEEP_HOUR, 20);
        int selectedSleepMin = sharedPreferences.getInt(Constant.KEY_SELECTED_SLEEP_MINUTE, 0);


        // Only ACTION_BOOT_COMPLETED schedules alarms; a null intent or any other action is
        // ignored.
        if (intent != null) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                SetAlarm setAlarm = new SetAlarm();

                setAlarm.alarmSetter(context, 2, selectedWakeUpHour, selectedWakeUpMin);//set wakeup alarm
                setAlarm.alarmSetter(context, 1, selectedSleepHour, selectedSleepMin);//set sleep time alarm
            }
        }
    }
}
