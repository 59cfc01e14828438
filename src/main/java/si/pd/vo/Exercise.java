/*
 * Tracks one workout session from a stream of load readings, split into sets separated by idle
 * spells. Each reading goes to add, which keeps the idle count and the running average and
 * maximum, and calls checkDirection; a rise followed by enough falls makes updateData count a
 * repetition, refresh total load and RPM, and write to the TextViews. A Timer task posts to a
 * Handler every 100 ms, and that Handler adds elapsed time to workout or idle time while playing
 * and shows the clock. When auto pause sees a long run of zero readings, endWorkout folds the set
 * into the total_* fields and resets it, and the next non-zero reading calls startWorkout. Call
 * start before feeding readings; getWorkout builds the summary from the totals.
 */
package si.pd.vo;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import si.pd.logic.Convolution;
import si.pd.logic.RPMCalc;
import si.pd.logic.TightenedStraps;
import si.pd.logic.Tired;
import si.brimenix.smartlink.R;

public class Exercise {

	/**
	 * Fixed activity multiplier used by calculateCal.
	 */
	private static float MET = 4.3f;

	public static int STATUS_STOP = 0;
	public static int STATUS_PLAY = 1;
	public static int STATUS_PAUSED = 2; 
	
	public static final int DIRECTION_DOWN = 0;

	public static final int DIRECTION_UP = 1;

	public static final int DIRECTION_IDLE = 2;

	/**
	 * Size of the RPM history; the RPM colour is set only once rpmConv.getNum() equals this.
	 */
	private static int RPM_HISTORY_TRESHOLD = 3;

	/**
	 * Set by initCal; constructors that skip initCal leave it 0, so calculateCal then gives 0.
	 */
	private float RMR;

	User userVO;

	/**
	 * local_* fields describe the current set and are cleared by endWorkout; total_* fields
	 * accumulate over closed sets.
	 */
	private int local_rep = 0;

	private int local_average_load = 0;

	private int local_max_load = 0;

	private int local_rpm = 0;

	private int prpm = 0;

	private int local_kcal = 0;

	private int local_num = 0;

	private int local_sum = 0;
	
	/**
	 * Latest reading in kg. local_pval is the previous non-idle reading, which checkDirection
	 * compares against.
	 */
	private int local_cval = 0;

	private int local_pval = 0;

	private int t_workout = 0;

	private int total_workout_time = 0;

	private int t_rest = 0;

	private int t_total = 0;

	private int total_time = 0;

	private Double local_total_load = 0.0;

	private int total_load = 0;

	private int total_rep = 0;

	private int total_average_load = 0;

	private int total_max_load = 0;

	private int total_rpm = 0;

	private int total_workouts = 0;

	private int total_num = 0;

	private int total_kcal = 0;

	/**
	 * Assumed body-fat fractions that initCal uses to estimate fat-free mass.
	 */
	private float body_fat_proc_man = 0.21f;
	private float body_fat_proc_woman = 0.27f;

	private float FFM = 0f;

	private Date started;
	
	private ArrayList<DataPoint> points;

	public TextView time_tv;

	public TextView cal_tv;

	public TextView rpm_tv;

	public TextView average_tv;

	private int direction = DIRECTION_DOWN;

	/**
	 * The time of the last tick
	 */
	public long startWorkouttime = 0L;
	/**
	 * Set to -1 by add on any active reading, and to the current time by endWorkout when it closes
	 * a set; the handler counts idle time only while it is above 0.
	 */
	public long idleTimeStart = 0L;
	public long startPausetime = 0L;

	public long t_rest_long = 0;
	public long t_workout_long = 0;
	public long connectedTime = 0;

	/**
	 * Idle milliseconds summed by the handler and cleared by an active reading; t_idle_seconds
	 * moves into t_rest in startWorkout or endWorkout.
	 */
	long t_idle_long = 0L;
	int t_idle_seconds = 0;

	/**
	 * isIdle turns true on the 31st consecutive counted zero reading.
	 */
	final public static int IDLE_TRESHOLD_POINTS = 30;

	/**
	 * Number of falling readings after a qualifying rise that counts as one repetition.
	 */
	final public static int POINTS_DOWN_TRESHOLD = 5;

