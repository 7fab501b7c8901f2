// Stand-in for the SeekBarPreference library: a preference row with a title, the current value
// and a SeekBar. Moves go through the change listener; nothing is persisted.
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int max;
    private int currentValue;
    private SeekBar seekBar;
    private TextView valueView;

    /**
     * Only a range from 0 to max is read here, with max taken from android:max or 100. No minimum
     * is supported, and the preference's default value is never read, so currentValue stays 0
     * until setCurrentValue is called; the library also supports a minimum and a default value.
     */
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        max = attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    public void setCurrentValue(int value) {
        currentValue = value;
        if (seekBar != null) {
            seekBar.setProgress(value);
        }
        if (valueView != null) {
            valueView.setText(String.valueOf(value));
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, padding / 2);

        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        layout.addView(title);

        TextView summary = new TextView(context);
        summary.setId(android.R.id.summary);
        layout.addView(summary);

        SeekBar bar = new SeekBar(context);
        bar.setId(android.R.id.progress);
        layout.addView(bar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        valueView = (TextView) view.findViewById(android.R.id.summary);
        valueView.setVisibility(View.VISIBLE);
        valueView.setText(String.valueOf(currentValue));

        seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setProgress(currentValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (callChangeListener(Integer.valueOf(progress))) {
                    setCurrentValue(progress);
                } else {
                    bar.setProgress(currentValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }
}
