package comm.smrtscreen.onoff.adminpermission;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Turns the screen off through the device-admin lockNow once the user has activated AdminReceiver.
 */
public class PolicyManager {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    public PolicyManager(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, AdminReceiver.class);
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }

    public boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Without an active admin the system would throw a SecurityException, so nothing happens then.
     */
    public void lockNow() {
        if (isAdminActive()) {
            devicePolicyManager.lockNow();
        }
    }
}
