/*
 * Callbacks a proximity-sensor service fires into its bound client.
 */
package comm.smrtscreen.onoff.interfaces;

public interface ServiceCallBack {
    void floatingClick();
    void releaseSound();
    void updateFloatingViewSettings();
    void updateLandscapeSettings(String value);

}
