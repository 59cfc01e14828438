/*
 * Plots a scrolling line chart of float samples over a cached grid of axes. Samples go into a list
 * capped at numall. Each addPoint drops the oldest sample when the list is full, may raise the y
 * maximum, and rebuilds the whole line path. updateMax sets the scale fields and redraws the axes
 * into an off-screen bitmap; onDraw paints that bitmap, then the line, then a dot per sample.
 * drawAxes reads the User's unit string, so setDim must run before clearData, setWidth or any
 * addPoint that raises the maximum.
 */
package si.brimenix.smartlink.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import si.pd.vo.User;
import si.brimenix.smartlink.R;

public class ChartView extends View {

	float onedp = 1;

	private Paint linePaint, circlePaint, fontPaint, fontPaintX, fontPaintY, axisPaint,
			bgPaint, circlePrevPaint, axisTransPaint;
	private Rect fontPaintYBounds;

	private int width = 50, height = 20;
	private int numall = 200;
	/**
	 * Top of the y-axis in data units; addPoint only ever raises it, while setDim can reset it.
	 */
	private Float max = 661.38f;
	/**
	 * Pixels per data unit on the y-axis, so a value v sits at (max - v) * one + offset.
	 */
	private float one = 1f;
	/**
	 * Horizontal pixels between consecutive samples; updateMax sets this to circle_radius.
	 */
	private int xgrid = 1;
	
	Typeface typeface;

	private User userVO;

	private Path line = new Path();
	private int circle_radius = 2;
	private int strokewidth = 2;
	/**
	 * Includes the dot radius; initAttributes replaces it with the offset attribute plus the
	 * radius.
	 */
	private int offset = circle_radius + 5;
	private int offset_bottom = 40;
	private int offset_left = 45;

	/**
	 * initAttributes reads these by index: 0 width, 1 height, 2 line width, 3 circle radius, 4
	 * offset.
	 */
	int[] attrsArray = new int[] { 
		android.R.attr.layout_width,
		android.R.attr.layout_height,
		R.attr.line_width, 
		R.attr.circle_radius,
		R.attr.offset };

	private List<Float> points = new ArrayList<Float>();

	Bitmap axesBitmap;
	Canvas axesCanvas;

	/**
	 * Samples per second and seconds per x tick, so a vertical grid line falls every 20 samples.
	 */
	int ratePerSec = 10;
	int xAxisSec = 2;

	Canvas singleUseCanvas = new Canvas();
	
	private Context ctx;
	
	public ChartView(Context context) {
    	super(context);
    	
    	ctx = context;
    	
    	typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-BdCn.otf");
    	
        init();
        
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        ctx = context;
        
        initAttributes(context, attrs);
        init();
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        ctx = context;
        
        initAttributes(context, attrs);
        init();
        
    }
    
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
        
        // Missing entries fall back to -1 and are stored as is; for the layout size, -1 is also
        // what match_parent reads as.
        width = ta.getLayoutDimension(0, -1);
        height = ta.getLayoutDimension(1, -1);
        
        strokewidth = ta.getDimensionPixelSize(2, -1);
        
        circle_radius = ta.getDimensionPixelSize(3, -1);
        
        offset = ta.getDimensionPixelSize(4, -1) + circle_radius;
        
