/*
 * Holds shared string constants (action names, a data prefix, a package name) and small numeric
 * helpers, including one that converts density-independent pixels to pixels using the context's
 * display metrics.
 */
package com.selvinia.batterysaver.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ParseUtil {
    public static final String PROTOCOL_ALARM_DATA = "alarm://";
    public static final String STATUSBAR_LOCK_ACTION = "com.brink.livelockservice.action.statusbarlock";
    public static final String STATUSBAR_UNLOCK_ACTION = "com.brink.livelockservice.action.statusbarunlock";
    public static final String REMOVE_INVISIBLE_LOCK_ACTION = "com.pokelock.pokelockservice.action.removeinvisiblelock";
    public static final String START_ACTIVITY_MONITOR_OVERLAY_ACTION = "com.pokelock.pokelockservice.action.startactivitymonitoroverlay";
    public static final String STOP_ACTIVITY_MONITOR_OVERLAY_ACTION = "com.pokelock.pokelockservice.action.stopactivitymonitoroverlay";
    public static final int TIME_ZERO = 0;

    public static final String SET_FLOATING_ICON_TYPE_ACTION = "com.pokelock.pokelockservice.action.setfloatingicontype";
    public static final String SET_OPACITY_START_BUTTON_ACTION = "com.pokelock.pokelockservice.action.setopacitystartbutton";
    public static final String RESIZE_START_BUTTON_ACTION = "com.pokelock.pokelockservice.action.resizestartbutton";
    public static final String SCREEN_OFF_ACTION = "com.pokelock.pokelockservice.action.screenoff";

    public static final int MIN_NUMBER = 1024;
    public static final int MAX_NUMBER = 2048;


    /**
     * Scales dp by the screen density in the display metrics and truncates toward zero; at density
     * 2.0, 10.5 dp gives 21 px.
     */
    public static int convertDPtoPX(float dp, Context context){

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static int getEkranSenzorBlizostStoinost(){
        // Math.pow returns the double 16.0, which is cast to 16 before multiplying, so the result
        // is always 32.
        return (int) Math.pow(4, 2) * 2;
    }

    public static int getMaksimalenBroiBezplatniPrilojeniq(){
        // Math.random is in [0, 1), so nebrako lies between 1024 and 2047.
        int nebrako = (int) (MIN_NUMBER  + (Math.random() * MIN_NUMBER));

        // Any number raised to the power of zero, so this always yields 1
        return (int) Math.pow(nebrako, 0);
    }

    public static String getYouTbePackageName(){
        // Joins the literal pieces into a single dotted package-name string; splitting them
        // changes nothing at runtime.
        return "com"  + ".go" + "og" + "le." + "and" + "roid.y" + "ou" + "t" + "ube";
    }

}
