/*
 * Draws a round force gauge. The gauge is a gradient pie slice sized by a percentage, a ring cut
 * out of it, a line and an arrow marking the highest angle reached, a shadow overlay and a stack
 * of load and repetition texts. In some states it draws a filled circle with a multi-line message
 * instead. initAttributes fixes the geometry and text sizes from layout attributes, then calls
 * init to build the paints, bitmaps and sweep gradient. setUserVO sets the unit and gradient scale
 * and rebuilds the paints, and the warning states read the user it stores. setProc or setData move
 * the angle and peak, and onDraw uses checkData to choose between gauge and message.
 */
package si.brimenix.smartlink.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import si.pd.vo.Exercise;
import si.pd.vo.User;
import si.brimenix.smartlink.R;

public class CircleBar extends View {

        Paint cpaint;
        Paint cInnerpaint;
        Paint cBlankpaint;
        Paint redpaint;

        Paint curentTextPaint;
        Rect curentTextBounds;
        Paint curentLabelPaint;
        Rect curentLabelBounds;
        Paint repTextPaint;
        Rect repTextBounds;
        Paint repLabelPaint;
        Rect repLabelBounds;
        Paint warningTextPaint;
        Rect warningTextBounds;
        Paint bitmapPaint;
        private int textMargin =0;
        int center_x = 0;
        int center_y = 0;
        int radius = 0;
        int smallradius = 0;
        private int proc = 0;
        /**
         * Sweep of the pie slice in degrees, and the largest sweep seen since the last idle reset;
         * both are the percentage times 3.6.
         */
        float angle = 0;
        float max_angle = 0;
        /**
         * Screen density in pixels per dp, read in a field initializer that runs after the View
         * constructor, so getContext() is already set; fixed offsets are multiplied by it, e.g. 5
         * dp at density 2 gives 10 px.
         */
        final float one = getContext().getResources().getDisplayMetrics().density;

        private RectF oval = new RectF();
        Rect layoutRec = new Rect();
        private String unit = "";
        private String labelCurrent;
        private String labelRepetitions;
        Bitmap circleShadowBitmap;
        Bitmap max_force_arrow;
        Drawable background;
        /**
         * Weight that maps to a full gradient; a change through setMaxAllowed takes effect only at
         * the next setUserVO, which recomputes maxfactor.
         */
        private float maxAllowed = 300;
        /**
         * User weight divided by maxAllowed, capped at 1; it places the colour change of the sweep
         * gradient.
         */
        private Float maxfactor = 60.0f;
        /**
         * Point on the outer circle at max_angle, where the peak line drawn from the center ends.
         */
        float max_x = 0;
        float max_y = 0;
        float max_x2 = 0;
        float max_x3 = 0;
        float max_y2 = 0;
        float max_y3 = 0;

        /**
         * Attribute ids read by initAttributes; the index comments match the indices passed to the
         * TypedArray getters, so reordering needs those calls changed too.
         */
        int[] attrsArray = {
                android.R.attr.layout_width, 	// 0
                android.R.attr.layout_height, 	// 1
                R.attr.forceTextSize, 			// 2
                R.attr.repTextSize, 			// 3
                R.attr.labelTextSize,			// 4
                R.attr.messageTextSize			// 5
        };

        /**
         * Starts as an empty Exercise so init and onDraw have texts to measure before setData
         * supplies real data.
         */
        private Exercise exercise = new Exercise();

        int layout_width;
        int layout_height;
        int starty=0;

        int forceTextSize;
        int repTextSize;
        int labelTextSize;
        User userVO;

        private String warning_streps_tightened; 		
        private String warning_decrease_load; 			
        private String please_start_exercise; 			
        private int msg_countdown = 10;

        int alertTextSize;
        private Context ctx;


        public CircleBar(Context context) {
            super(context);
            ctx = context;
            initAttributes(context, null);
        }

