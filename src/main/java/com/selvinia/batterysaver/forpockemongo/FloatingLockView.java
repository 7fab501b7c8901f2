/*
 * Shows a draggable floating lock button in an overlay window and forwards its taps and its
 * removal to a FloatingLockListener. show builds the button from stored preferences (icon type,
 * opacity, size, position) and hands it to a FloatingViewManager, which calls back into
 * savePosition and onFloatingViewRemoved. The isShowing flag is shared state: show and hide only
 * act when it holds the opposite value. The apply methods only touch lockButton while it is true,
 * so they can be called after a preference change to update the live button without recreating it.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvinia.batterysaver.common.ParseUtil;
import com.selvinia.batterysaver.common.SharedPrefs;
import com.selvinia.batterysaver.floatingview.FloatingViewListener;
import com.selvinia.batterysaver.floatingview.FloatingViewManager;

public class FloatingLockView implements View.OnClickListener, FloatingViewListener{

    FloatingViewManager floatingViewManager;
    FloatingLockListener listener;
    /**
     * Set by show after the view is added and cleared by hide; it guards every access to
     * lockButton and floatingViewManager.
     */
    boolean isShowing;
    ImageView lockButton;
    private Context context;

    public FloatingLockView(Context context, FloatingLockListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onFloatingViewRemoved() {
        listener.onFloatingViewFinished();
    }

    @Override
    public void savePosition(boolean savePos, int xPos, int yPos) {
        if (!savePos) {
            SharedPrefs.setFloatingLockStoredPositionX(context, xPos);
            SharedPrefs.setFloatingLockStoredPositionY(context, yPos);
        }
    }

    public void applyLayoutSize() {
        if (isShowing) {
            ViewGroup.LayoutParams params = lockButton.getLayoutParams();
            int size = SharedPrefs.getFloatingLockSize(context);
            params.height = ParseUtil.convertDPtoPX(size, context);
            params.width = ParseUtil.convertDPtoPX(size, context);
            lockButton.setLayoutParams(params);
        }
    }

    public void applyOpacity() {
        if (isShowing) {
            int opacityPercent = SharedPrefs.getFloatingLockIconOpacity(context);
            // The stored value is a percentage, e.g. 75 becomes an alpha of 0.75.
            float opacity = opacityPercent / 100.0F;
            lockButton.setAlpha(opacity);
        }
    }

    public void applyIconType() {
        if (isShowing) {
            int lockIconType = SharedPrefs.getFloatingLockIconType(context);
            // Only types 1 and 2 swap the drawable; any other stored value leaves the current
            // image as it is.
            if (lockIconType == 1) {
                lockButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.lock_button));
            } else if (lockIconType == 2) {
                lockButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_app_locked));
            }
        }
    }

    public void show() {
        if (!isShowing) {
            View view = View.inflate(context, R.layout.floating_lock, null);
            // The listener sits on the whole inflated view, so taps anywhere on it, not only on
            // the image, reach onClick.
            view.setOnClickListener(this);
            lockButton = (ImageView) view.findViewById(R.id.floating_lock_button);

            int lockIconType = SharedPrefs.getFloatingLockIconType(context);
            if (lockIconType == 1) {
                lockButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.lock_button));
            } else if (lockIconType == 2) {
                lockButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_app_locked));
            }

            int opacityPercent = SharedPrefs.getFloatingLockIconOpacity(context);
            float opacity = opacityPercent / 100.0F;
            lockButton.setAlpha(opacity);

            int size = SharedPrefs.getFloatingLockSize(context);
            // The view is inflated with a null parent, so these are the params from the layout
            // XML; they are changed in place, and requestLayout applies them.
            lockButton.getLayoutParams().height = ParseUtil.convertDPtoPX(size, context);
            lockButton.getLayoutParams().width = ParseUtil.convertDPtoPX(size, context);
            lockButton.requestLayout();

            floatingViewManager = new FloatingViewManager(context, this);
            floatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
            floatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);
            floatingViewManager.setDisplayMode(1);

            final FloatingViewManager.Options options = new FloatingViewManager.Options();
            options.shape = 1.0F;
            // 16 dp of over-margin converted to pixels, e.g. 32 px at a density of 2.0.
            options.overMargin = (int) (16 * context.getResources().getDisplayMetrics().density);
            int initialX = SharedPrefs.getFloatingLockStoredPositionX(context);
            int initialY = SharedPrefs.getFloatingLockStoredPositionY(context);
            // A stored coordinate of zero or less is treated as unset and replaced by a default of
            // 25 dp across and 450 dp down, so a button saved at exactly x = 0 reopens at the
            // default.
            initialX = initialX > 0 ? initialX : ParseUtil.convertDPtoPX(25, context);
            initialY = initialY > 0 ? initialY : ParseUtil.convertDPtoPX(450, context);
            options.floatingViewX = initialX;
            options.floatingViewY = initialY;
            options.moveDirection = 3;

            floatingViewManager.addViewToWindow(view, options);
            isShowing = true;
        }
    }

    public void hide() {
        if (isShowing) {
            floatingViewManager.removeAllViewToWindow();
            // Clearing the flag lets a later show inflate a fresh view and create a new manager.
            isShowing = false;
        }
    }

    @Override
    public void onClick(View view) {
        listener.onFloatingViewClicked();
    }

    public interface FloatingLockListener {
        void onFloatingViewClicked();
        void onFloatingViewFinished();
    }
}
