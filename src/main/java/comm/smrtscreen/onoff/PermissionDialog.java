/*
 * Shows a paged dialog that cannot be cancelled and walks the user through four grants: device
 * admin, usage access, drawing over other apps and an accessibility service. Each PermissionModel
 * becomes one page whose button reads the live grant state and, if that grant is missing, opens
 * the matching system screen. The host Activity must forward its onResume and onActivityResult
 * calls here. These rebuild every page, then either jump to the first missing grant or fire the
 * OnPermissionGranted callback once all four hold. The context must be an Activity, because the
 * request methods cast it to start settings screens for a result.
 */
package comm.smrtscreen.onoff;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import comm.smrtscreen.onoff.adminpermission.PolicyManager;
import comm.smrtscreen.onoff.notification.NotificationAccessibilityService;

import java.util.ArrayList;

public class PermissionDialog {

    Context context;
    PolicyManager policyManager;
    Dialog dialog;
    ArrayList<PermissionModel> models;
    ViewPager viewPager;
    DotsIndicator dotsIndicator;
    OnPermissionGranted onPermissionGranted;
    MyPagerAdapter adapter;

    /**
     * Builds the dialog at once but does not show it, so show() must be called afterwards; the
     * order of models sets the page order.
     */
    public PermissionDialog(Context context, ArrayList<PermissionModel> models, OnPermissionGranted onPermissionGranted) {
        this.context = context;
        this.models = models;
        this.onPermissionGranted = onPermissionGranted;
        policyManager = new PolicyManager(context);
        initDialog();
    }

    private void initDialog() {
        dialog = new Dialog(context, R.style.AlertDialogCustom_Apna);
        dialog.setContentView(R.layout.dialog_permission);

        // Neither back nor a touch outside closes the dialog, so it closes only through dismiss().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The transparent window background lets the layout's own shape show, while the 0.7 dim
        // darkens the screen behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().dimAmount = 0.7f;
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        viewPager =dialog.findViewById(R.id.view_pager);
        dotsIndicator = dialog.findViewById(R.id.dots_indicator);

        adapter = new MyPagerAdapter();
        viewPager.setAdapter(adapter);
        // The indicator takes its dot count from the pager's adapter, so it is attached only after
        // setAdapter.
        dotsIndicator.setViewPager(viewPager);
    }

