/*
 * Helpers that act on the activity as a user would. Those that change something (tab, click,
 * select) idle the host afterwards so the app's posted work runs before the test checks the
 * result. The rest only read views.
 */
package com.norlara.bluedvconnect;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationBarView;

import standin.Host;

/** What a user does on the screen: tabs, texts, spinners, buttons. */
class Screen {
    static void tab(Activity activity, int item) {
        ((NavigationBarView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        Host.idle(200);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.idle(100);
    }

    /**
     * Matches items by toString over the adapter's entries and selects the first match; with none
     * it fails at once with an AssertionError rather than leaving the old selection.
     */
    static void select(Activity activity, int spinner, String item) {
        Spinner view = activity.findViewById(spinner);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i).toString().equals(item)) {
                view.setSelection(i);
                Host.idle(100);
                return;
            }
        }
        throw new AssertionError(item + " is not in the spinner");
    }

    /** Whether a view of the window, a snackbar's among them, shows the text. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Walks the view tree depth first and returns true on the first TextView whose whole text
     * equals the given one; a partial match does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean enabled(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view.isEnabled();
    }
}
