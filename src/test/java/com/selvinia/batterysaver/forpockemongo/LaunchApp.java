/*
 * Walks the app the way a first-time user would, inside Robolectric, and prints each screen it
 * reaches. main runs the start test through JUnitCore, and start follows the chain of activities
 * from the launcher intent. Each turn builds a screen, prints its title and visible texts, and
 * takes that screen's next started intent as the next turn. Only the first screen may be tapped.
 * An overlay-permission request on any screen is answered by turning the shadowed
 * can-draw-overlays flag on before the result is returned.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. It opens the launcher activity, taps on as a new user does,
 * grants the overlay permission when the system screen for it is asked for, and prints each screen
 * it comes to. Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /**
     * Lets the single test run outside a test runner. Each failure's stack trace goes to stdout,
     * and the exit code is 0 only when every test passed, so the exec goal fails on a failed walk.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager returns null here when no launcher activity is declared, and then
        // the loop never runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        boolean first = true;
        // The loop ends when a screen starts nothing further, or starts an intent with no explicit
        // component, such as an implicit system action.
        while (intent != null && intent.getComponent() != null) {
            // setup() takes the activity through create, start and resume and makes it visible, so
            // the decor view holds the inflated layout before it is printed or tapped. asSubclass
            // throws if the named class is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            ShadowActivity shadow = shadowOf(activity);
            print(activity);
            // peekNextStartedActivity leaves the started intent in the queue, so the reads further
            // down still see it.
            if (first && shadow.peekNextStartedActivity() == null && !activity.isFinishing()) {
                // The first screen did not move on by itself: the user taps its first clickable view.
                View clickable = findClickable(activity.getWindow().getDecorView());
                if (clickable != null) {
                    System.out.println("  (tap)");
                    clickable.performClick();
                }
            }
            // A screen that asked for the overlay settings screen is given the grant through the
            // shadowed Settings.canDrawOverlays, set before receiveResult so onActivityResult
            // already sees it true.
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            if (forResult != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(forResult.intent.getAction())) {
                System.out.println("  (system screen: the user allows drawing over other apps)");
                ShadowSettings.setCanDrawOverlays(true);
                shadow.receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
            }
            // Only one started intent is taken per screen, so a screen that starts several leaves
            // the rest unvisited.
            intent = shadow.getNextStartedActivity();
            first = false;
        }
    }

    /**
     * Depth-first in child order, checking a parent before its children, and returning the first
     * view that is clickable and has a listener. Hidden views are not skipped. It returns null
     * when nothing in the tree qualifies.
     */
    private static View findClickable(View view) {
        if (view.isClickable() && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findClickable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Each shown TextView with non-empty text is printed under its own class name, so Buttons show
     * as Button. A hidden or empty TextView falls through to the ViewGroup check and prints
     * nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
