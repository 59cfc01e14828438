/*
 * Draws a horizontal battery icon whose fill shows a percentage. All geometry is computed once,
 * from the layout size and a custom stroke width, when the view is built. setProc then only
 * rebuilds the fill rectangle and requests a redraw. onDraw paints the stroked body outline, then
 * the solid cap on the right, then the translucent fill, which turns red at 30 percent or less.
 */
package si.brimenix.smartlink.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import si.brimenix.smartlink.R;

public class Battery extends View{
	
	Paint borderPaint, capPaint, batteryFillPaint;
	
	int layout_width, layout_height;
	
	/**
	 * Positions matter: initAttributes reads layout_width at index 2, layout_height at 3 and
	 * stroke_width at 8, so reordering this array breaks those reads.
	 */
	int[] attrsArray = new int[] { 
	        android.R.attr.id, 
	        android.R.attr.background,  
	        android.R.attr.layout_width, 
	        android.R.attr.layout_height, 
	        android.R.attr.layout_marginLeft,
	        android.R.attr.layout_marginRight,  
	        android.R.attr.layout_marginTop,  
	        android.R.attr.layout_marginBottom,  
	        R.attr.stroke_width
	        };
	
	Path batterypath = new Path();
	Path batterycap = new Path();
	Path batteryfillpath = new Path();
	
	final float one = getContext().getResources().getDisplayMetrics().density;
	
	/**
	 * Fill and body geometry is set once in initAttributes and reused by each drawBattery call.
	 */
	private float bfleft = 0, bftop = 0, bfheight = 0, bfwidth = 0, bwidth = 0, swidth = 0;
	
	public Battery(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public Battery(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public Battery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }
    
	private void initAttributes(Context context, AttributeSet attrs) {
		
		TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
		
		//layout_width - it is layout_width or its default
		layout_width = ta.getLayoutDimension(2, -1);
		// Integer division runs before rounding, so an odd width drops to the even value below;
		// 101 becomes 100.
		layout_width = Math.round(layout_width/2)*2;
		
		//layout_height - it is layout_height or its default
		layout_height = ta.getLayoutDimension(3, -1);
		layout_height = Math.round(layout_height/2)*2;
		
		//stroke_width
		swidth = ta.getDimensionPixelSize(8, -1);
		// swidth is a float here, so halves round up: a 5 px stroke becomes 6, and swidth/2 stays
		// a whole pixel.
		swidth = Math.round(swidth/2) * 2;
		ta.recycle();
		
		// BORDERS
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(Color.parseColor("#14627f"));
		borderPaint.setStrokeWidth(swidth);
		borderPaint.setStyle(Paint.Style.STROKE);
		
		// BATTERY CAP
		capPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		capPaint.setColor(Color.parseColor("#14627f"));
		capPaint.setStrokeWidth(0);
		capPaint.setStyle(Paint.Style.FILL);
		
		// BATTERY FILL
		batteryFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG );
		batteryFillPaint.setAntiAlias(true);
		batteryFillPaint.setColor(Color.parseColor("#629bb0"));
		batteryFillPaint.setStrokeWidth(0);
		batteryFillPaint.setStyle(Paint.Style.FILL);
	
		// The body spans 90 percent of the width and the cap the other 10; width 200 with stroke 4
		// puts the body's right edge at 172.
		bwidth = (float) (layout_width*0.9) - 2*swidth;
		float bheight = (layout_height - swidth/2);
		float cwidth = (float) (layout_width*.1); 
		float cheight = (float) (layout_height*0.4);
		
		float left = swidth / 2;
		float top = swidth / 2;
	
		batterypath.addRect(left, top, bwidth, bheight, Path.Direction.CW);
		
		float cleft = bwidth + swidth/2;
		// The cap is 40 percent of the height and starts at 30 percent, so it sits vertically
		// centred on the body.
		float ctop = (float) (layout_height*0.3);
		
		batterycap.addRect(cleft, ctop, cleft + cwidth, ctop + cheight, Path.Direction.CW);
		
		// The fill is inset one stroke plus one pixel from the body's top-left corner, so it does
		// not overlap the outline.
		bfleft = left + swidth/2 + 1f;
		bftop = top + swidth/2 + 1f;
		bfheight = layout_height - 2*swidth - 2f;
		
		// Builds a full fill so that a drawable path exists before the first setProc call.
		drawBattery(100);
	}
	
	
	private void drawBattery(int proc) {
		
		if(proc > 30){
			batteryFillPaint.setColor(Color.parseColor("#7014627f"));
		} else {
			batteryFillPaint.setColor(Color.parseColor("#70ff0000"));
		}
		
		// Full fill width before scaling; with the numbers above, 172 - 8 - 1 = 163 px, so 50
		// percent gives 81.5 px.
		bfwidth = bwidth - 2*swidth - 1f;
	
		bfwidth = (bfwidth * proc) / 100;
		
		// A fresh path replaces the old one; adding to the existing path would stack rectangles.
		batteryfillpath = new Path();
		batteryfillpath.addRect(bfleft, bftop, bfleft + bfwidth,
				bftop + bfheight, Path.Direction.CW);
		
	
	}
	
	public void setProc(int proc){
		drawBattery(proc);
		invalidate();
	}
	
	public void drawBatteryIndicator(int proc){
		
	}
    
    @Override
	public void onDraw (Canvas canvas) {
		
		super.onDraw(canvas);
		
		try {
			// battery outline
			canvas.drawPath(batterypath, borderPaint);
		
			// battery cap
			canvas.drawPath(batterycap, capPaint);
		
			// battery fill
			canvas.drawPath(batteryfillpath, batteryFillPaint);
		} catch (Exception e){
			e.toString();
		}
		
	}
	
 
}
