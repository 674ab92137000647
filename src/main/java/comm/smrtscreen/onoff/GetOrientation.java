/*
 * Turns orientation readings into an upside-down flag for MainActivity. It passes true to
 * rotateDevice180 only for angles from 145 up to but not including 215 degrees. Every other
 * reading, including an unknown one, passes false.
 */
package comm.smrtscreen.onoff;

import android.content.Context;
import android.view.OrientationEventListener;

import comm.smrtscreen.onoff.activitiesonoff.MainActivity;

public final class GetOrientation extends OrientationEventListener {

    final MainActivity mainActivity;

    public GetOrientation(MainActivity mainActivity, Context context) {
        super(context);
        this.mainActivity=mainActivity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // An unknown reading still sends false before returning, so a flat phone is reported as
        // not upside down.
        if (orientation == ORIENTATION_UNKNOWN) {
            mainActivity.rotateDevice180(false);
            return;  // The phone is lying flat.
        } else if ((orientation >= 215) && (orientation < 300)) {
            mainActivity.rotateDevice180(false);
        } else if ((orientation >= 60) && (orientation < 145)) {
            mainActivity.rotateDevice180(false);
        } else if ((orientation >= 145) && (orientation < 215)) {
            mainActivity.rotateDevice180(true);
            // Device is held upside down.
        } else {
            mainActivity.rotateDevice180(false);
        }
    }
}
