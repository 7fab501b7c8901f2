package com.selvinia.batterysaver.floatingview;

/**
 * Told by FloatingViewManager when its floating view is dropped on the trash or moved.
 */
public interface FloatingViewListener {
    /**
     * Called after the view and any trash are already out of the window.
     */
    void onFloatingViewRemoved();

    /**
     * x and y are the dropped view's window position in pixels.
     */
    void savePosition(boolean savePos, int x, int y);
}
