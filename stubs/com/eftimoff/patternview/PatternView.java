// Stand-in for the PatternView library: a 3x3 grid of dots the user joins with a finger.
// The pattern string is the chosen dot indexes (0..8, row by row) as concatenated digits.
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {
    private final List<Integer> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chosenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;

    public PatternView(Context context) {
        this(context, null);
    }

    /**
     * Custom XML attributes are not read here; the colours and the 3x3 grid are fixed, while the
     * library takes its styling from view attributes.
     */
    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        chosenPaint.setColor(Color.CYAN);
        chosenPaint.setStrokeWidth(8f);
    }

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int dot : pattern) {
            sb.append(dot);
        }
        return sb.toString();
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                addDotAt(event.getX(), event.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                addDotAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void addDotAt(float x, float y) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0 || x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        int column = (int) (x * 3 / w);
        int row = (int) (y * 3 / h);
        int dot = row * 3 + column;
        if (!pattern.contains(dot)) {
            pattern.add(dot);
            invalidate();
        }
    }

    private float centerX(int dot) {
        return getWidth() * (dot % 3 * 2 + 1) / 6f;
    }

    private float centerY(int dot) {
        return getHeight() * (dot / 3 * 2 + 1) / 6f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 24f;
        for (int i = 1; i < pattern.size(); i++) {
            int from = pattern.get(i - 1);
            int to = pattern.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), chosenPaint);
        }
        for (int dot = 0; dot < 9; dot++) {
            Paint paint = pattern.contains(dot) ? chosenPaint : dotPaint;
            canvas.drawCircle(centerX(dot), centerY(dot), radius, paint);
        }
    }
}
