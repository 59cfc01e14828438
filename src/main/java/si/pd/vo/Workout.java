/*
 * ORMLite entity for the "workout" table: the full constructor fills every column, and the getters
 * turn the stored kg and seconds into display values. The load getters take the User whose unit
 * chooses between kg and truncated lbs; the time getters give h:mm:ss strings, and getWorkoutDate
 * uses the device's date format.
 */
package si.pd.vo;

import android.content.Context;
import android.text.format.DateFormat;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import si.pd.model.BaseEntity;

/**
 * One finished workout. Loads are stored in kg and times in seconds.
 */
@DatabaseTable(tableName = "workout")
public class Workout extends BaseEntity {

	/**
	 * Set by the database on insert.
	 */
	@DatabaseField(generatedId = true)
	private int workout_id;

	@DatabaseField
	public Integer rep;

	@DatabaseField
	private int average_load;

	@DatabaseField
	private int max_load;

	@DatabaseField
	public Integer rpm;

	@DatabaseField
	private int total_load;

	@DatabaseField
	private int workout_time;

	@DatabaseField
	private int rest_time;

	@DatabaseField
	private int total_time;

	/**
	 * Stored as milliseconds in a long column; HomeActivity sorts the workouts on this column.
	 */
	@DatabaseField(dataType=DataType.DATE_LONG)
	public Date started;

	/**
	 * The row stores only the user's id column.
	 */
	@DatabaseField(foreign = true)
	public User user;

	/**
	 * ORMLite uses this constructor to build the rows it reads.
	 */
	public Workout() {

	}

	public Workout(int rep, int average_load, int max_load, int rpm, int total_load,
			int workout_time, int rest_time, int total_time, Date started, User user) {
		this.rep = rep;
		this.average_load = average_load;
		this.max_load = max_load;
		this.rpm = rpm;
		this.total_load = total_load;
		this.workout_time = workout_time;
		this.rest_time = rest_time;
		this.total_time = total_time;
		this.started = started;
		this.user = user;
	}

	/**
	 * Pounds are truncated, as in Exercise: 50 kg * 2.2046 = 110.23 gives 110.
	 */
	private static int convert(int kg, User u) {
		// The unit is read on each call, so switching the user's unit changes every later result
		// without touching the stored values.
		return (u.getUnit() == User.UNIT_LBS) ? Double.valueOf(kg*2.2046).intValue() : kg;
	}

	public int getConvertetAverageValue(User u) {
		return convert(average_load, u);
	}

	public int getConvertetMaxValue(User u) {
		return convert(max_load, u);
	}

	public int getConvertetTotalLoadValue(User u) {
		return convert(total_load, u);
	}

	/**
	 * 3725 s gives "1:02:05".
	 */
	private static String getTimeString(int timeInseconds) {
		// Minutes come from the remainder after whole hours, so 125 s gives "0:02:05"; hours are
		// not padded.
		return String.format("%d:%02d:%02d", timeInseconds / 3600, (timeInseconds % 3600) / 60,
				timeInseconds % 60);
	}

	public String getWorkoutTime() {
		return getTimeString(workout_time);
	}

	public String getRestTime() {
		return getTimeString(rest_time);
	}

	public String getTotalTime() {
		return getTimeString(total_time);
	}

	public String getWorkoutDate(Context ctx) {
		return DateFormat.getDateFormat(ctx).format(started);
	}
}
