/*
 * Subclasses a switch preference so that, each time its row is bound, every TextView inside it
 * shows multiple lines with no ellipsis, letting long titles and summaries wrap.
 */
package com.selvinia.batterysaver.common;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BrinkCheckBoxPreference extends SwitchPreference {
    public BrinkCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Walks the view tree depth first, recursing into each ViewGroup and changing only leaf
     * TextViews, so nested layouts are covered too.
     */
    protected void wrapTextViews(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                wrapTextViews(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setSingleLine(false);
            tv.setEllipsize(null);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        wrapTextViews(view);
    }
}