	private int status = STATUS_STOP;

	// Create Handler to update clock text
	final Handler h = new Handler(new Handler.Callback() {
		// Each tick adds the time since the previous stamp, about 100 ms, to idle time if idle
		// timing has begun, and otherwise to workout time. It then moves the stamp forward so no
		// span is counted twice; ten ticks raise t_workout by 1. The clock shows t_workout, so it
		// holds still during idle spells. Returning false lets the Handler continue its normal
		// dispatch.
		public boolean handleMessage(Message msg) {

			if (status == STATUS_PLAY) {

				if (isIdle() && idleTimeStart > 0) {
					t_idle_long += (System.currentTimeMillis() - idleTimeStart);
					idleTimeStart = System.currentTimeMillis();
					t_idle_seconds = (int) (t_idle_long / 1000);
				} else {

					t_workout_long += (System.currentTimeMillis() - startWorkouttime);
					t_workout = (int) (t_workout_long / 1000);
					startWorkouttime = System.currentTimeMillis();
				}
				time_tv.setText(getTimeString(t_workout));
			}
			return false;
		}
	});

	/**
	 * start replaces this Timer before scheduling anything; stop cancels whichever one is current.
	 */
	Timer timer = new Timer();
	/**
	 * Consecutive zero readings seen while auto pause is on and status is PLAY.
	 */
	private int idleCounter = 0;
	/**
	 * Falling readings since the last rise above the start threshold.
	 */
	private int points_down = 0;

	/**
	 * Runs on the Timer's background thread and only posts an empty message, so the view update
	 * happens in the Handler's thread.
	 */
	class updateTimeTask extends TimerTask {
		public void run() {
			h.sendEmptyMessage(0);
		}
	}

	/**
	 * Leaves the TextViews and exercisePatternVO null and RMR at 0, although add and
	 * checkDirection use those views and the pattern.
	 */
	public Exercise() {
		userVO = new User();
		started = new Date();
		points = new ArrayList<DataPoint>();
		// Tired receives half the weight in kg, the same level that isTired compares the current
		// reading with.
		tired = new Tired(1, 3, 3, userVO.getCalculatedWeight() / 2);
		tightenedStraps = new TightenedStraps(3);
	}

	/**
	 * The only constructor that sets the views and calls initCal, as a live session displaying
	 * data needs.
	 */
	public Exercise(TextView _time_tv, TextView _cal_tv, TextView _rpm_tv,
			TextView _average_tv, User user, ExercisePatternVO _epv) {
		time_tv = _time_tv;
		cal_tv = _cal_tv;
		rpm_tv = _rpm_tv;
		average_tv = _average_tv;
		local_num = 0;
		local_total_load = 0.0;
		userVO = user;
		started = new Date();
		points = new ArrayList<DataPoint>();
		exercisePatternVO = _epv;
		tired = new Tired(1, 3, 3, userVO.getCalculatedWeight() / 2);
		tightenedStraps = new TightenedStraps(3);
		initCal();
	}

	/**
	 * Uses default pattern thresholds but sets no views and skips initCal, so RMR stays 0.
	 */
	public Exercise(User user) {
		points = new ArrayList<DataPoint>();
		userVO = user;
		started = new Date();
		exercisePatternVO = new ExercisePatternVO();
		tired = new Tired(1, 3, 3, userVO.getCalculatedWeight() / 2);
		tightenedStraps = new TightenedStraps(3);
	}

	/**
	 * Uses the raw stored weight without converting it to kg. For a man weighing 80, FFM is 80 ×
	 * 0.79 = 63.2 and RMR is 370 + 21.6 × 63.2 = 1735.12.
	 */
	public void initCal() {
		if (userVO.isMan()) {
			FFM = (userVO.getWeight() * (1 - body_fat_proc_man));
		} else {
			FFM = (userVO.getWeight() * (1 - body_fat_proc_woman));
		}
		RMR = (float) (370 + 21.6 * FFM);
	}

	public void calculateCal() {
		// RMR is per day, so workout seconds are scaled to days. For example, RMR 1735.12, MET 4.3
		// and 600 s give 51 after truncation.
		local_kcal = (int) ((RMR * MET * t_workout) / (3600f * 24));

	}

