/*
 * Draws a gauge made of a faint 240° track arc open at the bottom, a coloured arc over it whose
 * sweep shows a value as a share of a total, and a title, subtitle and "value/total" label. Sizes,
 * colours and texts come from XML attributes in init(). onSizeChanged centres a fixed-diameter
 * circle in the view, and onDraw paints the track, then the text, then the progress arc.
 * setSesameValues turns a value pair into a target angle, and startAnim animates mCurrentAngle
 * toward it, invalidating on each frame so onDraw shows the arc growing.
 */
package lvbu.wang.francemobile.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import lvbu.wang.francemobile.R;

/**
 * 半圆形View
 */
public class SemicircleProgressView extends View {

    private Context mContext;
    //底部圆环
    private int SemicirclelineSize;
    private int backgroundLineColor;
    //进度圆环
    private int frontLineColor;
    //标题
    private int titleColor;
    private int subtitleColor;
    private int semicircletitleSize;
    private int semicirclesubtitleSize;
    //圆环总宽度
    private int SemicircleSize;
    //进度圆环画笔
    private Paint mArcProgressPaint;
    //底部圆环画笔
    private Paint mMiddleArcPaint;
    private Paint mTextPaint;
    private Paint mTextPaint2;
    /**
     * Sweep the progress arc is drawn with, in degrees; only the animator changes it.
     */
    private float mCurrentAngle = 0;
    /**
     * Target sweep for startAnim, replaced by setSesameValues; the 290 start matters only if
     * startAnim runs first.
     */
    private float mTotalAngle = 290;
    private Bitmap bitmap;
    private Matrix matrix;
    private float[] pos;
    private float[] tan;
    private RectF mMiddleRect;
    private RectF mMiddleProgressRect;
    private int maxWidth;
    private int maxHeight;
    private int width;
    private int height;
    private int radius;
    /**
     * Label drawn at the bottom of the circle, set to "value/total" by setSesameValues and empty
     * until then.
     */
    private String sesameLevel = "";
    private String Title = "";
    private String SubTile = "";
    private Paint mBitmapPaint;

    public SemicircleProgressView(Context context) {
        this(context, null);
    }

