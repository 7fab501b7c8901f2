package com.selvinia.batterysaver.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows a view in its own overlay window that the finger can drag. While it is dragged a trash
 * icon shows near the bottom of the screen; dropped there, the view is removed. A touch that does
 * not move is a click on the view.
 */
public class FloatingViewManager implements View.OnTouchListener {
    private final Context context;
    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    /**
     * A finger that stays within this many pixels of its down point is still a click, not a drag.
     */
    private final int touchSlop;
    private int fixedTrashIconId;
    private int actionTrashIconId;
    private int displayMode;
    private Options options;
    private View floatingView;
    private WindowManager.LayoutParams floatingParams;
    private ImageView trashView;
    /**
     * Screen position of the finger at ACTION_DOWN. Each move is measured from here, not from the
     * last move, so rounding never adds up.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Window position of the view at ACTION_DOWN, to which the finger's offset is added.
     */
    private int downX;
    private int downY;
    private boolean moved;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.context = context;
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFixedTrashIconImage(int resId) {
        fixedTrashIconId = resId;
    }

    public void setActionTrashIconImage(int resId) {
        actionTrashIconId = resId;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Options must be set here before the first drag, as showTrash and isOverTrash read
     * overMargin. The view's own touch listener is replaced by this manager.
     */
    public void addViewToWindow(View view, Options options) {
        this.options = options;
        floatingParams = createParams();
        floatingParams.x = options.floatingViewX;
        floatingParams.y = options.floatingViewY;
        view.setOnTouchListener(this);
        windowManager.addView(view, floatingParams);
        floatingView = view;
    }

    /**
     * With nothing shown, or called a second time, this does nothing.
     */
    public void removeAllViewToWindow() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
        hideTrash();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = floatingParams.x;
                downY = floatingParams.y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are screen-relative, so moving the window under the finger does
                // not shift them. Down at raw x 100 over a window at x 50, now at raw 130: the
                // window goes to x 80.
                int dx = (int) (event.getRawX() - downRawX);
                int dy = (int) (event.getRawY() - downRawY);
                // Until the slop is crossed once, the gesture stays a click. After that, even
                // small offsets move the view.
                if (!moved && Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                    break;
                }
                if (!moved) {
                    moved = true;
                    // The trash appears only on the first real move of a drag. From here on
                    // trashView is set for the icon swap below.
                    showTrash();
                }
                floatingParams.x = downX + dx;
                floatingParams.y = downY + dy;
                windowManager.updateViewLayout(view, floatingParams);
                // The icon switches to the action image while the finger is over the trash.
                trashView.setImageResource(isOverTrash(event) ? actionTrashIconId : fixedTrashIconId);
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // onTouch consumes every event, so a click listener on the view runs only
                    // through this call.
                    view.performClick();
                } else if (isOverTrash(event)) {
                    // The view and trash go before the listener is told, so it sees them already
                    // removed.
                    removeAllViewToWindow();
                    listener.onFloatingViewRemoved();
                } else {
                    hideTrash();
                    listener.savePosition(false, floatingParams.x, floatingParams.y);
                }
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    private WindowManager.LayoutParams createParams() {
        // TYPE_SYSTEM_ALERT needs the overlay permission. FLAG_NOT_FOCUSABLE leaves keys to the
        // app behind. FLAG_LAYOUT_IN_SCREEN places x and y in whole-screen terms, matching the raw
        // touch coordinates.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // x and y become offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    private int trashSize() {
        // 64 dp in pixels: at density 3.0 this is 192.
        return (int) (64 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The trash stands centred above the bottom of the screen, options.overMargin up.
     */
    private void showTrash() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = createParams();
        // The trash never takes touches; a drop on it is found by coordinates in isOverTrash.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.width = trashSize();
        params.height = trashSize();
        // Centred: a 1080 px wide screen with a 192 px trash gives x 444.
        params.x = (metrics.widthPixels - trashSize()) / 2;
        params.y = metrics.heightPixels - trashSize() - options.overMargin;
        trashView = new ImageView(context);
        trashView.setImageResource(fixedTrashIconId);
        windowManager.addView(trashView, params);
    }

    private void hideTrash() {
        if (trashView != null) {
            windowManager.removeView(trashView);
            trashView = null;
        }
    }

    /**
     * The finger counts as over the trash within one trash size of its centre on each axis, a box
     * twice the icon's size. The centre matches showTrash: y plus half the size.
     */
    private boolean isOverTrash(MotionEvent event) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float centerX = metrics.widthPixels / 2f;
        float centerY = metrics.heightPixels - options.overMargin - trashSize() / 2f;
        return Math.abs(event.getRawX() - centerX) < trashSize() && Math.abs(event.getRawY() - centerY) < trashSize();
    }

    /**
     * Where and how the floating view shows. shape 1.0 is a round view, overMargin keeps it inside
     * the screen, and moveDirection says where it goes after a drop.
     */
    public static class Options {
        public float shape;
        public int overMargin;
        public int floatingViewX;
        public int floatingViewY;
        public int moveDirection;
    }
}