	/**
	 * Divides the summed per-set averages and RPMs by total_num, the number of closed sets. With
	 * no closed set, the integer division by 0 throws ArithmeticException and an empty Workout is
	 * returned instead.
	 */
	public Workout getWorkout() {
		Workout w = null;
		try {
			w = new Workout(total_rep, 
					total_average_load / total_num,
					total_max_load, total_rpm / total_num,
					total_load, total_workout_time, t_rest,
					total_workout_time + t_rest,
					started, userVO);
		} catch (Exception e) {
			w = new Workout();
		}

		return w;
	}

	
	/**
	 * Loads are kept in kg; for pound users the converted getters multiply by 2.2046 and truncate,
	 * so 50 kg shows as 110.
	 */
	public int getConvertedLastValue() {
		return (userVO.getUnit() == User.UNIT_LBS) ? Double.valueOf(local_cval*2.2046).intValue() : local_cval;
	}	
	public int getValueInKg() {
		return local_cval;
	}	
	
	public int getConvertetAverageValue() {
		return (userVO.getUnit() == User.UNIT_LBS) ? Double.valueOf(local_average_load*2.2046).intValue() : local_average_load;
	}

	public int getConvertetMaxValue() {
		return (userVO.getUnit() == User.UNIT_LBS) ? Double.valueOf(local_max_load*2.2046).intValue() : local_max_load;
	}

	public int getConvertetTotalLoadValue() {
		return (userVO.getUnit() == User.UNIT_LBS) ? Double.valueOf(local_total_load*2.2046).intValue() : local_total_load.intValue();
	}

	/**
	 * Same conversion for any user and value, with that user's unit label appended.
	 */
	public static String getConvertedLoadString(User u, Double val) {
		return (u.getUnit() == User.UNIT_LBS) ? String.valueOf(Double.valueOf(val*2.2046).intValue())+" "+u.getUnit_string() : String.valueOf(val.intValue())+" "+u.getUnit_string();
	}

	/**
	 * endWorkout must run before status becomes STOP, because it closes the set only while status
	 * is PLAY or PAUSED.
	 */
	public void stop() {
		timer.cancel();
		endWorkout();
		status = STATUS_STOP;
	}
	
	/**
	 * The handler accrues time only while status is PLAY, so time stops counting from here.
	 */
	public void pause() {
		startPausetime = System.currentTimeMillis();
		status = STATUS_PAUSED;
	}

	public boolean isPaused() {
		return status == STATUS_PAUSED;
	}

	public boolean isStarted() {
		return status != STATUS_STOP;
	}

	/**
	 * Moving the stamp forward keeps the paused span out of the next tick's workout time.
	 */
	public void resume() {
		startWorkouttime = System.currentTimeMillis();
		status = STATUS_PLAY;
	}

	public int getNum() {
		return local_num;
	}

	public void setNum(int num) {
		this.local_num = num;
	}

	/**
	 * Whole hours are dropped: 3725 s leaves 125 s, which shows as "02:05".
	 */
	private String getTimeString(int timeInseconds) {
		int remainder = timeInseconds % 3600;
		int minutes = remainder / 60;
		int seconds = remainder % 60;
		return String.format("%02.0f:%02.0f", (float) minutes,
				(float) seconds);
	}

	public void start() {
		this.startWorkouttime = System.currentTimeMillis();
		status = STATUS_PLAY;
		// A cancelled Timer cannot be scheduled again, so each start needs a new one; the one it
		// replaces is cancelled, so its thread ends.
		timer.cancel();
		timer = new Timer();
		timer.schedule(new updateTimeTask(), 0, 100);

	}

	/**
	 * Strictly greater than the threshold, so it is true only from the 31st zero reading on.
	 */
	public boolean isIdle() {
		return (idleCounter > IDLE_TRESHOLD_POINTS);
	}

	public String getIdleTimeString() {
		return getTimeString(t_idle_seconds);
	}
	
	/**
	 * Only stores the point; unlike add, it updates no statistics.
	 */
	public void addPoint(DataPoint dp) {
		points.add(dp);
	}
	
	public ArrayList<DataPoint> getPoints() {
		return points;
	}

