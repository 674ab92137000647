package comm.smrtscreen.onoff.adminpermission;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component PolicyManager asks for; its policy (force-lock) is in xml/device_admin.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