    public SemicircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SemicircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Each attribute has a fallback: 100dp diameter, 3dp stroke, 20sp and 17sp text, a gray
        // track, and an orange arc and title.
        TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SemicircleProgressView);
        SemicircleSize = mTypedArray.getDimensionPixelSize(R.styleable.SemicircleProgressView_SemicircleSize, dp2px(100));
        SemicirclelineSize = mTypedArray.getDimensionPixelSize(R.styleable.SemicircleProgressView_SemicirclelineSize, dp2px(3));
        backgroundLineColor = mTypedArray.getColor(R.styleable.SemicircleProgressView_backgroundLineColor, getResources().getColor(android.R.color.darker_gray));
        frontLineColor = mTypedArray.getColor(R.styleable.SemicircleProgressView_frontLineColor, getResources().getColor(android.R.color.holo_orange_dark));
        titleColor = mTypedArray.getColor(R.styleable.SemicircleProgressView_titleColor, getResources().getColor(android.R.color.holo_orange_dark));
        subtitleColor = mTypedArray.getColor(R.styleable.SemicircleProgressView_subtitleColor, getResources().getColor(android.R.color.darker_gray));
        semicircletitleSize = mTypedArray.getDimensionPixelSize(R.styleable.SemicircleProgressView_semicircletitleSize, sp2px(20.0f));
        semicirclesubtitleSize = mTypedArray.getDimensionPixelSize(R.styleable.SemicircleProgressView_semicirclesubtitleSize, sp2px(17.0f));
        Title = mTypedArray.getString(R.styleable.SemicircleProgressView_Title);
        SubTile = mTypedArray.getString(R.styleable.SemicircleProgressView_SubTile);
        // All values are read before recycle, since the TypedArray may not be used afterwards.
        mTypedArray.recycle();
        // getString returns null for an unset attribute; the empty string keeps drawText from
        // receiving null.
        if (TextUtils.isEmpty(Title)) {
            Title = "";
        }
        if (TextUtils.isEmpty(SubTile)) {
            SubTile = "";
        }
        mMiddleArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMiddleArcPaint.setStrokeWidth(SemicirclelineSize);
        mMiddleArcPaint.setColor(backgroundLineColor);
        mMiddleArcPaint.setStyle(Paint.Style.STROKE);
        mMiddleArcPaint.setStrokeCap(Paint.Cap.ROUND);
        // Set after the colour, this alpha of 90 out of 255 overrides the colour's own alpha and
        // leaves the track about a third opaque.
        mMiddleArcPaint.setAlpha(90);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(titleColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint2.setColor(subtitleColor);
        mTextPaint2.setTextAlign(Paint.Align.CENTER);

        mArcProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Same stroke width and round cap as the track, so the progress arc lies exactly over it.
        mArcProgressPaint.setStrokeWidth(SemicirclelineSize);
        mArcProgressPaint.setColor(frontLineColor);
        mArcProgressPaint.setStyle(Paint.Style.STROKE);
        mArcProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        // 图片画笔
        mBitmapPaint = new Paint();
        mBitmapPaint.setStyle(Paint.Style.FILL);
        mBitmapPaint.setAntiAlias(true);

        pos = new float[2];
        tan = new float[2];
        matrix = new Matrix();
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
        invalidate();
    }

    public String getSubTile() {
        return SubTile;
    }

    public void setSubTile(String subTile) {
        this.SubTile = subTile;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is the suggested minimum, which is 0 unless a background or
        // minWidth/minHeight provides one; under wrap_content the view measures to that minimum.
        int width = getSuggestedMinimumWidth();
        int height = getSuggestedMinimumHeight();
        int widthMeasureSize = resolveMeasured(widthMeasureSpec, width);
        int heightMeasureSize = resolveMeasured(heightMeasureSpec, height);

        setMeasuredDimension(widthMeasureSize, heightMeasureSize);
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST the smaller of it and desired, and UNSPECIFIED the
     * desired size.
     */
    private int resolveMeasured(int measureSpec, int desired) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(specSize, desired);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                result = desired;
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        maxWidth = w;
        maxHeight = h;

        // The diameter comes from the SemicircleSize attribute, not the view size, and is centred
        // with integer division. For example, w=400, h=300 and a size of 200 give the rect (100,
        // 50, 300, 250).
        width = SemicircleSize;
        radius = width / 2;
        mMiddleRect = new RectF(maxWidth / 2 - radius, maxHeight / 2 - radius, maxWidth / 2 + radius,
                maxHeight / 2 + radius);

        // Same bounds as the track, so both arcs share one centre and radius.
        mMiddleProgressRect = new RectF(maxWidth / 2 - radius, maxHeight / 2 - radius,
                maxWidth / 2 + radius, maxHeight / 2 + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Track first and progress last, so the progress arc is painted over the track.
        drawMiddleArc(canvas);
        drawCenterText(canvas);
        drawRingProgress(canvas);
    }

    private static final int defaultPadding = 20;// 默认内边距

    /**
     * Canvas angles start at 3 o'clock and run clockwise. 150° is lower left, and a 240° sweep
     * ends at 390° = 30°, lower right, leaving a 120° gap at the bottom.
     */
    private static final float mStartAngle = 150; // 圆弧起始角度
    private static final float mEndAngle = 240; // 圆弧扫过角度

    private void drawRingProgress(Canvas canvas) {
        Path path = new Path();
        // The path is rebuilt on every draw from mCurrentAngle, so the arc follows the animator
        // with no other state.
        path.addArc(mMiddleProgressRect, mStartAngle, mCurrentAngle);
        PathMeasure pathMeasure = new PathMeasure(path, false);
        // 获取path的长度
        float Length = pathMeasure.getLength();
        // 获取path的点
        pathMeasure.getPosTan(Length * 1.0f, pos, tan);
        // 初始化矩阵，使其不会在有残值的情况下进行变换
        matrix.reset();
        // 绘制path
        canvas.drawPath(path, mArcProgressPaint);
    }

    /**
     * The y values are text baselines, and Align.CENTER centres each text on maxWidth / 2. The
     * title sits 10dp above centre, the subtitle 10dp below, and the value label at centre +
     * radius, the circle's lowest point inside the gap.
     */
    private void drawCenterText(Canvas canvas) {
        //绘制标题
        mTextPaint.setTextSize(semicircletitleSize);
        canvas.drawText(Title, maxWidth / 2, maxHeight / 2 - dp2px(10), mTextPaint);
        //绘制子标题
        mTextPaint2.setTextSize(semicirclesubtitleSize);
        canvas.drawText(SubTile, maxWidth / 2, maxHeight / 2 + dp2px(10), mTextPaint2);
        //绘制数值
        canvas.drawText(sesameLevel, maxWidth / 2, maxHeight / 2 + radius, mTextPaint2);
    }

    private void drawMiddleArc(Canvas canvas) {
        canvas.drawArc(mMiddleRect, mStartAngle, mEndAngle, false,
                mMiddleArcPaint);
    }

    /**
     * mMinNum counts from 0 toward mMaxNum in startAnim and keeps the last value reached, so the
     * next count starts there.
     */
    private int mMinNum = 0;
    private int mMaxNum = 40;
    private ValueAnimator mValueAnimator;
    private ValueAnimator numberAnim;

    /**
     * @param sesameBattery current value
     * @param origin        total value
     */
    public void setSesameValues(int sesameBattery, int origin) {
        // Negative values are ignored and leave the view unchanged.
        if (sesameBattery >= 0) {
            mMaxNum = sesameBattery;
            sesameLevel = sesameBattery + "/" + origin;
            // The float cast avoids integer division, which would give 0 for any value below the
            // total. For example, 30 of 40 gives 0.75 × 240 = 180°.
            mTotalAngle = ((float) sesameBattery / origin) * mEndAngle;
            startAnim();
        }
    }

    public void startAnim() {
        // Starts from the angle already shown, so a new value animates on from there over 1 s with
        // ease-in-out. A run still going is cancelled first.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            // Both animators are created together, so numberAnim is non-null whenever
            // mValueAnimator is.
            numberAnim.cancel();
        }
        mValueAnimator = ValueAnimator.ofFloat(mCurrentAngle, mTotalAngle);
        mValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mValueAnimator.setDuration(1000);
        mValueAnimator.addUpdateListener(animation -> {
            mCurrentAngle = (float) animation.getAnimatedValue();
            // postInvalidate schedules an onDraw for each frame of the sweep.
            postInvalidate();
        });
        mValueAnimator.start();

        // The count runs linearly while the arc eases in and out, both over 1000 ms.
        numberAnim = ValueAnimator.ofInt(mMinNum, mMaxNum);
        numberAnim.setDuration(1000);
        numberAnim.setInterpolator(new LinearInterpolator());
        numberAnim.addUpdateListener(animation -> {
            mMinNum = (int) animation.getAnimatedValue();
            postInvalidate();
        });
        numberAnim.start();
    }

    public int dp2px(int values) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 10dp at density 2.75 is 27.5, plus 0.5
        // gives 28.
        return (int) (values * density + 0.5f);
    }

    public int sp2px(float spValue) {
        // scaledDensity includes the user's font-size setting. For example, 20sp at 3.0 gives 60 +
        // 0.5 = 60.5, which truncates to 60.
        final float fontScale = getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
}
