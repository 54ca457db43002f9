// Stand-in for the circular seek bar library (io.feeeei.circleseekbar.CircleSeekBar), which no
// registry serves: a view that draws a grey ring and, over it, the arc for the current progress.
package io.feeeei.circleseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Shows cur of max as an arc that starts at the top and runs clockwise. */
public class CircleSeekBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int maxProcess = 100;
    private int curProcess;

    public CircleSeekBar(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View, so any styling set on the seek bar in XML is ignored and the
     * fixed stroke and colours below are used.
     */
    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 8 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0xFFDDDDDD);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFF3F51B5);
    }

    /** Both setters redraw through postInvalidate, so any thread may call them. */
    public void setMaxProcess(int max) {
        maxProcess = max;
        postInvalidate();
    }

    public void setCurProcess(int cur) {
        curProcess = cur;
        postInvalidate();
    }

    /**
     * This stub has no touch handling, so dragging the ring does not change progress, unlike the
     * library's seek bar.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        canvas.drawOval(bounds, ringPaint);
        if (maxProcess > 0 && curProcess > 0) {
            float sweep = 360f * Math.min(curProcess, maxProcess) / maxProcess;
            canvas.drawArc(bounds, -90, sweep, false, arcPaint);
        }
    }
}
