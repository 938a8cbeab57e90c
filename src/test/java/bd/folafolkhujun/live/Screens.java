/*
 * Drives Robolectric activities by what they display. find walks the view tree depth-first from
 * the window's decor view and returns the first visible view whose text or content description
 * equals the string. click climbs from that view to a clickable ancestor, taps it and then waits
 * through StartApp, and shows asks StartApp for the screen's texts.
 */
package bd.folafolkhujun.live;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bd.folafolkhujun.live.stubs.StartApp;

/** Finds and taps what the screen shows, as a user would. */
final class Screens {
    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String text) throws InterruptedException {
        View view = find(activity, text);
        assertNotNull("not on screen: " + text, view);
        // A card's texts are not clickable themselves; the card around them is.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        StartApp.waitFor(() -> true);
    }

    static boolean shows(Activity activity, String text) {
        return StartApp.texts(activity).contains(text);
    }

    private Screens() {}
}