        ta.recycle();
    }

    public void addPoint(float val){
    	
    	// Keeps a sliding window: at capacity the oldest sample is dropped before the new one is
    	// added.
    	if(points.size() >= numall)
			points.remove(0);
		
		// Keeps 10 units of headroom: with max 661.38, a value of 700 raises max to 710 and
		// rescales the axes.
		if(val+10f > max)
			updateMax((int) (val + 10));
		
		points.add(val);
		
		// The path is rebuilt from scratch because dropping the first sample shifts every
		// remaining point left by xgrid.
		line = new Path();
		
		line.moveTo(offset + 0f + offset_left, (max * one) - (points.get(0) * one) + offset);
		
		int j = 0;
		for(float point : points){
			if(j>0)
				line.lineTo(offset + offset_left + j * xgrid, (max * one) - (point * one) + offset);
			j += 1;
		}
		invalidate();
    }
    
    public void clearData() {
    	
    	points.clear();
    	
    	drawAxes();
    	
    	invalidate();
    }
    
    public int getNumOfPoints(){
    	return points.size();
    }
    
    public void setWidth(int _width){
        width = _width;
        // Capacity reserves room for eight dot radii at the right; width 1000, offset 7,
        // offset_left 90, radius 2 and xgrid 2 give (1000-7-90-16)/2 = 443 samples.
        numall = (width - offset - offset_left - circle_radius*8) / xgrid;
        
        one = (height - (2 *offset) - offset_bottom) / max;
        
        drawAxes();

    }

    public void setDim(int _width, int _height, User userVO){
		
        this.userVO = userVO;
        
        width = _width;
        height = _height;
        
        // The y range starts 10 units above the user's weight.
        updateMax(userVO.getWeight() + 10);
    }

    
    private void init(){
    	
    	onedp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,1, getResources().getDisplayMetrics());
    	
    	// Label margins in pixels; at density 2 these are 80 and 90.
    	offset_bottom = (int) ( 40 * onedp );
    	offset_left = (int) ( 45 * onedp );

    	typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/HelveticaNeueLTPro-BdCn.otf");
    	
    	// lines
		linePaint = new Paint();
		linePaint.setColor(Color.parseColor("#006e3a"));
		linePaint.setStrokeWidth(strokewidth);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		
		// circles
		circlePaint = new Paint();
		circlePaint.setColor(Color.parseColor("#006e3a"));
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);
		
		circlePrevPaint = new Paint();
		circlePrevPaint.setColor(Color.parseColor("#006e3a"));
		circlePrevPaint.setStyle(Paint.Style.FILL);
		circlePrevPaint.setAntiAlias(true);
		
		// axis
		axisPaint = new Paint();
		axisPaint.setColor(Color.BLACK);
		axisPaint.setStrokeWidth(2f);
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setAntiAlias(true);
		
		// transparent axis
		axisTransPaint = new Paint();
		axisTransPaint.setColor(Color.parseColor("#a5e6ff"));
		axisTransPaint.setStrokeWidth(2f);
		axisTransPaint.setStyle(Paint.Style.STROKE);
		axisTransPaint.setAntiAlias(true);
		
		// background
		bgPaint = new Paint();
		bgPaint.setColor(Color.parseColor("#8086b4c5"));
		bgPaint.setStrokeWidth(0f);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setAntiAlias(true);
		
		int textSize = (int) getResources().getDimension(R.dimen.chartLabelText);
		
		fontPaint = new Paint();
		fontPaint.setColor(Color.BLACK);
		fontPaint.setStyle(Paint.Style.FILL);
		fontPaint.setTextSize(textSize);
		fontPaint.setAntiAlias(true);
		fontPaint.setTypeface(typeface);
		
		// units X
		fontPaintX = new Paint();
		fontPaintX.setColor(Color.BLACK);
		fontPaintX.setStyle(Paint.Style.FILL);
		fontPaintX.setTextSize(textSize);
		fontPaintX.setAntiAlias(true);
		fontPaintX.setTextAlign(Paint.Align.CENTER);
		fontPaintX.setTypeface(typeface);
		
		// units Y
		fontPaintY = new Paint();
		fontPaintY.setColor(Color.BLACK);
		fontPaintY.setStyle(Paint.Style.FILL);
		fontPaintY.setTextSize(textSize);
		fontPaintY.setAntiAlias(true);
		fontPaintY.setTextAlign(Paint.Align.RIGHT);
		fontPaintY.setTypeface(typeface);
		
		fontPaintYBounds = new Rect();
		// drawAxes uses the height of these bounds to place the x labels below the axis.
		fontPaintY.getTextBounds("100", 0, 3, fontPaintYBounds);

        this.points = new ArrayList<Float>();
		// Provisional scale; updateMax recomputes numall and one once setDim supplies the real
		// sizes.
		this.numall = this.width;
		this.one = (this.height - (2 *this.offset)) / this.max;
    }
    
    private void updateMax(int n_max){

		this.max = (float) n_max;

        this.xgrid = circle_radius;
		// Width 1000, offset 7, offset_left 90 and xgrid 2 keep (1000-97)/2 = 451 samples.
		this.numall = (this.width - offset - offset_left) /xgrid;

		// Integer pixel height over a float max: height 600, offset 7, offset_bottom 80 and max
		// 110 give 506 / 110 = 4.6 px per unit.
		this.one = (this.height - (2 * this.offset) - offset_bottom) / this.max;

        drawAxes();
        
	}
    
    void drawAxes() {
    	
    	// Each call makes a new bitmap of the full view size, so width and height must be positive
    	// here.
    	axesBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // this creates a MUTABLE bitmap
    	axesCanvas = new Canvas(axesBitmap);
    	
    	axesCanvas.drawRect(offset_left, offset, width , height - offset_bottom, bgPaint);
    	
    	int i;
    	// numall / 20 is integer division, so 443 samples give 22 vertical lines labelled 2s to
    	// 44s.
    	int cmax = (int) Math.floor(numall / (ratePerSec*xAxisSec)) + 1;
    	int liny1 = height - offset_bottom - ((int) (5 * onedp));
    	int liny2 = height - offset_bottom;
    	int fonty = liny2 + fontPaintYBounds.height() + ((int) (5 * onedp));
    	
		for(i = 1; i < cmax; i++){
			
			int xpos = xgrid * ratePerSec * xAxisSec * i + offset_left;
			
			axesCanvas.drawLine(xpos, offset, xpos, liny2, axisTransPaint);
			
			axesCanvas.drawLine(xpos, liny1, xpos, liny2, axisPaint);
			
			axesCanvas.drawText(xAxisSec*i + "s", xpos, fonty, fontPaintX);
			
		}

		// hor line
		axesCanvas.drawLine(offset_left, height - offset_bottom, width, height - offset_bottom, axisPaint);

		// Y ticks: max 110 gives locmax 100, step round(100/6) = 17 and cmax 6, so the labels are
		// 17, 34, 51, 68 and 85.
		float locmax = (float) ( Math.ceil((max - 10f) / 10f) * 10 );
		int nweight = Math.round( locmax/ 6f );
		cmax = (int) (locmax / nweight) + 1;
		
		liny1 = offset_left;
		liny2 = offset_left + ((int) (5 * onedp));
		
		fontPaintY.getTextBounds(userVO.getUnit_string(), 0, userVO.getUnit_string().length(), fontPaintYBounds);
		
		String maxs = new StringBuilder().append(max.intValue()).toString();
		fontPaintY.getTextBounds(maxs, 0, maxs.length(), fontPaintYBounds);
		// Line height of the max label, used to stack the unit string under each value.
		int heightOf = fontPaintYBounds.height();
		
		for(i = 1; i < cmax; i++){
			
			// This matches the data mapping, because max*one equals height - 2*offset -
			// offset_bottom.
			int ypos = height - (int) ( i * ( one * nweight ) + offset + offset_bottom );
			
			String yaxt = new StringBuilder().append(i * nweight).toString(); 
			
			axesCanvas.drawLine(liny1, ypos, liny2, ypos, axisPaint);
			
			axesCanvas.drawLine(liny2, ypos, width, ypos, axisTransPaint);
			
			axesCanvas.drawText(yaxt, offset_left - 4f * onedp, fontPaintYBounds.height() + ypos, fontPaintY);
			axesCanvas.drawText(userVO.getUnit_string(), offset_left - 4f * onedp, fontPaintYBounds.height() + ypos + heightOf + onedp, fontPaintY);
			
		}
		
		// ver line
		axesCanvas.drawLine(offset_left, offset, offset_left, height - offset_bottom, axisPaint);
		
    }


	@Override
	public void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// The axes are drawn first so the line and dots are painted over them.
		if(axesBitmap != null)
			canvas.drawBitmap(axesBitmap, 0, 0, axisPaint);
		
		if(points.size() > 0) {
			
			canvas.drawPath(line, linePaint);
			
			int j = 0;
			float centerX = 0, centerY = 0;
			for (float point : points) {

				centerX = offset + (j * xgrid) + offset_left;
				// Uses the same mapping as the path in addPoint, so each dot sits on a line
				// vertex.
				centerY = (max * one) - (point * one) + offset;

				canvas.drawCircle(centerX, centerY, circle_radius, circlePrevPaint);
				j+=1;
			}

		}
	}
	
	public void onClose(){
		// Frees the bitmap's pixels; it must not be drawn again until drawAxes makes a new one.
		if(axesBitmap != null)
			axesBitmap.recycle();
	}
    
}