	/**
	 * Idle bookkeeping comes first, so a reading that makes the session idle is already left out
	 * of the averages and repetition detection.
	 */
	public void add(DataPoint dp) {
		local_cval = dp.getVal();
		//idle counter
		if (local_cval == 0 && userVO.getAuto_pause() && status == STATUS_PLAY) {
			idleCounter++;
			// If endWorkout closes the set, it stamps idleTimeStart, so later zero readings in the
			// same spell skip this call.
			if (isIdle() && idleTimeStart == -1L) {
				endWorkout();
			}
		} else {
			// Values above -1 mean a set was closed, or the session has just begun with the
			// initial 0, so this active reading starts a new set.
			if (idleTimeStart > -1L) {
				startWorkout();
			}
			idleTimeStart = -1L;
			t_idle_long = 0L;
			idleCounter = 0;
		}

		if (!isIdle()) {

			local_sum += local_cval;
			local_num += 1;
			// Running integer mean; for example, readings 10, 20 and 25 give 55 / 3 = 18.
			local_average_load = local_sum / local_num;
			average_tv.setText(getConvertetAverageValue() + " "
					+ userVO.getUnit_string());

			if (dp.getVal() > local_max_load) {
				local_max_load = dp.getVal();
			}

			// The first reading of a set is not compared with the value left over from before it.
			if (local_num > 1) {
				checkDirection(local_pval, local_cval);
			}
			calculateAlgorithms();
			// Saved after the check so the next reading compares against this one.
			local_pval = local_cval;

		}
	}

	private Tired tired;

	private TightenedStraps tightenedStraps;

	/**
	 * Feeds each non-idle reading to both detectors, whose state isTired and isNotTight then read.
	 */
	private void calculateAlgorithms() {
		// check if Tired
		tired.add((double) local_cval);
		tightenedStraps.check(local_cval);
		
	}

	/**
	 * Also needs the current reading above half the weight in kg, which is above 40 for an 80 kg
	 * user.
	 */
	public boolean isTired() {
		return tired.isTired() && (local_cval > (userVO.getCalculatedWeight()/2));
	}
	public boolean isNotTight() {
		return tightenedStraps.isNotTight();
	}

	/**
	 * Closes a set only when it has readings and workout time and the session is playing or
	 * paused: its figures go into the totals, and the set, the RPM helpers and the detectors are
	 * reset. Separately, any idle seconds move into rest time.
	 */
	private void endWorkout() {
		if (local_num > 0 && t_workout_long > 0 && (status == STATUS_PLAY || status == STATUS_PAUSED)) {
			this.idleTimeStart = System.currentTimeMillis();
			total_workout_time += t_workout;
			total_workouts++;
			total_rep += local_rep;
			total_rpm += local_rpm;
			// Compound assignment casts the sum back to int, so fractions are truncated.
			total_load += local_total_load;
			// Per-set averages are summed here and divided by total_num in getWorkout.
			total_average_load += local_average_load;
			if (local_max_load > total_max_load) {
				total_max_load = local_max_load;
			}
			total_kcal += local_kcal;
			total_num++;

			t_workout_long = 0L;
			local_total_load = 0.0;
			local_kcal = 0;
			local_rpm = 0;
			local_average_load = 0;
			local_sum = 0;
			local_rep = 0;
			// Fresh RPM helpers keep the previous set's pace out of the next set.
			rpmConv = new Convolution(RPM_HISTORY_TRESHOLD);
			prpm = 0;
			tired.reset(false);
			tightenedStraps.resetAll();
			rpmCalc = new RPMCalc();
		}

		// This can run even when no set was closed, for example from stop.
		if (t_idle_seconds > 0) {
			tired.reset(true);
			tightenedStraps.resetAll();
			t_rest += t_idle_seconds;
			t_idle_seconds = 0;
		}
	}

	/**
	 * Shows local_rpm in the neutral colour; that value is 0 if endWorkout has just cleared it.
	 * The stamp restarts so idle time is not counted as workout time.
	 */
	private void startWorkout() {
		local_num = 0;
		t_rest += t_idle_seconds;
		t_idle_seconds = 0;
		rpm_tv.setText(local_rpm + "");
		rpm_tv.setTextColor(rpm_tv.getResources().getColor(
				R.color.text_data_color));
		cal_tv.setText("" + getConvertetTotalLoadValue() + " " + userVO.getUnit_string());
		startWorkouttime = System.currentTimeMillis();

	}