    /**
     * Each branch only opens a system screen; the grant is checked later, when onActivityResult or
     * onResume calls updateView.
     */
    private void requestPermission(Permission permission) {
        switch (permission) {
            case DEVICE_ADMIN:
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, policyManager.getAdminComponent());
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getResources().getString(R.string.admin_permission_activated_explanation));
                ((Activity)context).startActivityForResult(intent, 100);
                break;
            case DRAW_OVERLAY:
                Intent intent2 =new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getApplicationContext().getPackageName()));
                ((Activity)context).startActivityForResult(intent2, 103);
                break;
            case APP_USAGE:
                Intent i =new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                ((Activity)context).startActivityForResult(i, 104);
                break;
            case ACCESSIBILITY:
                String serviceClassName = NotificationAccessibilityService.class.getName();
                accessibilityRedirect(context, serviceClassName);
                break;
        }
    }

    /**
     * Prefers a vendor-specific installed-services screen when one resolves, otherwise the
     * standard accessibility settings, and shows only a toast if neither resolves. Although the
     * method is static, the context must be an Activity because of the final cast.
     */
    public static void accessibilityRedirect(Context context, String serviceClassName) {
        // Try Samsung's installed-services screen first
        Intent intent = new Intent("com.samsung.accessibility.installed_service");
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // Default to Android ACCESSIBILITY_SETTINGS
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                Toast.makeText(context, "Missing Accessibility Service", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Builds "<package>/<fully qualified service class>" and passes it under the settings
        // fragment argument keys, both as a direct extra and inside a Bundle.
        String servicePath = context.getPackageName() + "/" + serviceClassName;
        Bundle showFragmentArgs = new Bundle();
        showFragmentArgs.putString(":settings:fragment_args_key", servicePath);

        intent.putExtra(":settings:fragment_args_key", servicePath);
        intent.putExtra(":settings:show_fragment_args", showFragmentArgs);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((Activity)context).startActivityForResult(intent, 106);
    }

    public void onActivityResult() {
        updateView();
    }

    public void onResume() {
        updateView();
    }

    /**
     * The adapter refresh rebuilds every page with current grant labels. While all four grants
     * hold, the callback fires again on every later call, not just the first.
     */
    public void updateView() {
        if (null!=adapter)
        adapter.notifyDataSetChanged();
        if (isAllGranted(context)) {
            onPermissionGranted.onPermissionGranted();
        } else {
            viewPager.setCurrentItem(getNotGranted());
        }
    }

    public interface OnPermissionGranted {
        void onPermissionGranted();
    }

    /**
     * Returns the page index of the first missing grant in the fixed order admin 0, usage 1,
     * overlay 2, accessibility 3, and 0 when none is missing. The index points at the right page
     * only when models lists the permissions in that same order.
     */
    public int getNotGranted() {
        boolean deviceAdmin = policyManager.isAdminActive();
        boolean appUsage = hasUsageStatsPermission(context);
        boolean drawOverlay = true;
        // Before Android M, drawing over other apps needs no runtime grant, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawOverlay = Settings.canDrawOverlays(context);
        }
        boolean accessibility = Utils.isAccessibilityServiceEnabled(context, NotificationAccessibilityService.class);
        if (!deviceAdmin) {
            return 0;
        } else if (!appUsage) {
            return 1;
        } else if (!drawOverlay) {
            return 2;
        } else if (!accessibility) {
            return 3;
        }
        return 0;
    }

    /**
     * Runs the same checks as getNotGranted and isAllGranted for a single permission, and is used
     * to label each page's button.
     */
    private boolean isPermissionGranted(Permission permission) {
        switch (permission) {
            case DEVICE_ADMIN:
                return policyManager.isAdminActive();
            case APP_USAGE:
                return hasUsageStatsPermission(context);
            case DRAW_OVERLAY:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return Settings.canDrawOverlays(context);
                }
                return true;
            case ACCESSIBILITY:
                return Utils.isAccessibilityServiceEnabled(context, NotificationAccessibilityService.class);
        }
        return true;
    }

    /**
     * Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and any other mode read as
     * not granted.
     */
    private static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Builds one page per model from single_page, with a title, a message and a button whose label
     * and selected state follow the live grant check.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.single_page, container, false);
            TextView titleView = view.findViewById(R.id.title);
            TextView messageView = view.findViewById(R.id.message);
            TextView doneView = view.findViewById(R.id.done);

            titleView.setText(models.get(position).title);
            messageView.setText(models.get(position).message);
            boolean isGranted = isPermissionGranted(models.get(position).permission);
            doneView.setText(isGranted ? "Permission Granted" : "Grant Permission");
            doneView.setSelected(isGranted);
            // A granted page gets no click listener, so tapping its button does nothing; position
            // is captured so that a click requests that page's own permission.
            if (!isGranted) {
                doneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermission(models.get(position).permission);
                    }
                });
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
            ((ViewGroup) container).removeView((View) object);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, which is how
         * the button labels catch up after the user returns from settings.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public int getCount() {
            return models.size();
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Static, so callers can check all four grants without building a dialog; it makes its own
     * PolicyManager and applies the same overlay rule for versions before M as getNotGranted.
     */
    public static boolean isAllGranted(Context context) {
        PolicyManager policyManager = new PolicyManager(context);
        boolean deviceAdmin = policyManager.isAdminActive();
        boolean appUsage = hasUsageStatsPermission(context);
        boolean drawOverlay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawOverlay = Settings.canDrawOverlays(context);
        }
        boolean accessibility = Utils.isAccessibilityServiceEnabled(context, NotificationAccessibilityService.class);
        return deviceAdmin && appUsage && drawOverlay && accessibility;
    }
}
