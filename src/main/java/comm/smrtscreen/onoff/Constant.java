/*
 * Names the single SharedPreferences file and the key strings stored in it, so that receivers and
 * screens read and write the same entries. DeviceBootReceiver, for example, reads the wake-up and
 * sleep hour and minute keys here to schedule alarms again after boot.
 */
package comm.smrtscreen.onoff;

public class Constant {
    /**
     * DeviceBootReceiver opens this file with MODE_PRIVATE, and every key below is looked up in
     * it, so renaming it leaves the saved values behind in the old file.
     */
    public static final String SHARE_PREFERENCE_NAME = "MySharePreference";

    /**
     * Changing any key string leaves earlier saved values under the old key, and reads then fall
     * back to their defaults.
     */
    public static final String KEY_TOTAL_LAUNCH_COUNT = "TOTAL_LAUNCH_COUNT";
    public static final String KEY_RATE_COUNT = "RATE_COUNT";
    public static final String KEY_NEVER_COUNT = "NEVER_COUNT";
    public static final String KEY_DO_NOT_SHOW_AGAIN = "DO_NOT_SHOW_AGAIN";
    public static final String KEY_FIRST_LAUNCH_DATE_TIME = "FIRST_LAUNCH_DATE_TIME";
    public static final String KEY_LAUNCH_DATE_TIME = "LAUNCH_DATE_TIME";
    public static final String KEY_HIDE_NOTIFICATION = "HIDE_NOTIFICATION";

    public static final String KEY_ADMINISTRATOR_PERMISSION_ENABLE = "ADMINISTRATOR_PERMISSION_ENABLE";
    /**
     * Stored as ints; when they are unset, DeviceBootReceiver falls back to hour 8, minute 0.
     */
    public static final String KEY_SELECTED_WAKEUP_HOUR = "SELECTED_WAKEUP_HOUR";
    public static final String KEY_SELECTED_WAKEUP_MINUTE = "SELECTED_WAKEUP_MINUTE";
    public static final String KEY_SELECTED_WAKEUP_UNIT = "SELECTED_WAKEUP_UNIT";

    /**
     * When they are unset, DeviceBootReceiver falls back to hour 20, minute 0.
     */
    public static final String KEY_SELECTED_SLEEP_HOUR = "SELECTED_SLEEP_HOUR";
    public static final String KEY_SELECTED_SLEEP_MINUTE = "SELECTED_SLEEP_MINUTE";
    public static final String KEY_SELECTED_SLEEP_UNIT = "SELECTED_SLEEP_UNIT";
    public static final String KEY_SLEEP_TIME_ENABLE = "SLEEP_TIME_ENABLE";

    public static final String KEY_SWITCH_PROXIMITY_SENSOR_ENABLE = "SWITCH_PROXIMITY_SENSOR_ENABLE";
    public static final String KEY_SWITCH_PROXIMITY_TURN_OFF = "SWITCH_PROXIMITY_TURN_OFF";
    public static final String KEY_SWITCH_PROXIMITY_TURN_ON = "SWITCH_PROXIMITY_TURN_ON";

    public static final String KEY_DOUBLE_TAP_SWITCH_ENABLE = "DOUBLE_TAP_SWITCH_ENABLE";

    public static final String KEY_FLOATING_POPUP_OPACITY = "FLOATING_POPUP_OPACITY";
    public static final String KEY_OFF_SELECTED_SECOND = "OFF_SELECTED_SECOND";
    public static final String KEY_ON_SELECTED_SECOND = "ON_SELECTED_SECOND";

    public static final String KEY_SWITCH_LANDSCAPE_MODE = "SWITCH_LANDSCAPE_MODE";
    public static final String KEY_SWITCH_PLAY_SOUND = "SWITCH_PLAY_SOUND";
    public static final String KEY_SWITCH_VIBRATE = "SWITCH_VIBRATE";
    public static final String KEY_SWITCH_OPTIMIZE_POCKET = "SWITCH_OPTIMIZE_POCKET";
    public static final String KEY_SWITCH_OPTIMIZE_NON_COVER = "SWITCH_OPTIMIZE_NON_COVER";
    public static final String KEY_SWITCH_OPTIMIZE_COVER = "SWITCH_OPTIMIZE_COVER";
    public static final String KEY_SWITCH_FLOATING_POPUP = "SWITCH_FLOATING_POPUP";
    public static final String KEY_ACTIVATE_BUTTON_STATUS = "ACTIVATE_BUTTON_STATUS";
}
