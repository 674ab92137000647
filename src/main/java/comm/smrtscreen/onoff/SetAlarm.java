package comm.smrtscreen.onoff;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class SetAlarm {

    /**
     * alarmId 1 schedules "sleep" and any other value "wake". It is also the request code, so
     * each id keeps one alarm and a new call replaces it.
     */
    public void alarmSetter(Context context, int alarmId, int hours, int minutes){

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        if(alarmId==1){
            alarmIntent.putExtra("MODE", "sleep");
        }else{
            alarmIntent.putExtra("MODE", "wake");
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, alarmIntent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        long time = calendar.getTimeInMillis();
        // E.g. at 23:30, asking for 07:00 gives today's 07:00, already past. Adding 86,400,000 ms
        // moves it to tomorrow.
        if (System.currentTimeMillis() > time) {
            // time already passed today, start tomorrow
            time = time + AlarmManager.INTERVAL_DAY;
        }

        // The sleep alarm uses RTC_WAKEUP too: an RTC one would wait for the next wake and then
        // lock the device just as the user turns it on.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, pendingIntent);

    }
}
