/*
 * Draws a bar chart of up to 30 samples, each bar's height being its sample divided by the largest
 * sample times the view height, so the largest fills it. addSample appends and clear empties the
 * list, each redrawing the view. Samples past the thirtieth are kept but not drawn, and unused
 * slots show a 2 px stub.
 */
package net.bradetec.inea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SpeedGraph extends View {
	private int barWidth = 2;
	private int barColor = 0xFF41BDF4;
	private Paint linePaint = new Paint(), sparePaint = new Paint();
	ArrayList<Double> samples = new ArrayList<Double>();

	public SpeedGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void configurePaint() {
		linePaint.setColor(barColor);
		linePaint.setAntiAlias(false);
		linePaint.setStyle(Paint.Style.STROKE);
		// Stroke width comes from the layout width, which is why this runs once attached: a 600 px
		// wide layout gives 10 px bars.
		linePaint.setStrokeWidth(this.getLayoutParams().width / 60);
		linePaint.setStrokeCap(Paint.Cap.BUTT);
	}	

       public double maxValue(ArrayList<Double> nums) {
    	   double maxVal = Double.MIN_VALUE;
    	   for(int i=0; i < nums.size(); i++) {
    		   if(nums.get(i) > maxVal)
    			   maxVal = nums.get(i);
    	   }

    	   return(maxVal);
       }

       public void clear() {
    	   samples.clear();
    	   invalidate();
       }

	public void addSample(double sample) {
		samples.add(sample);
		invalidate();	    
	}

	public int getBarColor() {
		return(barColor);
	}	

	public int getBarWidth() {
		return(barWidth);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		configurePaint();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int canvasWidth = getMeasuredWidth();
		int canvasHeight = getMeasuredHeight();

		int point = 0;										// punkt widoku, w którym rysować
		// wykres ma zawsze 30 słupków
		int barCount = 30;
		// A width of 600 gives 20 px slots and a 10 px offset, so bars are centred at x = 10, 30,
		// ..., 590. Pixels lost to the floor stay empty at the right.
		int slotWidth = (int) Math.floor((float) canvasWidth / (float) barCount);	// ilość miejsca, które może maksymalnie zajmować jeden słupek
		int gap = slotWidth / 2;	// przesunięcie słupka na środek jego miejsca
	 	// rysujemy 
	 	if(samples.size() > 0) {
	 		double maxVal = maxValue(samples);	    	 		
	 		for(int i=0; i < barCount; i++) {
	 			if(samples.size() > i) {	// wysokość słupka względem największej próbki
	 				canvas.drawLine(point + gap, canvasHeight, gap + point, canvasHeight - ((float)(samples.get(i) / maxVal)) * canvasHeight, linePaint);	 				 						
	 			} else
	 				canvas.drawLine(point + gap, canvasHeight, gap + point, canvasHeight - 2, linePaint);	// rysowanie samej linii

	 			point += slotWidth;
	 		}	 		
	 	} else
	 		for(int i=0; i < barCount; i++) {
	 			canvas.drawLine(point + gap, canvasHeight, gap + point, canvasHeight - 2, linePaint);

	 			point += slotWidth;
	 		}
	}

	public void setBarColor(int color) {
		barColor = color;
		// The paint is updated here right away, since configurePaint only runs on attach.
		linePaint.setColor(barColor);
		invalidate();
	}

	public void setBarWidth(int width) {
		barWidth = width;
	}
}
