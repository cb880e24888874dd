/*
 * Draws a result row: a square icon picked by the category and score pair, a caption with the
 * category text and the score out of five, and one filled bar per score point below the caption.
 * setScore stores both values and redraws. onDraw recomputes the icon, text size, caption and bar
 * colour from the measured size on each pass. With the default -1 values it draws the blank icon,
 * an empty caption and no bars.
 */
package net.bradetec.inea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class SummaryView extends View {

	private int category = -1;
	private int score = -1;

	private Paint bitmapPaint = new Paint();
	private int textSize = 20;
	private Paint textPaint = new Paint();
	private String label = "";
	private Paint scorePaint = new Paint();

	public SummaryView (Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setScore(int category, int score){

		this.category = category;
		this.score = score;
		invalidate();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setupPaints();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		int iconRes = getIconResId();
		Bitmap icon = BitmapFactory.decodeResource(getResources(), iconRes);
		// The icon is 80% of the height square, inset 10% from top and left; a view 100 high gets
		// an 80-pixel icon at (10, 10).
		canvas.drawBitmap(Bitmap.createScaledBitmap(icon, (height*8)/10, (height*8)/10, true), height/10, height/10, bitmapPaint);

		// Replaces the height-based size from setupPaints; a width of 420 gives 20.
		textSize = width / 21;
		textPaint.setTextSize(textSize);

		// This colour is always replaced by the score switch below, so bar colour follows score
		// alone. Category 1 and score 5 share one colour.
		switch(category){

			case 1:
				label = getResources().getString(R.string.summaryCategoryTxt1) + ": " + score + "/5";
				scorePaint.setColor(Color.parseColor("#4BCE68"));
				break;
			case 2:
				label = getResources().getString(R.string.summaryCategoryTxt2) + ": " + score + "/5";
				scorePaint.setColor(Color.parseColor("#7EE093"));
				break;
			case 3:
				label = getResources().getString(R.string.summaryCategoryTxt3) + ": " + score + "/5";
				scorePaint.setColor(Color.parseColor("#FFB845"));
				break;
			case 4:
				label = getResources().getString(R.string.summaryCategoryTxt4) + ": " + score + "/5";
				scorePaint.setColor(Color.parseColor("#FE7269"));
				break;
			case 5:
				label = getResources().getString(R.string.summaryCategoryTxt5) + ": " + score + "/5";
				scorePaint.setColor(Color.parseColor("#FF1000"));
				break;
			default:
				label = "";
				scorePaint.setColor(Color.parseColor("#FFFFFF"));
				break;
		}

		switch(score){
			case 1:
				scorePaint.setColor(Color.parseColor("#FF1000"));
				break;
			case 2:
				scorePaint.setColor(Color.parseColor("#FE7269"));
				break;
			case 3:
				scorePaint.setColor(Color.parseColor("#FFB845"));
				break;
			case 4:
				scorePaint.setColor(Color.parseColor("#7EE093"));
				break;
			case 5:
				scorePaint.setColor(Color.parseColor("#4BCE68"));
				break;
			default:
				scorePaint.setColor(Color.parseColor("#FFFFFF"));
				break;
		}

		// With height 100 and text size 20, the caption baseline is 40, the bars start at y 60,
		// and both start at x 110, a fifth of the height past the icon's edge.
		float startY = (height/2) - (textSize/2);
		float endY = (height/2) + (textSize/2);
		float startX = height*11/10;

		canvas.drawText(label, startX, startY, textPaint);

		int left;
		int top;
		int right;
		int bottom;
		// rectHeight is used as the bars' bottom y, so the bars span from endY down to 80% of the
		// height.
		int rectWidth = width/8;
		int rectHeight = (height*8)/10;
		int padding = rectWidth/5;

		// Score 0 or below draws no bars. With width 420 the bars are 52 wide on a 62-pixel step,
		// and the fifth one ends at 410.
		for(int i = 0; i < score; i++){

			left = (int)startX + (i*(rectWidth+padding));
			top = (int)endY;
			right = (int)startX + (i*(rectWidth+padding)) + rectWidth;
			bottom = rectHeight;

			canvas.drawRect(left, top, right, bottom, scorePaint);
		}
	}

	private void setupPaints(){

		textPaint.setColor(Color.parseColor("#121212"));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textSize = (getLayoutParams().height)/10;
		textPaint.setTextSize(textSize);

		scorePaint.setColor(Color.parseColor("#FFFFFF"));
		scorePaint.setStyle(Paint.Style.FILL);
		scorePaint.setAntiAlias(true);

		textPaint.setFlags(textPaint.getFlags() | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/exo2-regular.ttf");
		if(typeface != null) {
			textPaint.setTypeface(typeface);
		}
	}

	private int getIconResId() {

		// Covers the 25 pairs with category and score each from 1 to 5; any other pair gets
		// blank_img.
		return category == 1 && score == 1 ? R.drawable.summary_icon11:
				category == 1 && score == 2 ? R.drawable.summary_icon12:
				category == 1 && score == 3 ? R.drawable.summary_icon13:
				category == 1 && score == 4 ? R.drawable.summary_icon14:
				category == 1 && score == 5 ? R.drawable.summary_icon15:

				category == 2 && score == 1 ? R.drawable.summary_icon21:
				category == 2 && score == 2 ? R.drawable.summary_icon22:
				category == 2 && score == 3 ? R.drawable.summary_icon23:
				category == 2 && score == 4 ? R.drawable.summary_icon24:
				category == 2 && score == 5 ? R.drawable.summary_icon25:

				category == 3 && score == 1 ? R.drawable.summary_icon31:
				category == 3 && score == 2 ? R.drawable.summary_icon32:
				category == 3 && score == 3 ? R.drawable.summary_icon33:
				category == 3 && score == 4 ? R.drawable.summary_icon34:
				category == 3 && score == 5 ? R.drawable.summary_icon35:

				category == 4 && score == 1 ? R.drawable.summary_icon41:
				category == 4 && score == 2 ? R.drawable.summary_icon42:
				category == 4 && score == 3 ? R.drawable.summary_icon43:
				category == 4 && score == 4 ? R.drawable.summary_icon44:
				category == 4 && score == 5 ? R.drawable.summary_icon45:

				category == 5 && score == 1 ? R.drawable.summary_icon51:
				category == 5 && score == 2 ? R.drawable.summary_icon52:
				category == 5 && score == 3 ? R.drawable.summary_icon53:
				category == 5 && score == 4 ? R.drawable.summary_icon54:
				category == 5 && score == 5 ? R.drawable.summary_icon55:
				R.drawable.blank_img;
	}
}