	/**
	 * True once the current fall has counted a repetition; the next qualifying rise clears it, so
	 * each rise and fall counts once.
	 */
	private boolean updated = false;
	long ptRPM = 0;
	public ExercisePatternVO exercisePatternVO;
	
	/**
	 * Equal readings, and rises at or below the start threshold, change nothing. With threshold 8,
	 * readings 5, 12, 11, 10, 9, 8 and 7 mark a rise at 12 and then five falls, so 7 calls
	 * updateData.
	 */
	public void checkDirection(float oldVal, float newVal) {
		// if direction up change it (up must be larger then start threshold)
		if (newVal > oldVal && newVal > exercisePatternVO.getStart_treshold()) {
			points_down = 0;
			updated = false;
			direction = DIRECTION_UP;
		} else if (newVal < oldVal) {// if down counter counts points down
			direction = DIRECTION_DOWN;
			points_down++;
		}

		if (!updated) {
			if ( direction == DIRECTION_DOWN ) {
				if ( points_down >= POINTS_DOWN_TRESHOLD ) {
					updateData();
				}
			}
 		}

	}

	private RPMCalc rpmCalc = new RPMCalc();
	
	private Convolution rpmConv = new Convolution(RPM_HISTORY_TRESHOLD);

	private void updateData() {
		// new repetition
		try {
			this.setRep(getRep() + 1);
			tired.reset(false);
			tightenedStraps.newRepetition();

			// total load is average load times repetitions (rounded)
			local_total_load = (double) Math
					.round(local_average_load * local_rep);
			cal_tv.setText("" + getConvertetTotalLoadValue() + " " + userVO.getUnit_string());

			// update rpm
			rpmCalc.add();
			// RPM is shown only once RPMCalc holds as many repetitions as its window.
			if (rpmCalc.getNum() >= rpmCalc.window) {
				local_rpm = rpmCalc.getRPM();
				rpm_tv.setText(local_rpm + "");
				rpmConv.add((double) local_rpm);
			}
			
			// With a full history, the sign of getDiff picks the colour: neutral for 0, green for
			// positive, red for negative.
			if (rpmConv.getNum() == RPM_HISTORY_TRESHOLD) {
				if (rpmConv.getDiff() == 0) {
					rpm_tv.setTextColor(rpm_tv.getResources().getColor(
							R.color.text_data_color));
				} else if (rpmConv.getDiff() > 0) {
					rpm_tv.setTextColor(rpm_tv.getResources().getColor(
							R.color.good_green));
				} else {
					rpm_tv.setTextColor(rpm_tv.getResources().getColor(
							R.color.bad_red));
				}
			}

			updated = true;
		} catch (Exception e) {
			e.getLocalizedMessage();
		}

	}
	
	public int getRep() {
		return local_rep;
	}

	/**
	 * Counts only repetitions from sets that endWorkout has closed.
	 */
	public int getRepTotal() {
		return total_rep;
	}

	public void setRep(int rep) {
		this.local_rep = rep;
	}

	public int getPrpm() {
		return prpm;
	}

	public void setPrpm(int prpm) {
		this.prpm = prpm;
	}

	public int getKcal() {
		return local_kcal;
	}

	public void setKcal(int kcal) {
		this.local_kcal = kcal;
	}

	public int getT_total() {
		return t_total;
	}

	public void setT_total(int t_total) {
		this.t_total = t_total;
	}

	public int getMaxLoad() {
		return local_max_load;
	}

	public void setMaxLoad(int maxLoad) {
		this.local_max_load = maxLoad;
	}

	public String getMaxLoadString() {
		return getConvertetMaxValue() + " " + userVO.getUnit_string();
	}

	public String getCurrentLoadString() {
		return getConvertedLastValue() + " " + userVO.getUnit_string();
	}

	public String getREPString(){
		return local_rep+"";
	}
	
	public int get_t_workout() {
		return t_workout;
	}

	public int getIdleCounter() {
		return idleCounter;
	}

	public void setIdleCounter(int idleCounter) {
		this.idleCounter = idleCounter;
	}

}
