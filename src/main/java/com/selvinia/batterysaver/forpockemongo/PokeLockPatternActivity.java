/*
 * Lets the user set an unlock pattern by drawing it twice, with step tracking the phase. At step 0
 * the drawn pattern is remembered and the view cleared for confirmation; at step 1 the new drawing
 * is compared with it. A match saves the pattern through SharedPrefs, returns RESULT_OK and
 * closes. A mismatch goes back to step 0 with red text, so both drawings must be repeated.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.selvinia.batterysaver.common.SharedPrefs;

public class PokeLockPatternActivity extends AppCompatActivity {
    private PatternView patternView;
    /**
     * Starts at 0 by field default; only onPatternDetected changes it.
     */
    private int step;
    private String firstPattern;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.content_poke_lock_pattern);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The show_welcome extra shows the welcome view on entry; it is hidden again once a
            // first pattern is drawn.
            if (extras.getBoolean("show_welcome")) {
                findViewById(R.id.welcome_to_pokelock).setVisibility(View.VISIBLE);
            }
        }

        patternView = (PatternView) findViewById(R.id.patternView);

        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                String pattern = patternView.getPatternString();
                if (step == 0) {
                    step++;
                    firstPattern = pattern;
                    patternView.clearPattern();

                    TextView textTv = (TextView) findViewById(R.id.top_text_view);
                    textTv.setTextColor(ContextCompat.getColor(context, R.color.theme_primary_dark));
                    findViewById(R.id.welcome_to_pokelock).setVisibility(View.INVISIBLE);
                    textTv.setText(R.string.confirm_your_pattern);
                    Toast.makeText(context, getText(R.string.confirm_your_pattern), Toast.LENGTH_SHORT).show();
                } else {
                    // Example: drawing pattern A then A saves A, while drawing A then B resets
                    // step to 0, so the next drawing becomes the new first pattern.
                    if (pattern.equals(firstPattern)) {
                        SharedPrefs.setLockPatternString(context, pattern);

                        Toast.makeText(context, getText(R.string.patter_successfully_saved), Toast.LENGTH_LONG).show();
                        // Callers that launch this screen for a result see RESULT_OK only after a
                        // confirmed save.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        step = 0;
                        patternView.clearPattern();

                        TextView textTv = (TextView) findViewById(R.id.top_text_view);
                        textTv.setTextColor(Color.RED);
                        textTv.setText(R.string.redraw_your_pattern);
                        firstPattern = "";
                        Toast.makeText(context, getText(R.string.redraw_your_pattern), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
