/*
 * Static helpers: one converts pixels to density-independent units, and the other asks the system
 * accessibility manager whether a given service of this app is enabled.
 */
package comm.smrtscreen.onoff;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class Utils {

    /**
     * Divides by the display density, so 120 px at density 3 gives 40.
     */
    public static float pxToDp(int px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The same check as the services' own copies: package and class name must both match.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> service) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // FEEDBACK_ALL_MASK lists the enabled services of every feedback type, so the match does
        // not depend on the feedback the service declares.
        List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo enabledService : enabledServices) {
            ServiceInfo serviceInfo = enabledService.getResolveInfo().serviceInfo;
            // The package must match too, which rules out a same-named class in another app. The
            // class name is the fully qualified one that getName returns.
            if (serviceInfo.packageName.equals(context.getPackageName()) && serviceInfo.name.equals(service.getName())) {
                return true;
            }
        }
        return false;
    }
}
