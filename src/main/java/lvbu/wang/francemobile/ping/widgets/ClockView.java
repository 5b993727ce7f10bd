/*
 * Draws a square gauge centred in the view: a grey 270° track, an amber progress arc over it, and
 * the number in the middle. setCompleteDegree stores the value and calls invalidate, which leads
 * to onDraw recomputing all geometry from the current view size.
 */
package lvbu.wang.francemobile.ping.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 仪表盘：270° 的底弧，按数值（满刻度 100，超出按满刻度画）画进度弧，中间显示数值
 */
public class ClockView extends View {

    /**
     * Angles are in degrees clockwise from 3 o'clock, so the arc starts at lower left and sweeps
     * over the top to lower right, leaving a gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final int MAX_DEGREE = 100;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int completeDegree;

    public ClockView(Context context) {
        this(context, null);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCompleteDegree(int completeDegree) {
        this.completeDegree = completeDegree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a twelfth of the smaller side, and the rect is inset by one stroke so the
        // thick arc stays inside the view; e.g. a 240x300 view gives size 240, stroke 20 and a
        // rect from (20,50) to (220,250).
        float stroke = size / 12;
        arcPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2 + stroke;
        float top = (getHeight() - size) / 2 + stroke;
        rect.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);

        arcPaint.setColor(Color.DKGRAY);
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        arcPaint.setColor(Color.parseColor("#de9d00"));
        // The clamp to 0..100 applies to the arc only: 40 sweeps 270*40/100 = 108°, while 150
        // draws the full 270° but the text still prints 150.
        float degree = Math.max(0, Math.min(completeDegree, MAX_DEGREE));
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE * degree / MAX_DEGREE, false, arcPaint);

        textPaint.setTextSize(size / 4);
        // Moving the baseline down by half of ascent plus descent centres the glyphs vertically on
        // the view centre.
        canvas.drawText(String.valueOf(completeDegree), getWidth() / 2f,
                getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
