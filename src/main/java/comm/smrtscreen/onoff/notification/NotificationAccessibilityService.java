/*
 * Tracks typing through accessibility events: the first text change clears the static keyboardShow
 * flag, and the flag turns true again timeOut ms after the last change. onServiceConnected sets
 * the event filter once, guarded by isInit, and onInterrupt clears that guard so the next
 * connection sets the filter again.
 */
package comm.smrtscreen.onoff.notification;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

public class NotificationAccessibilityService extends AccessibilityService {

    private boolean isInit = false;
    /**
     * Public and static so it can be read without the service instance.
     */
    public static boolean keyboardShow = true;
    Handler handler = new Handler();
    int timeOut = 1000;

    Runnable resetKeyboardShow = new Runnable() {
        @Override
        public void run() {
            keyboardShow = true;
        }
    };


    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            if(keyboardShow){
                keyboardShow = false;
            }
            else{
                // Cancelling the pending reset before posting it again makes this a debounce:
                // changes 300 ms apart keep the flag false until 1000 ms after the final one.
                handler.removeCallbacks(resetKeyboardShow);
            }
            handler.postDelayed(resetKeyboardShow,timeOut);

        }
    }



    @Override
    public void onInterrupt() {
        isInit = false;
    }

    @Override
    protected void onServiceConnected() {
        if (isInit) {
            return;
        }
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED
                | AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                | AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED
                ;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;

        // Events of one type are delivered at most once per 50 ms.
        info.notificationTimeout = 50;


        this.setServiceInfo(info);

        isInit = true;


    }

}
