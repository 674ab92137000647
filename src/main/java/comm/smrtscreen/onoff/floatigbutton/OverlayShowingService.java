/*
 * Draws a draggable floating button over other apps as a set of WindowManager overlay windows. The
 * windows are the button itself, an empty top-left anchor used to turn raw touch coordinates into
 * window coordinates, a hidden close target near the bottom, and an optional 1x1 window whose
 * touches go to HomeScreenTouch. Clients bind through LocalBinder, register a ServiceCallBack with
 * setCallBack, and only then call addFloatingView or addDoubleTapView, because clicks, closing and
 * orientation changes all call into that callback. Three seconds after the button is shown or
 * dropped, a CountDownTimer shrinks and fades it; a click enlarges it again. Dropping it on the
 * close target stops the service and ends the process.
 */
package comm.smrtscreen.onoff.floatigbutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import comm.smrtscreen.onoff.HomeScreenTouch;
import comm.smrtscreen.onoff.LogUtil;
import comm.smrtscreen.onoff.R;
import comm.smrtscreen.onoff.Utils;
import comm.smrtscreen.onoff.interfaces.ServiceCallBack;
import comm.smrtscreen.onoff.notification.NotificationAccessibilityService;
import comm.smrtscreen.onoff.notification.NotificationService;

/**
 * Acts as the touch listener of the button image. onTouch returns false for presses and plain
 * taps, so the click listener still receives them; it returns true only when a drag or a close
 * consumed the gesture.
 */
public class OverlayShowingService extends Service implements View.OnTouchListener {
    private boolean firstTime = true;
    private boolean stopVibration = true;
    /**
     * Set true by addFloatingView and false by removeFloatingView, so other classes can tell
     * whether the button windows are currently added.
     */
    public boolean floatingVisible = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; mBroadcastReceiver acts only on this
     * action.
     */
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
    private WindowManager windowManager;
    private LinearLayout mainCenterIconLayout,closeView;
    private FrameLayout topLeftView;
    private ImageView imgOverLayButton,imgClose;
    /**
     * Screen position of the button container at ACTION_DOWN, captured so that ACTION_MOVE can
     * tell a real drag from a tap.
     */
    private int originalXPos;
    private int originalYPos;
    /**
     * moving and closing are both reset on ACTION_DOWN and recomputed on every accepted move,
     * where moving is always the negation of closing; ACTION_UP reads them to choose between
     * snapping to an edge and closing.
     */
    private boolean moving;
    private boolean closing;
    /**
     * Distance from the finger to the container's top-left corner at ACTION_DOWN. Adding it to
     * later raw positions keeps the grab point under the finger, e.g. container at (0, 960) and
     * finger at (30, 990) give offset (-30, -30).
     */
    private float offsetX;
    private float offsetY;
    /**
     * Screen size in pixels, taken from display metrics in onCreate and re-read from the display
     * on every configuration change; LAYOUT_FLAG is the overlay window type chosen by API level.
     */
    private int mWidth,mHeight,LAYOUT_FLAG;
    private ViewGroup.LayoutParams buttonViewParam;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Handler mHandler;
    private LinearLayout linearDoubleTap;
    /**
     * Sizes read once in onCreate. The closeWindow X and Y values are offsets from the horizontal
     * centre and from the bottom edge that define the close hit area tested in onTouch.
     */
    private int mainLayoutWidth,mainLayoutHeight,
                mainOverlayWidth,mainOverlayHeight,
                closeImgWidth,closeImgHeight,
                closeWindowsBottomMargin,
                closeWindowsWidth,closeWindowsHeight,
                closeWindowLeftX,closeWindowRightX,
                closeWindowTopY,closeWindowBottomY;
    /**
     * Alpha on the 0 to 255 scale of ImageView.setAlpha(int), used when the button shrinks; it
     * starts from the FLOATING_POPUP_OPACITY preference, default 60.
     */
    public int opacityValue;
    /**
     * The pending shrink countdown. A drag move cancels it so the button does not shrink under the
     * finger, and every drop or addFloatingView call starts a new one.
     */
    private CountDownTimer timer;
    /**
     * Null until setCallBack is called; the click listener, the close path and the configuration
     * receiver all dereference it.
     */
    private ServiceCallBack serviceCallBack;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    /**
     * Must be called after binding and before the button can be clicked, closed or rotated.
     */
    public void setCallBack(ServiceCallBack callBack) {
        serviceCallBack = callBack;
    }

