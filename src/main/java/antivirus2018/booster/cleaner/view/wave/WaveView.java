/*
 * Paints a circular gauge by clipping two phase-shifted sine-wave fills to a circle, with the
 * water line set by progress. Animation is a self-posting loop: each onDraw while running posts
 * step, and step advances the phase and invalidates, which leads to the next onDraw. stepPending
 * keeps that to one posted step at a time. Any visibility other than VISIBLE stops the loop at the
 * next draw.
 */
package antivirus2018.booster.cleaner.view.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Memory ball: two sine waves fill a circle up to progress percent. The waves move only while
 * onVisibleChanged last reported VISIBLE.
 */
public class WaveView extends View {
    private final Paint abovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Path wave = new Path();
    private int progress;
    private float phase;
    private boolean running;
    /** One frame step at a time: other invalidates must not start a second chain of steps. */
    private boolean stepPending;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            stepPending = false;
            phase += 0.12f;
            invalidate();
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        abovePaint.setColor(0xFF17E269);
        blowPaint.setColor(0x3217E269);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setmAboveWaveColor(int color) {
        abovePaint.setColor(color);
        invalidate();
    }

    public void setmBlowWaveColor(int color) {
        blowPaint.setColor(color);
        invalidate();
    }

    public void onVisibleChanged(int visibility) {
        // Stopping only clears the flag: a step already posted still runs once, but the draw it
        // causes posts no further step.
        running = visibility == View.VISIBLE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2;
        clip.reset();
        clip.addCircle(w / 2, h / 2, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        // Water line in pixels from the top. For a 200x200 view at progress 25, r = 100 and level
        // = 100 + 100 - 50 = 150.
        float level = h / 2 + r - 2 * r * progress / 100f;
        // An empty or full ball gets a flat surface exactly at the circle's bottom or top, so no
        // crest shows past the edge.
        float amp = progress == 0 || progress == 100 ? 0 : r / 12;
        // The back wave is drawn first, a quarter period out of phase, so the front wave paints
        // over it.
        drawWave(canvas, blowPaint, level, amp, phase + (float) Math.PI / 2);
        drawWave(canvas, abovePaint, level, amp, phase);
        canvas.restore();
        if (running && !stepPending) {
            stepPending = true;
            postDelayed(step, 30);
        }
    }

    private void drawWave(Canvas canvas, Paint paint, float level, float amp, float shift) {
        float w = getWidth(), h = getHeight();
        wave.reset();
        wave.moveTo(0, h);
        // Samples every 4 px, one full sine period across the width. The path starts and ends at
        // the bottom corners, so the area under the curve is filled.
        for (float x = 0; x <= w; x += 4) {
            wave.lineTo(x, level + amp * (float) Math.sin(2 * Math.PI * x / w + shift));
        }
        wave.lineTo(w, h);
        wave.close();
        canvas.drawPath(wave, paint);
    }
}
