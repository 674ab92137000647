/*
 * Lists four permission kinds: device admin, app usage, overlay drawing and accessibility.
 */
package comm.smrtscreen.onoff;

public enum Permission {

    DEVICE_ADMIN, APP_USAGE, DRAW_OVERLAY, ACCESSIBILITY
}
