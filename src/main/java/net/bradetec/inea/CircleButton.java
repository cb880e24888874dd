/*
 * Draws a round button as three concentric circles plus centred text. The circles are an outline,
 * an inner ring that widens outward when pressed, and a pulse ring that repeatedly expands from
 * the outline and fades. onAttachedToWindow sizes the paints from the layout height and starts the
 * pulse, onSizeChanged places the circles, and setPressed animates the ring through the
 * animationProgress property. Only setColor gives the ring its colour. The press animator is
 * created on the first attach, so setPressed relies on the view having been attached.
 */
package net.bradetec.inea;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class CircleButton extends View {

    /**
     * Extra radius added to the ring, animated between 0 and strokeWidth.
     */
    private float animationProgress;
    private int centerX;
    private int centerY;
    /**
     * At attach only the text paint takes this colour. The outline and pulse paints get it on
     * press, and the ring paint only through setColor.
     */
    private int color = Color.parseColor("#9B9A9A");
    private Paint outlinePaint = new Paint();
    private ObjectAnimator animator;
    private ValueAnimator pulseAnimator;
    private int radius;
    private int ringRadius;
    private int strokeWidth;
    private int textSize = 20;
    private Paint ringPaint = new Paint();
    private Paint pulsePaint = new Paint();
    private Paint textPaint = new Paint();
    private String text = "";
    /**
     * How far, in pixels, the pulse circle lies outside the outline circle.
     */
    private int pulseOffset;

    public CircleButton(Context context) {
        super(context);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void animateRelease() {

        // Shrinks from the current progress, so a release during a press does not jump to full
        // width first.
        animator.setFloatValues(animationProgress, 0f);
        animator.start();
    }

    private void animatePress() {
        // Grows from wherever the ring is now to strokeWidth over 500 ms, so with a height of 400
        // the ring's radius widens by up to 20 px.
        animator.setFloatValues(animationProgress, strokeWidth);
        animator.start();
    }

    private void initPaints() {
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);

        pulsePaint.setAntiAlias(true);
        pulsePaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setStrokeWidth(4f);

        // Sizes come from the layout height in pixels, so layout params must be set before the
        // view is attached. For a height of 400, strokeWidth is 20 and textSize is 57. A height
        // under 20 px, or match_parent or wrap_content, still gives a 1 px stroke, which the
        // pulse divides by.
        strokeWidth = Math.max(1, this.getLayoutParams().height / 20);

        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        animator =
                ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);
        animator.setDuration(500);

        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textSize = this.getLayoutParams().height / 7;
        textPaint.setTextSize(textSize);
        textPaint.setFlags(textPaint.getFlags() | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        Typeface tf =
                Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
        if (tf != null) {
            textPaint.setTypeface(tf);
        }
    }

    public void startPulse() {

        // Runs from 0 to three stroke widths every 2 s, but the pulse is only visible for the
        // first third, which leaves a pause between pulses.
        final ValueAnimator pulseAnimator = ValueAnimator.ofFloat(0, strokeWidth * 3);
        // Stored in the field so onDetachedFromWindow can cancel it; the listener cancels the
        // final local copy.
        this.pulseAnimator = pulseAnimator;
        pulseAnimator.setDuration(2000);
        pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Hiding or pressing the view cancels the pulse. It stays off until startPulse
                // runs again, which this class does on the next attach.
                if (CircleButton.this.getVisibility() == View.VISIBLE && !isPressed()) {
                    pulseOffset = ((Float) animation.getAnimatedValue()).intValue();
                    if (pulseOffset <= strokeWidth) {
                        // Fades linearly using integer math: with strokeWidth 20 and an offset of
                        // 10 the alpha is 255 - 127 = 128.
                        pulsePaint.setAlpha(255 - (255 * pulseOffset / strokeWidth));
                    } else {
                        pulsePaint.setAlpha(0);
                    }
                    invalidate();
                } else {
                    pulseOffset = 0;
                    pulsePaint.setAlpha(0);
                    pulseAnimator.cancel();
                }
            }
        });

        pulseAnimator.start();

        invalidate();
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        initPaints();
        invalidate();
        startPulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pulse repeats forever, so it is stopped here; the next attach starts a new one.
        if (pulseAnimator != null) pulseAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The ring's radius grows with animationProgress during a press.
        canvas.drawCircle(centerX, centerY, ringRadius + animationProgress, ringPaint);

        canvas.drawCircle(centerX, centerY, radius - strokeWidth, outlinePaint);

        // Starts on the outline and moves outward as pulseOffset rises.
        canvas.drawCircle(centerX, centerY, radius - strokeWidth + pulseOffset, pulsePaint);

        float textOffset = textPaint.measureText(text) / 2f;

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        int heightOffset = bounds.height() / 2;

        // Centred horizontally by half the measured width. The baseline sits half the glyph
        // bounds' height below the centre, so the text looks vertically centred.
        canvas.drawText(text, centerX -textOffset, centerY + heightOffset, textPaint);
        
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        // Example for 400 x 400 with strokeWidth 20: radius 200, outline at 180, ring at 200 - 20
        // - 10 = 170, pressed ring at 190. The pulse fades out exactly as it reaches 180 + 20 =
        // 200, the view's edge.
        radius = Math.min(w, h) / 2;

        //create ring radius based on w or h
        ringRadius = radius - strokeWidth - strokeWidth / 2;
    }
    public void setAnimationProgress(float progress) {
        animationProgress = progress;
        // Invalidated on each animator frame so the ring is redrawn at the new radius.
        invalidate();
    }

    public void setColor(int colorValue) {
        color = colorValue;
        outlinePaint.setColor(color);
        ringPaint.setColor(color);
        textPaint.setColor(color);
        pulsePaint.setColor(color);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (outlinePaint != null) {
            outlinePaint.setColor(color);
            pulsePaint.setColor(color);
        }
        // Both animations start from the current progress, so quick presses and releases reverse
        // smoothly.
        if (pressed) {
            animatePress();
        } else {
            animateRelease();
        }
    }

    public void setText(String txt) {
        text = txt;
        invalidate();
    }

    public void setTypeface(Typeface tf) {
        textPaint.setTypeface(tf);
        invalidate();
    }
}
