/*
 * Draws a gauge: a 240-degree arc whose filled sweep follows speedAngle, a ring of major and minor
 * ticks on a fixed label scale, a horizontal progress line, centred value and unit text, and, for
 * modes 0 to 2, an icon with a two-line caption. Style attributes are read in the constructor.
 * onAttachedToWindow then builds arcBounds and the paints from those fields and the layout params,
 * and these are built nowhere else. setSpeedAngle, setValueText and setMode redraw at once; the
 * other setters wait for the next redraw.
 */
package net.bradetec.inea;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class SpeedIndicator extends View {

	/**
	 * Bar stroke width in pixels; it also sets the arc inset, tick radius, tick lengths, label
	 * gap, thumb stroke and caption icon size.
	 */
	private int barWidth = 25;
	private int bgWidth = 25;
	/**
	 * Padding used by updateLayout to inset the arc, kept apart from the View's own padding.
	 */
	private int paddingTop = 0, paddingBottom = 0, paddingLeft = 0, paddingRight = 0;
	private int barColor = 0xFF41BDF4, bgColor = 0xFFFFFFFF;

	private Paint barPaint = new Paint(), bgPaint = new Paint();
	private Paint tickPaint = new Paint(), tickHighPaint = new Paint(),minorTickPaint = new Paint(), minorTickHighPaint = new Paint();
	private Paint thumbPaint = new Paint();
	private Paint thumbAccentPaint = new Paint();
	private Paint iconPaint = new Paint();
	private RectF arcBounds = new RectF();
	/**
	 * Filled sweep in degrees from the arc start: 0 draws no bar and 240 reaches the arc end.
	 */
	double speedAngle = 0;
	/**
	 * Percentage of the thumb line drawn in barColor; 50 fills half.
	 */
	int progress = 0;

	private int valueTextSize = 20;
	private Paint valuePaint = new Paint();
	private String valueText = "";

	private int unitTextSize = 20;
	private Paint unitPaint = new Paint();
	private String unitText = "";

	private int labelTextSize = 20;
	private Paint labelPaint = new Paint();
	private Paint labelDimPaint = new Paint();

	private int titleTextSize = 20;
	private Paint titlePaint = new Paint();
	private Paint extraPaint1 = new Paint();

	private int subtitleTextSize = 20;
	private Paint subtitlePaint = new Paint();
	private Paint extraPaint2 = new Paint();

	private boolean showCircle = false;

    /**
     * 0, 1 and 2 equal SpeedTestServer's TYPE_LATENCY, TYPE_DOWNLOAD and TYPE_UPLOAD; -1 or any
     * other value draws no caption.
     */
    private int mode = -1;

	public SpeedIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.net_bradetec_inea_SpeedIndicator);
		readAttributes(ta);
		ta.recycle();
	}

	/**
	 * The four padding getters return the fields set by the setters below, each 0 by default, so
	 * padding given to the View itself does not inset the arc.
	 */
	@Override
	public int getPaddingBottom() {
		return paddingBottom;
	}

	@Override
	public int getPaddingLeft() {
		return paddingLeft;
	}

	@Override
	public int getPaddingRight() {
		return paddingRight;
	}

	@Override
	public int getPaddingTop() {
		return paddingTop;
	}

	/**
	 * Both updateLayout and setupPaints read the layout params, which exist only once the view is
	 * attached, so the bounds and paints are built here.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateLayout();
		setupPaints();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (showCircle) {

			// Canvas angles run clockwise from three o'clock: the arc starts at 150, lower left,
			// and sweeps 240 to end at 30, lower right, leaving a 120-degree gap at the bottom.
			canvas.drawArc(arcBounds, 150, 240, false, bgPaint);
			if (speedAngle > 0) {
				canvas.drawArc(arcBounds, 150, (float) speedAngle, false, barPaint);
			}

			float minorTickWidth = barWidth / 2;
			float tickWidth = barWidth;
			float textAndTickSpace = barWidth / 2;

			// Ticks start barWidth*8/10 outside the arc centreline, using integer math: 20 pixels
			// for barWidth 25. Major ticks are barWidth long and minor ticks barWidth/2, which is
			// 12.
			float tickRadius = (arcBounds.width() / 2) + (barWidth * 8 / 10);
			// Positions use compass angles, clockwise from twelve o'clock: x = cx + r sin, y = cy
			// - r cos. cos 246 is about -0.41, so the thumb lies 0.41 r below centre. sin 330 and
			// sin 390 are -0.5 and 0.5, so the line is r long and centred on cx.
			float thumbAngle = 246;
			float thumbCentreY = (float) (arcBounds.centerY() - (tickRadius * Math.cos(Math.toRadians(thumbAngle))));
			float thumbStartX = (float) (arcBounds.centerX() + (tickRadius * Math.sin(Math.toRadians(330))));
			float thumbEndX = (float) (arcBounds.centerX() + (tickRadius * Math.sin(Math.toRadians(390))));

			// Compass 240 is canvas 150, the arc start, and 480 is canvas 30, the arc end, so
			// i-240 is the tick's sweep from the start. Steps of 6 give 41 ticks; the 9 at
			// multiples of 30 are major and labelled.
			for(int i = 240; i <= 480; i += 6) {
				if(i%30 == 0) {
					float tickStartX, tickStartY, tickEndX, tickEndY;
					String tickLabel = "";
					float angle = i, labelOffsetX = 0, labelOffsetY = 0;
					// The label scale is not linear in angle. Offsets move each label outside its
					// tick: a full width ends the text at the point, half a width centres it, and
					// a positive Y lowers the baseline.
					switch(i) {
						case 240:
							tickLabel = "0";
							labelOffsetY = labelTextSize/2;
							labelOffsetX = labelPaint.measureText(tickLabel) / 2;
							break;
						case 270:
							tickLabel = "2";
							Rect bounds = new Rect();
							labelPaint.getTextBounds(tickLabel, 0, tickLabel.length(), bounds);
							labelOffsetY = (bounds.height())/2;
							labelOffsetX = labelPaint.measureText(tickLabel) / 2;
							break;
						case 300:
							tickLabel = "5";
							labelOffsetX = labelPaint.measureText(tickLabel) / 2;
							break;
						case 330:
							tickLabel = "10";
							labelOffsetX = labelPaint.measureText(tickLabel);
							break;
						case 360:
							tickLabel = "25";
							labelOffsetX = labelPaint.measureText(tickLabel) / 2;
							break;
						case 390:
							tickLabel = "50";
							break;
						case 420:
							tickLabel = "100";
							break;
						case 450:
							tickLabel = "250";
							Rect bounds2 = new Rect();
							labelPaint.getTextBounds(tickLabel, 0, tickLabel.length(), bounds2);
							labelOffsetY = (bounds2.height())/2;
							break;
						case 480:
							tickLabel = "500";
							labelOffsetY = labelTextSize/2;
							break;
					}

					tickStartX = (float) (arcBounds.centerX() + (tickRadius * Math.sin(Math.toRadians(angle))));
					tickStartY = (float) (arcBounds.centerY() - (tickRadius * Math.cos(Math.toRadians(angle))));

					tickEndX =(float) (arcBounds.centerX() + ((tickRadius+tickWidth) * Math.sin(Math.toRadians(angle))));
					tickEndY = (float) (arcBounds.centerY() - ((tickRadius+tickWidth) * Math.cos(Math.toRadians(angle))));

					float textX = (float) (arcBounds.centerX() - labelOffsetX + ((tickRadius+tickWidth+textAndTickSpace) * Math.sin(Math.toRadians(angle))));
					float textY = (float) (labelOffsetY + arcBounds.centerY() - ((tickRadius+tickWidth+textAndTickSpace) * Math.cos(Math.toRadians(angle))));

					// The comparison is strict. With speedAngle 60 the ticks labelled 0 and 2
					// light up, but the one labelled 5, exactly 60 from the start, stays dim.
					if(speedAngle > (angle-240)) {
						//Speed is past this tick, so draw it in high intensity
						canvas.drawLine(tickStartX, tickStartY, tickEndX, tickEndY, tickHighPaint);
						canvas.drawText(tickLabel, textX, textY, labelPaint);
					}
					else {
						//Speed has not passed this tick, so draw it in low intensity
						canvas.drawLine(tickStartX, tickStartY, tickEndX, tickEndY, minorTickHighPaint);
						canvas.drawText(tickLabel, textX, textY, labelDimPaint);
					}
				}
				else {
					float minorTickStartX = (float) (arcBounds.centerX() + (tickRadius * Math.sin(Math.toRadians(i))));
					float minorTickStartY = (float) (arcBounds.centerY() - (tickRadius * Math.cos(Math.toRadians(i))));
					float minorTickEndX = (float) (arcBounds.centerX() + ((tickRadius+minorTickWidth) * Math.sin(Math.toRadians(i))));
					float minorTickEndY = (float) (arcBounds.centerY() - ((tickRadius+minorTickWidth) * Math.cos(Math.toRadians(i))));

					if(speedAngle > (i-240))
						canvas.drawLine(minorTickStartX, minorTickStartY, minorTickEndX, minorTickEndY, tickPaint);
					else
						canvas.drawLine(minorTickStartX, minorTickStartY, minorTickEndX, minorTickEndY, minorTickPaint);
				}
			}

			//Thumb is drawn at the height of 246 degrees, between 330 and 30 degrees
			canvas.drawLine(thumbStartX, thumbCentreY, thumbEndX, thumbCentreY, thumbAccentPaint);
			// The accent line is the full track; the barColor segment then covers progress percent
			// of it from the left. Progress 25 on a 200-pixel line fills 50 pixels.
			canvas.drawLine(thumbStartX, thumbCentreY, thumbStartX + (((thumbEndX - thumbStartX) * progress)/100), thumbCentreY, thumbPaint);

		}

		// Drawn whether or not showCircle is set, on the tick radius. The unit baseline at 252
		// lies about 0.31 r below centre, the icon's top at 300 lies 0.5 r above it, and the
		// caption's left edge at 342 lies about 0.31 r left of centre.
		float valueRingRadius = (arcBounds.width() / 2)  + (barWidth * 8 / 10);
		float unitTextCentreY = (float) (arcBounds.centerY() - (valueRingRadius * Math.cos(Math.toRadians(252))));
		float iconCentreY = (float) (arcBounds.centerY() - (valueRingRadius * Math.cos(Math.toRadians(300))));
		float labelSideX = (float) (arcBounds.centerX() + (valueRingRadius * Math.sin(Math.toRadians(342)))); //360-18 (from top center, rotate left by 18)

		// The value is centred by half its advance width, and its baseline drops half its bounds
		// height so the glyphs sit near the arc centre.
		float textWidth = valuePaint.measureText(valueText) / 2;
		Rect bounds = new Rect();
		valuePaint.getTextBounds(valueText, 0, valueText.length(), bounds);

		canvas.drawText(valueText, arcBounds.centerX() - textWidth, (bounds.height()/2) + arcBounds.centerY(), valuePaint);

		textWidth = unitPaint.measureText(unitText) / 2;
		canvas.drawText(unitText, arcBounds.centerX() - textWidth, unitTextCentreY, unitPaint);

		// The icon is decoded and scaled on every draw: barWidth*3/2 square, 37 for barWidth 25,
		// with its top-left at the computed point. The caption starts 55 pixels to its right, with
		// title size 14 and subtitle size 18, replacing the sizes from setupPaints.
		if(mode == 0){
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.latency);
			int newWidth = (barWidth * 3 / 2);
			int newHeight = (barWidth * 3 / 2);
			canvas.drawBitmap(Bitmap.createScaledBitmap(icon, newWidth, newHeight, true), labelSideX, iconCentreY, iconPaint);

			titleTextSize = (newHeight * 4)/10;
			titlePaint.setTextSize(titleTextSize);
			subtitleTextSize = (newHeight)/2;
			subtitlePaint.setTextSize(subtitleTextSize);

			// The title baseline is one title height below the icon top; the subtitle baseline is
			// half an icon plus one subtitle height down, 36 pixels in that example.
			canvas.drawText(getResources().getString(R.string.testingTxt) + ":", labelSideX + (newWidth*3)/2, iconCentreY + titleTextSize, titlePaint);
			canvas.drawText(getResources().getString(R.string.latencyTxt), labelSideX + (newWidth*3)/2, iconCentreY + ((newHeight)/2) + subtitleTextSize, subtitlePaint);
		}
		else if(mode == 1){
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.download);
			int newWidth = (barWidth * 3 / 2);
			int newHeight = (barWidth * 3 / 2);
			canvas.drawBitmap(Bitmap.createScaledBitmap(icon, newWidth, newHeight, true), labelSideX, iconCentreY, iconPaint);

			titleTextSize = (newHeight * 4)/10;
			titlePaint.setTextSize(titleTextSize);
			subtitleTextSize = (newHeight)/2;
			subtitlePaint.setTextSize(subtitleTextSize);

			canvas.drawText(getResources().getString(R.string.testingTxt) + ":", labelSideX + (newWidth*3)/2, iconCentreY + titleTextSize, titlePaint);
			canvas.drawText(getResources().getString(R.string.downloadTxt), labelSideX + (newWidth*3)/2, iconCentreY + ((newHeight)/2) + subtitleTextSize, subtitlePaint);
		}
		else if(mode == 2){
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.upload);
			int newWidth = (barWidth * 3 / 2);
			int newHeight = (barWidth * 3 / 2);
			canvas.drawBitmap(Bitmap.createScaledBitmap(icon, newWidth, newHeight, true), labelSideX, iconCentreY, iconPaint);

			titleTextSize = (newHeight * 4)/10;
			titlePaint.setTextSize(titleTextSize);
			subtitleTextSize = (newHeight)/2;
			subtitlePaint.setTextSize(subtitleTextSize);

			canvas.drawText(getResources().getString(R.string.testingTxt) + ":", labelSideX + (newWidth*3)/2, iconCentreY + titleTextSize, titlePaint);
			canvas.drawText(getResources().getString(R.string.uploadTxt), labelSideX + (newWidth*3)/2, iconCentreY + ((newHeight)/2) + subtitleTextSize, subtitlePaint);
		}
	}

	/**
	 * Each attribute falls back to the current field value when absent. Dimensions are truncated
	 * to whole pixels.
	 */
	private void readAttributes(TypedArray ta) {
		barWidth = (int)ta.getDimension(R.styleable.net_bradetec_inea_SpeedIndicator_barWidth, barWidth);
		bgWidth = (int)ta.getDimension(R.styleable.net_bradetec_inea_SpeedIndicator_bgWidth, bgWidth);
		barColor = ta.getColor(R.styleable.net_bradetec_inea_SpeedIndicator_barColor, barColor);
		bgColor = ta.getColor(R.styleable.net_bradetec_inea_SpeedIndicator_bgColor, bgColor);
	}

	/**
	 * Text sizes come from the layout params height: 500 gives value text 50 and unit and label
	 * text 20. Tick strokes are bgWidth/20 and bgWidth/10 in integer division, so 1 and 2 pixels
	 * for bgWidth 25.
	 */
	private void setupPaints() {

		barPaint.setColor(barColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		barPaint.setStrokeCap(Cap.BUTT);

		bgPaint.setColor(bgColor);
		bgPaint.setAntiAlias(true);
		bgPaint.setStyle(Style.STROKE);
		bgPaint.setStrokeWidth(bgWidth);
		bgPaint.setStrokeCap(Cap.BUTT);


		tickPaint.setColor(Color.parseColor("#65C8F4"));
		tickPaint.setAntiAlias(true);
		tickPaint.setStyle(Style.STROKE);
		tickPaint.setStrokeWidth(bgWidth/20);
		tickPaint.setStrokeCap(Cap.BUTT);

		tickHighPaint.setColor(barColor);
		tickHighPaint.setAntiAlias(true);
		tickHighPaint.setStyle(Style.STROKE);
		tickHighPaint.setStrokeWidth(bgWidth/10);
		tickHighPaint.setStrokeCap(Cap.BUTT);

		minorTickPaint.setColor(Color.parseColor("#B3E1F5"));
		minorTickPaint.setAntiAlias(true);
		minorTickPaint.setStyle(Style.STROKE);
		minorTickPaint.setStrokeWidth(bgWidth/20);
		minorTickPaint.setStrokeCap(Cap.BUTT);

		minorTickHighPaint.setColor(Color.parseColor("#B3E1F5"));
		minorTickHighPaint.setAntiAlias(true);
		minorTickHighPaint.setStyle(Style.STROKE);
		minorTickHighPaint.setStrokeWidth(bgWidth/10);
		minorTickHighPaint.setStrokeCap(Cap.BUTT);

		thumbPaint.setColor(barColor);
		thumbPaint.setAntiAlias(true);
		thumbPaint.setStyle(Style.STROKE);
		thumbPaint.setStrokeWidth(barWidth/5);
		thumbPaint.setStrokeCap(Cap.ROUND);

		thumbAccentPaint.setColor(Color.parseColor("#84D2F4"));
		thumbAccentPaint.setAntiAlias(true);
		thumbAccentPaint.setStyle(Style.STROKE);
		thumbAccentPaint.setStrokeWidth(barWidth/5);
		thumbAccentPaint.setStrokeCap(Cap.ROUND);

		valuePaint.setStyle(Style.FILL);
		valuePaint.setAntiAlias(true);
		valueTextSize = (getLayoutParams().height)/10;
		valuePaint.setTextSize(valueTextSize);
		valuePaint.setFakeBoldText(true);

		unitPaint.setStyle(Style.FILL);
		unitPaint.setAntiAlias(true);
		unitTextSize = (getLayoutParams().height)/25;
		unitPaint.setTextSize(unitTextSize);

		labelPaint.setStyle(Style.FILL);
		labelPaint.setAntiAlias(true);
		labelTextSize = (getLayoutParams().height)/25;
		labelPaint.setTextSize(labelTextSize);

		labelDimPaint.setColor(Color.parseColor("#9B9A9A"));
		labelDimPaint.setStyle(Style.FILL);
		labelDimPaint.setAntiAlias(true);
		labelTextSize = (getLayoutParams().height)/25;
		labelDimPaint.setTextSize(labelTextSize);

		titlePaint.setStyle(Style.FILL);
		titlePaint.setAntiAlias(true);
		titleTextSize = barWidth;
		titlePaint.setTextSize(titleTextSize);

		subtitlePaint.setStyle(Style.FILL);
		subtitlePaint.setAntiAlias(true);
		subtitleTextSize = barWidth;
		subtitlePaint.setTextSize(subtitleTextSize);

		valuePaint.setColor(Color.parseColor("#121212"));
		unitPaint.setColor(Color.parseColor("#121212"));
		labelPaint.setColor(Color.parseColor("#121212"));
		titlePaint.setColor(Color.parseColor("#121212"));
		subtitlePaint.setColor(Color.parseColor("#121212"));

		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
		if(typeface != null) {
			valuePaint.setTypeface(typeface);
			unitPaint.setTypeface(typeface);
			labelPaint.setTypeface(typeface);
			titlePaint.setTypeface(typeface);
			subtitlePaint.setTypeface(typeface);
			labelDimPaint.setTypeface(typeface);
			extraPaint1.setTypeface(typeface);
			extraPaint2.setTypeface(typeface);
		}

	}

	/**
	 * Insets the arc by the padding plus barWidth, and a further barWidth/2 so the centred stroke
	 * stays inside. The padding fields are left as set, so a later attach insets by the same
	 * amount. Example: 400 x 400, barWidth 25, no padding gives 37 to 363 on both axes.
	 */
	private void updateLayout() {
		int insetTop = getPaddingTop() + barWidth;
		int insetBottom = getPaddingBottom() + barWidth;
		int insetLeft = getPaddingLeft() + barWidth;
		int insetRight = getPaddingRight() + barWidth;
		arcBounds = new RectF (insetLeft + barWidth / 2,
				insetTop + barWidth / 2,
				getLayoutParams().width - insetRight - barWidth / 2,
				getLayoutParams().height - insetBottom - barWidth / 2);
	}

	public int getBarColor() {
		return barColor;
	}

	public int getBarWidth() {
		return barWidth;
	}

	public int getBgColor() {
		return bgColor;
	}

	public int getBgWidth() {
		return bgWidth;
	}

	/**
	 * The width and colour setters store the value without redrawing. arcBounds and the paints
	 * keep the old values until the next attach, but onDraw reads barWidth directly for tick
	 * lengths and caption sizes.
	 */
	public void setBarColor(int barColor) {
		this.barColor = barColor;
	}

	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public void setBgWidth(int bgWidth) {
		this.bgWidth = bgWidth;
	}
    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	/**
	 * Does not invalidate. Like setShowCircle and setUnitText, it shows on the next redraw, for
	 * example one caused by setSpeedAngle.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setShowCircle(boolean show) {
		showCircle = show;
	}

	/**
	 * 240 fills the whole arc.
	 */
	public void setSpeedAngle(double speedAngle) {
		this.speedAngle = speedAngle;
		invalidate();
	}

	public void setUnitText(String unitText) {
		this.unitText = unitText;
	}

	public void setValueText(String valueText) {
		this.valueText = valueText;
		invalidate();
	}
}