    /**
     * Runs only when onTouch let the gesture through as a tap: it restores the large, opaque
     * button and tells the client.
     */
    private View.OnClickListener overlayedButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            largeMainView();
            serviceCallBack.floatingClick();
        }
    };

    /**
     * Lets in-process clients that bind get the service object itself and call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public OverlayShowingService getServerInstance() {
            return OverlayShowingService.this;
        }
    }
    /**
     * Walks every enabled accessibility service, whatever its feedback type, and matches both this
     * app's package name and the given class name. It returns false when the list is empty or
     * nothing matches.
     */
    public boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> accessibilityService) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo service : runningServices) {
            ServiceInfo serviceInfo = service.getResolveInfo().serviceInfo;
            if (serviceInfo.packageName.equals(context.getPackageName())) {
                if ((serviceInfo.name.equals(accessibilityService.getName()))) {
                    return true;
                }
            }

        }
        return false;
    }
    /**
     * Runs on every startService call. The notification fallback service is started only while the
     * accessibility service is disabled. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(isAccessibilityServiceEnabled(this, NotificationAccessibilityService.class))) {
            startService(new Intent(this, NotificationService.class));
        }
        return START_STICKY;
    }
    /**
     * Registers the configuration receiver, opens preferences and caches sizes. Nothing is drawn
     * here; windows appear only when addFloatingView or addDoubleTapView is called.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BCAST_CONFIGCHANGED);
        this.registerReceiver(mBroadcastReceiver, filter);
        preferences = getSharedPreferences("MySharePreference",Context.MODE_PRIVATE);
        editor = preferences.edit();

        mWidth = getResources().getDisplayMetrics().widthPixels;
        mHeight = getResources().getDisplayMetrics().heightPixels;

        mHandler = new Handler();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlays; older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // getDimension returns pixels, which are truncated to int, passed through Utils.pxToDp and
        // truncated again. The results are then used directly as layout sizes.
        mainLayoutWidth = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.main_layout_width), OverlayShowingService.this);
        mainLayoutHeight = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.main_layout_height), OverlayShowingService.this);
        mainOverlayWidth = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.main_overlay_img_width), OverlayShowingService.this);
        mainOverlayHeight = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.main_overlay_img_height), OverlayShowingService.this);
        closeImgWidth = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_img_width), OverlayShowingService.this);
        closeImgHeight = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_img_height), OverlayShowingService.this);
        closeWindowsWidth = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_window_width), OverlayShowingService.this);
        closeWindowsHeight = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_window_height), OverlayShowingService.this);
        closeWindowsBottomMargin = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_window_bottom_margin), OverlayShowingService.this);
        closeWindowLeftX = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_window_left_x), OverlayShowingService.this);
        closeWindowRightX = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_window_right_x), OverlayShowingService.this);
        closeWindowTopY = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_window_top_y), OverlayShowingService.this);
        closeWindowBottomY = (int) Utils.pxToDp((int) getResources().getDimension(R.dimen.close_window_bottom_y), OverlayShowingService.this);
        opacityValue = preferences.getInt("FLOATING_POPUP_OPACITY",60);
    }
    /**
     * Builds the container, sized mainLayoutWidth by mainLayoutHeight, and the button image inside
     * it, sized mainOverlayWidth by mainOverlayHeight. The window is not focusable and not touch
     * modal, so touches outside it reach the apps below.
     */
    private void mainView() {

        LinearLayout.LayoutParams viewParam = new LinearLayout.LayoutParams(mainLayoutWidth,mainLayoutHeight);
        mainCenterIconLayout = new LinearLayout(OverlayShowingService.this);
        mainCenterIconLayout.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        mainCenterIconLayout.setBackgroundColor(Color.TRANSPARENT);
        mainCenterIconLayout.setLayoutParams(viewParam);

        // addView converts these plain ViewGroup params into LinearLayout.LayoutParams, which is
        // the type smallMainView and largeMainView cast them to.
        buttonViewParam = new ViewGroup.LayoutParams(mainOverlayWidth,mainOverlayHeight);
        imgOverLayButton = new ImageView(this);
        imgOverLayButton.setLayoutParams(buttonViewParam);
        imgOverLayButton.setImageResource(R.mipmap.ic_launcher_round);
        imgOverLayButton.setOnClickListener(overlayedButtonOnClickListener);
        imgOverLayButton.setOnTouchListener(OverlayShowingService.this);
        mainCenterIconLayout.addView(imgOverLayButton);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.START;        //Initially view will be added to top-left corner
        // The button starts at the left edge, halfway down the screen, e.g. y = 960 on a
        // 1920-pixel-high screen.
        params.x = 0;
        params.y = mHeight / 2;

        //Add the view to the window
        windowManager.addView(mainCenterIconLayout, params);
    }

    /**
     * Because this window sits at (0, 0) with top-left gravity, its on-screen location is the gap
     * between raw screen coordinates and window coordinates. For example, if it reports (0, 63), a
     * drag target at raw y 500 becomes window y 437.
     */
    private void topLeftView() {
        topLeftView = new FrameLayout(OverlayShowingService.this);
        topLeftView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        // Empty anchor window in the top-left corner, used to convert screen coordinates while dragging
        WindowManager.LayoutParams param_top_left = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        param_top_left.gravity = Gravity.TOP | Gravity.LEFT;
        param_top_left.x = 0;
        param_top_left.y = 0;
        windowManager.addView(topLeftView, param_top_left);
    }

    /**
     * Builds the close target: a circular background holding a centred close icon, in a fixed-size
     * window centred at the bottom and lifted by closeWindowsBottomMargin.
     */
    private void closeView() {
        LinearLayout.LayoutParams closeviewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        closeView = new LinearLayout(OverlayShowingService.this);
        closeView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
        closeView.setOrientation(LinearLayout.HORIZONTAL);
        closeView.setBackgroundResource(R.drawable.ic_close_circular_button_of_a_cross);
        closeView.setGravity(Gravity.CENTER);
        closeView.setLayoutParams(closeviewParam);

        LinearLayout.LayoutParams imgcloseviewParam = new LinearLayout.LayoutParams(closeImgWidth,closeImgHeight);
        imgClose = new ImageView(this);
        imgClose.setImageResource(R.drawable.ic_close);
        imgClose.setLayoutParams(imgcloseviewParam);
        closeView.addView(imgClose);

        WindowManager.LayoutParams param_close = new WindowManager.LayoutParams(closeWindowsWidth, closeWindowsHeight,
                LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        param_close.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        param_close.x = 0;
        param_close.y = closeWindowsBottomMargin;

        //Add the view to the window
        windowManager.addView(closeView, param_close);
        // The window stays attached but hidden. onTouch shows it during a drag and hides it on
        // release.
        closeView.setVisibility(View.GONE);
    }

    /**
     * Adds the window only while DOUBLE_TAP_SWITCH_ENABLE is true, which is the default; otherwise
     * nothing is created.
     */
    private void doubleTapView() {
        if (preferences.getBoolean("DOUBLE_TAP_SWITCH_ENABLE", true)) {
            // FLAG_WATCH_OUTSIDE_TOUCH together with FLAG_NOT_TOUCH_MODAL makes the framework
            // report touches anywhere else as ACTION_OUTSIDE to this 1x1 window, which hands them
            // to HomeScreenTouch.
            linearDoubleTap = new LinearLayout(OverlayShowingService.this);
            // 1x1 transparent window that listens for double taps on the home screen
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(1,1, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            if (linearDoubleTap != null && windowManager != null) {
                windowManager.addView(linearDoubleTap, params);
                linearDoubleTap.setBackgroundColor(Color.TRANSPARENT);
                linearDoubleTap.setOnTouchListener(new HomeScreenTouch(OverlayShowingService.this, OverlayShowingService.this));
            }
        }
    }

    /**
     * A window token exists only while the view is attached, so this does nothing if the window
     * was never added or was already removed. A failed removal is only logged.
     */
    public void removeDoubleTapView() {
        if (windowManager != null && linearDoubleTap != null && linearDoubleTap.getWindowToken() != null) {
            try {
                windowManager.removeViewImmediate(linearDoubleTap);
            }catch (IllegalArgumentException e){
                LogUtil.e("view","view not found");
            }
        }
    }

    /**
     * Removes the button windows only while they are still attached, which is the same guard
     * removeFloatingView uses. It then removes the double-tap window and unregisters the receiver
     * that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mainCenterIconLayout != null) {
            windowManager.removeView(mainCenterIconLayout);
            windowManager.removeView(topLeftView);
            windowManager.removeView(closeView);
            mainCenterIconLayout = null;
            topLeftView = null;
        }
        removeDoubleTapView();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Resets both flags and records the offset between the finger and the container, in raw
        // screen coordinates.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getRawX();
            float y = event.getRawY();
            moving = false;
            closing = false;

            int[] location = new int[2];
            mainCenterIconLayout.getLocationOnScreen(location);

            originalXPos = location[0];
            originalYPos = location[1];

            offsetX = originalXPos - x;
            offsetY = originalYPos - y;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The same params object is changed and passed back to updateViewLayout, so the
            // window's stored position follows the finger.
            final WindowManager.LayoutParams mainCenterIconParams = (WindowManager.LayoutParams) mainCenterIconLayout.getLayoutParams();
            if(timer!=null){
                timer.cancel();
            }
            int[] topLeftLocationOnScreen = new int[2];
            topLeftView.getLocationOnScreen(topLeftLocationOnScreen);
            float x = event.getRawX();
            float y = event.getRawY();

            int dx = (int) (x + offsetX);
            int dy = (int) (y + offsetY);

            // dx and dy are ints, so until the first accepted move any position equal to the
            // starting one returns false and the gesture can still end as a click.
            if ((Math.abs(dx - originalXPos) < 1) &&
                    (Math.abs(dy - originalYPos) < 1) && !moving) {
                return false;
            }

            // Subtracting the anchor's position turns the target screen position into window
            // coordinates. For example, target (170, 470) with the anchor at (0, 63) places the
            // window at (170, 407).
            mainCenterIconParams.x = dx - topLeftLocationOnScreen[0];
            mainCenterIconParams.y = dy - topLeftLocationOnScreen[1];
            windowManager.updateViewLayout(mainCenterIconLayout, mainCenterIconParams);
            // Inside the close target (where closeView() places it) a release closes the button.
            closeView.setVisibility(View.VISIBLE);
            // Tests the finger's raw position, not the button's. For example, with mWidth 1080 and
            // both X offsets 100, x must lie in [440, 640]. y must lie in [mHeight -
            // closeWindowTopY, mHeight - closeWindowBottomY], which is empty unless TopY is at
            // least BottomY.
            closing = x >= mWidth / 2 - closeWindowLeftX && x <= mWidth / 2 + closeWindowRightX
                    && y >= mHeight - closeWindowTopY && y <= mHeight - closeWindowBottomY;
            // Entering the close zone clears moving, so a release there closes the button instead
            // of snapping it to an edge.
            moving = !closing;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            closeView.setVisibility(View.GONE);
            // A drop in the left half, where mWidth/2 is at least the finger's x, slides the
            // button from the finger's x down to 0; otherwise it slides it up to mWidth. A
            // background thread sleeps about 1 ms per pixel and posts each step to mHandler, so
            // updateViewLayout runs on the main thread; e.g. a release at x 300 posts 301 updates
            // over roughly 300 ms.
            if (moving) {
                // The slide starts from the finger's raw x, not from the button's current x, so
                // the button can jump at the first step.
                final WindowManager.LayoutParams mainCenterIconParams = (WindowManager.LayoutParams) mainCenterIconLayout.getLayoutParams();
                // Read now: the framework recycles the event once onTouch returns.
                final int releaseX = (int) event.getRawX();
                // Slide the button to the nearest screen edge, one pixel per millisecond
                if (mWidth / 2 >= releaseX) {
                    Thread thread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = releaseX; i >= 0; i--) {
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        final int _i = i;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mainCenterIconParams.x = _i;
                                                windowManager.updateViewLayout(mainCenterIconLayout, mainCenterIconParams);
                                            }
                                        });
                                    }
                                }
                            });
                    thread.start();
                } else {
                    Thread thread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = releaseX; i <= mWidth; i++) {
                                        try {
                                            Thread.sleep(1);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        final int _i = i;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mainCenterIconParams.x = _i;
                                                windowManager.updateViewLayout(mainCenterIconLayout, mainCenterIconParams);
                                            }
                                        });
                                    }
                                }
                            });
                    thread.start();
                }
                // Restarts the three-second shrink after the drop; ticks are ignored and only
                // onFinish acts.
                timer = new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }
                    @Override
                    public void onFinish() {
                        smallMainView(opacityValue);
                    }
                }.start();
                return true;
            } else if (closing) {
                serviceCallBack.updateFloatingViewSettings();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                        System.exit(0);
                    }
                }, 100);
                return true;
            }
        }
        // Reached on ACTION_DOWN, on releases that were neither a drag nor a close, and on other
        // actions; returning false leaves these to the click listener.
        return false;
    }

    /**
     * Stores the given opacity so later automatic shrinks reuse it, then resizes the image to the
     * container's size, mainLayoutWidth by mainLayoutHeight. The value is not saved to preferences
     * here.
     */
    public void smallMainView(int opacity) {
        opacityValue=opacity;
        imgOverLayButton.setImageResource(R.mipmap.ic_launcher_round);
        imgOverLayButton.setAlpha(opacity);
        LinearLayout.LayoutParams imgParam = (LinearLayout.LayoutParams) imgOverLayButton.getLayoutParams();
        imgParam.width = mainLayoutWidth;
        imgParam.height = mainLayoutHeight;
        imgOverLayButton.setLayoutParams(imgParam);
    }

    /**
     * Reverses smallMainView: alpha 255 is fully opaque and the image returns to the overlay size.
     */
    private void largeMainView() {
        imgOverLayButton.setImageResource(R.mipmap.ic_launcher_round);
        imgOverLayButton.setAlpha(255);
        LinearLayout.LayoutParams imgParam = (LinearLayout.LayoutParams) imgOverLayButton.getLayoutParams();
        imgParam.width = mainOverlayWidth;
        imgParam.height = mainOverlayHeight;
        imgOverLayButton.setLayoutParams(imgParam);
    }

    /**
     * Hides the button without removing its window, so showMainView brings it back at the same
     * position.
     */
    public void hideMainView() {
        mainCenterIconLayout.setVisibility(View.GONE);
    }

    public void showMainView() {
        mainCenterIconLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Lets clients trigger the same callback as a click, without enlarging the button.
     */
    public void callBack() {
        serviceCallBack.floatingClick();
    }

    public void addDoubleTapView(){
        doubleTapView();
    }

    /**
     * mainView must run first because onTouch reads mainCenterIconLayout, topLeftView and
     * closeView together. The timer then shrinks the newly added button after three seconds.
     */
    public void addFloatingView(){
        floatingVisible = true;
        mainView();
        topLeftView();
        closeView();
        timer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                smallMainView(opacityValue);
            }
        }.start();
    }

    /**
     * Nulling mainCenterIconLayout makes the configuration receiver return early and keeps
     * onDestroy from removing the windows a second time.
     */
    public void removeFloatingView(){
        floatingVisible = false;
        if(mainCenterIconLayout!=null){
            windowManager.removeView(mainCenterIconLayout);
            windowManager.removeView(topLeftView);
            windowManager.removeView(closeView);
            mainCenterIconLayout = null;
            topLeftView = null;
        }
    }

    /**
     * On a configuration change, re-reads the display size and snaps the button to the edge on the
     * side where it sat before the change. In landscape it also moves it to y = mHeight - 10, e.g.
     * 1070 on a 1080-pixel-high display; in portrait y is left unchanged. The client is told
     * "LANDSCAPE" or "PORTRAIT".
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            display.getOrientation();
            // With no floating view added there is nothing to move; the callback is not called
            // either.
            if (mainCenterIconLayout == null) {
                return;
            }
            final WindowManager.LayoutParams mainCenterIconParams = (WindowManager.LayoutParams) mainCenterIconLayout.getLayoutParams();
            int[] mLocationOnScreen = new int[2];
            // The side is decided from the image's screen position as it was before the new layout
            // is applied.
            imgOverLayButton.getLocationOnScreen(mLocationOnScreen);
            int originalXPos = mLocationOnScreen[0];
            int originalYPos = mLocationOnScreen[1];
            final String action = intent.getAction();
            if (action.equals(BCAST_CONFIGCHANGED)) {
                if (getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
                    serviceCallBack.updateLandscapeSettings("LANDSCAPE");
                    mWidth = display.getWidth();
                    mHeight = display.getHeight();
                    if (mWidth/2 >= originalXPos) {
                        mainCenterIconParams.x = 0;
                        mainCenterIconParams.y = mHeight-10;
                        windowManager.updateViewLayout(mainCenterIconLayout, mainCenterIconParams);
                    } else {
                        mainCenterIconParams.x = mWidth;
                        mainCenterIconParams.y = mHeight-10;
                        windowManager.updateViewLayout(mainCenterIconLayout, mainCenterIconParams);
                    }
                } else {
                    serviceCallBack.updateLandscapeSettings("PORTRAIT");
                    mWidth = display.getWidth();
                    mHeight = display.getHeight();
                    if (mWidth/2 >= originalXPos) {
                        mainCenterIconParams.x = 0;
                        windowManager.updateViewLayout(mainCenterIconLayout,mainCenterIconParams);
                    } else {
                        mainCenterIconParams.x = mWidth;
                        windowManager.updateViewLayout(mainCenterIconLayout,mainCenterIconParams);
                    }
                }
            }
        }
    };
}