        public CircleBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            ctx = context;
            initAttributes(context, attrs);
        }

        public CircleBar(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            ctx = context;
            initAttributes(context, attrs);
        }

        /**
         * Order matters: updateMaxAllowed sets maxfactor before init rebuilds the gradient from
         * it, then invalidate requests a redraw; updateMaxAllowed reads the user directly, so it
         * must not be null.
         */
        public void setUserVO(User userVO){
            this.userVO = userVO;
            updateMaxAllowed();
            init();
            this.invalidate();
        }

        /**
         * Reads sizes from the declared layout attributes, with -1 when absent, and fixes the
         * geometry once: the center sits at half the declared width and height, and the radius is
         * half the height, so a 400 by 300 px layout gives center (200,150), radius 150 and inner
         * radius 127; the measured size is never consulted, and match_parent or wrap_content yield
         * negative values.
         */
        private void initAttributes(Context context, AttributeSet attrs){
            TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);
            layout_width = ta.getLayoutDimension(0, -1);
            layout_height = ta.getLayoutDimension(1, -1);
            forceTextSize = ta.getDimensionPixelSize(2, -1);
            repTextSize = ta.getDimensionPixelSize(3, -1);
            labelTextSize = ta.getDimensionPixelSize(4, -1);
            alertTextSize = ta.getDimensionPixelSize(5, -1);
            // Recycled only after all six values are read, since the TypedArray cannot be used
            // afterwards.
            ta.recycle();
            center_x = layout_width/2;
            center_y = layout_height/2;
            radius = layout_height/2;
            smallradius= (int) (radius*0.85);
            // Bounding square of the outer circle, used by drawArc for the pie slice.
            oval.set(center_x-radius, center_y-radius, center_x+radius, center_y+radius);
            labelCurrent = context.getString(R.string.Current_load);
            labelRepetitions = context.getString(R.string.Repetitions);
            // Full layout area into which the shadow bitmap is stretched.
            layoutRec = new Rect(0,0,layout_width,layout_height);
            // The labels must be loaded before init, which measures them.
            init();

        }
        /**
         * Copies the unit text and derives maxfactor, e.g. weight 150 with maxAllowed 300 gives
         * 0.5, while weight 450 gives 1.5, capped to 1.
         */
        public void updateMaxAllowed(){
            this.unit = userVO.getUnit_string();
            float weight = userVO.getCalculatedWeight();
            maxfactor = weight/maxAllowed;
            if(maxfactor>1){maxfactor=1.0f;}
        }

        /**
         * Rebuilds the paints, loads the font and both bitmaps, and measures initial texts so that
         * bounds are valid before data arrives; runs from the constructors and again from
         * setUserVO.
         */
        private void init() {
            warning_streps_tightened = ctx.getString(R.string.warning_streps_tightened);
            warning_decrease_load = ctx.getString(R.string.warning_decrease_load);
            please_start_exercise = ctx.getString(R.string.please_start_exercise);

            Typeface bdcn = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeueLTPro-BdCn.otf");

            cpaint = new Paint();
            cpaint.setColor(Color.RED);
            cpaint.setStrokeWidth(0);
            cpaint.setStyle(Paint.Style.FILL);
            cpaint.setAntiAlias(true);

            cInnerpaint = new Paint();
            cInnerpaint.setColor(Color.parseColor("#fcfefe"));
            cInnerpaint.setStrokeWidth(0);
            cInnerpaint.setStyle(Paint.Style.FILL);
            cInnerpaint.setAntiAlias(true);

            cBlankpaint = new Paint();
            cBlankpaint.setColor(Color.BLUE);
            cBlankpaint.setStrokeWidth(0);
            cBlankpaint.setStyle(Paint.Style.FILL);
            cBlankpaint.setAntiAlias(true);

            redpaint = new Paint(); 
            redpaint.setColor(Color.RED);
            redpaint.setStrokeWidth(0);
            redpaint.setStyle(Paint.Style.FILL);
            redpaint.setAntiAlias(true);

            curentTextPaint = new Paint();
            curentTextPaint.setColor(Color.parseColor("#09303f"));
            curentTextPaint.setTextSize(forceTextSize);
            curentTextPaint.setAntiAlias(true);
            curentTextPaint.setTextAlign(Paint.Align.CENTER);
            curentTextBounds = new Rect();
            curentTextPaint.setTypeface(bdcn);
            // Initial bounds come from the placeholder exercise; setProc and setData measure
            // again.
            curentTextPaint.getTextBounds(this.exercise.getMaxLoadString(), 0, this.exercise.getMaxLoadString().length(), curentTextBounds);

            curentLabelPaint = new Paint();
            curentLabelPaint.setColor(Color.parseColor("#13617e"));
            curentLabelPaint.setTextSize(labelTextSize);
            curentLabelPaint.setAntiAlias(true);
            curentLabelPaint.setTextAlign(Paint.Align.CENTER);
            curentLabelBounds = new Rect();
            curentLabelPaint.setTypeface(bdcn);
            curentLabelPaint.getTextBounds(this.labelCurrent, 0, this.labelCurrent.length(), curentLabelBounds);

            repTextPaint = new Paint();
            repTextPaint.setColor(Color.parseColor("#09303f"));
            repTextPaint.setTextSize(repTextSize);
            repTextPaint.setAntiAlias(true);
            repTextPaint.setTextAlign(Paint.Align.CENTER);
            repTextBounds = new Rect();
            repTextPaint.setTypeface(bdcn);
            // Repetition bounds start from a single digit until setData measures the real count.
            repTextPaint.getTextBounds("0", 0, 1, repTextBounds);

            repLabelPaint = new Paint();
            repLabelPaint.setColor(Color.parseColor("#13617e"));
            repLabelPaint.setTextSize(labelTextSize);
            repLabelPaint.setAntiAlias(true);
            repLabelPaint.setTextAlign(Paint.Align.CENTER);
            repLabelBounds = new Rect();
            repLabelPaint.setTypeface(bdcn);
            repLabelPaint.getTextBounds(this.labelRepetitions, 0, this.labelRepetitions.length(), repLabelBounds);


            warningTextPaint = new Paint();
            warningTextPaint.setColor(Color.WHITE);
            warningTextPaint.setTextSize(alertTextSize);
            warningTextPaint.setAntiAlias(true);
            warningTextPaint.setTextAlign(Paint.Align.CENTER);
            warningTextBounds = new Rect();
            warningTextPaint.setTypeface(bdcn);
            warningTextPaint.getTextBounds(warning_streps_tightened, 0, this.warning_streps_tightened.length(), warningTextBounds);
            // bitmapPaint
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);

            // Gap between stacked text lines: 5 dp in pixels.
            textMargin = (int) (5*one);
            Resources res = getResources();
            circleShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.circle_shadow);
            max_force_arrow = BitmapFactory.decodeResource(res, R.drawable.max_force_arrow);

            // The two sweep gradient colours, blue then green.
            int[] colors = new int[] { Color.rgb(0, 185, 255), Color.rgb(12, 214, 50)};

            // Gradient positions are fractions of a full turn, clockwise from 3 o'clock, the same
            // start drawArc uses at angle 0; the blend spans half to one and a half times
            // maxfactor, so 0.5 blends from 0.25 to 0.75 of the circle and 1 from 0.5 to 1.
            float maxposfactor_start = (float) (maxfactor*0.5);
            float maxposfactor_end   = (float) (maxfactor*1.5);
            if(maxposfactor_end>1.0f){ maxposfactor_end = 1.0f; }
            float[] positions = new float[] { maxposfactor_start, maxposfactor_end };
            // Centered on the gauge center, so init must run after center_x and center_y are set.
            SweepGradient gradient = new SweepGradient(center_x, center_y, colors, positions);

            this.cpaint.setShader(gradient);
        }

        /**
         * Maps a percentage to degrees, e.g. 25 gives 90, and raises the peak when it is exceeded;
         * at 90 degrees the peak point lies straight below the center because screen y grows
         * downward. The current-text bounds are measured again for the number.
         */
        public void setProc(int _proc) {
            this.proc = _proc;
            curentTextPaint.getTextBounds(Integer.toString(this.proc), 0, Integer.toString(proc).length(), curentTextBounds);
            this.angle = (float) (this.proc*3.6);
            if(angle>max_angle){
                max_angle = angle;
                max_x = (float) (center_x + radius*Math.cos(Math.toRadians(this.max_angle)));
                max_y = (float) (center_y + radius*Math.sin(Math.toRadians(this.max_angle)));
            }
            this.invalidate(); 

        }

        /**
         * Does the same angle and peak update as setProc, and also stores the exercise whose texts
         * onDraw draws, measuring its load and repetition strings again; the peak only grows here,
         * and checkData clears it when the exercise is idle.
         */
        public void setData(int _proc, Exercise ex) {
            this.proc = _proc;
            this.exercise = ex;
            curentTextPaint.getTextBounds(ex.getCurrentLoadString(), 0, ex.getCurrentLoadString().length(), curentTextBounds);
            repTextPaint.getTextBounds(ex.getREPString(), 0, ex.getREPString().length(), repTextBounds);
            this.angle = (float) (this.proc*3.6); 
            if(angle>max_angle){
                max_angle = angle;

                max_x =  (float) (center_x + radius*Math.cos(Math.toRadians(this.max_angle)));
                max_y =  (float) (center_y + radius*Math.sin(Math.toRadians(this.max_angle)));

            }


            this.invalidate();
        }

        /**
         * Fills the whole circle red and writes msg line by line in white, centered horizontally.
         * The first baseline is the center minus (lines-1)/2 line heights with integer division,
         * so 3 lines start one height above center while 2 lines start at center. Each following
         * line goes down by the height of the line just drawn plus textMargin.
         */
        public void showMessage(Canvas canvas, String msg){
            canvas.drawCircle(center_x, center_y, radius, redpaint);
            warningTextPaint.getTextBounds(msg, 0, msg.length(), warningTextBounds);
            // The paint is shared with showBlueMessage, so the colour is set on every call.
            warningTextPaint.setColor(Color.WHITE);
            String smsg[] = msg.split("\n");
            int y = center_y - ((smsg.length-1)/2) * warningTextBounds.height();

            for (String line : smsg) {
                canvas.drawText(line, center_x, y, warningTextPaint);
                warningTextPaint.getTextBounds(line, 0, line.length(), warningTextBounds);
                y = y + warningTextBounds.height() + textMargin;
            }

        }
        /**
         * Uses the same line layout as showMessage, but on the light inner fill under the shadow
         * overlay, with dark blue text.
         */
        public void showBlueMessage(Canvas canvas, String msg){
            canvas.drawCircle(center_x, center_y, radius, cInnerpaint);
            canvas.drawBitmap(circleShadowBitmap, (Rect)null,layoutRec,null);

            warningTextPaint.getTextBounds(msg, 0, msg.length(), warningTextBounds);
            warningTextPaint.setColor(Color.parseColor("#13617e"));
            String smsg[] = msg.split("\n");
            int y = center_y - ((smsg.length-1)/2) * warningTextBounds.height();

            for (String line : smsg) {
                canvas.drawText(line, center_x, y, warningTextPaint);
                warningTextPaint.getTextBounds(line, 0, line.length(), warningTextBounds);
                y = y + warningTextBounds.height() + textMargin;
            }

        }

        /**
         * Draws a message and returns false when the gauge should not be drawn. Idle shows the
         * rest time and clears the peak, so the next set starts from zero. Tired or loose straps
         * show a red warning only when the user's smart filter is on. userVO is read only in those
         * two warning branches.
         */
        private boolean checkData(Canvas canvas){
            if(exercise.isIdle()){
                this.showBlueMessage(canvas, this.exercise.getIdleTimeString()+"\n"+ctx.getString(R.string.REST_TIME));
                max_angle = 0f;
                msg_countdown = 10;
                return false;
            }else if(exercise.isTired()&&this.userVO.getSmart_filter_usage()){
                msg_countdown--;
                this.showMessage(canvas, warning_decrease_load);
                return false;
            }else if(exercise.isNotTight()&&this.userVO.getSmart_filter_usage()){
                msg_countdown--;
                this.showMessage(canvas,  warning_streps_tightened);
                return false;
            }else{
                msg_countdown = 10;
            }
            return true;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The gauge needs checkData to pass and at least one repetition.
            if(checkData(canvas)&&exercise.getNum()>0){

                canvas.drawCircle(center_x, center_y, radius, cInnerpaint);
                // Pie slice from 3 o'clock, clockwise by angle, with the gradient paint; the
                // smaller circle drawn next leaves only a ring of it.
                canvas.drawArc(oval, 0, angle, true, cpaint);
                // Peak line from the center to the outer edge at max_angle, in the repetition
                // label colour.
                canvas.drawLine(center_x, center_y,max_x,max_y,repLabelPaint);
                canvas.drawCircle(center_x, center_y, smallradius, cInnerpaint);
                // rotate the max force arrow to the maximum angle reached
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.rotate(max_angle, center_x, center_y);
                // Before rotation the arrow's right edge touches the inner circle at 3 o'clock,
                // centered on the horizontal center line; rotating by max_angle carries it to the
                // peak.
                canvas.drawBitmap(max_force_arrow, center_x+smallradius-max_force_arrow.getWidth(), center_y-max_force_arrow.getHeight()/2, bitmapPaint );
                canvas.restore();


                canvas.drawBitmap(circleShadowBitmap, (Rect)null,layoutRec,bitmapPaint);


                // The text stack starts 10 dp above center, and each step adds the next item's
                // measured height plus textMargin, e.g. a 30 px label with a 10 px margin moves
                // the baseline 40 px down.
                this.starty = (int) (center_y-10*one);

                canvas.drawText(exercise.getCurrentLoadString(), center_x, this.starty, curentTextPaint);
                this.starty = this.starty + curentLabelBounds.height() + textMargin;
                // Units containing kg get 5 dp more space under the load value.
                if (this.unit.contains("kg")){
                    this.starty = (int) (this.starty + 5*one);
                }

                canvas.drawText(this.labelCurrent, center_x, this.starty, curentLabelPaint);
                this.starty = this.starty + repTextBounds.height() + textMargin;
                canvas.drawText(exercise.getREPString(), center_x, this.starty, repTextPaint);
                this.starty = this.starty + repLabelBounds.height() + textMargin;
                canvas.drawText(this.labelRepetitions, center_x, this.starty, repLabelPaint);


            }else if(exercise.getNum()==0){
                // Also reached when checkData has just drawn a message; with no repetitions, the
                // start prompt is painted over it.
                this.showBlueMessage(canvas, please_start_exercise);
            }

        }

        /**
         * The float limit is returned widened to double.
         */
        public double getMaxAllowed() {
            return maxAllowed;
        }

        public void setMaxAllowed(int maxAllowed) {
            this.maxAllowed = maxAllowed;
        }

        /**
         * Frees both bitmaps; onDraw draws them, so call this only once the view will not draw
         * again.
         */
        public void onClose() {
            if(this.circleShadowBitmap!=null){this.circleShadowBitmap.recycle();}
            if(this.max_force_arrow!=null){this.max_force_arrow.recycle();}
        }
    }
