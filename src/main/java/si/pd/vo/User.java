/*
 * Stores the user profile as an ORMLite row in the user table: name, gender, birth year, weight
 * with its unit, the auto pause and smart filter switches, and a lazily loaded collection of
 * workouts. Weight is stored in the unit that w_unit names, and getCalculatedWeight converts it to
 * kg for the exercise logic. The label getters read Android string arrays through ctx, and they
 * return an empty string when ctx is null or the lookup fails.
 */
package si.pd.vo;

import android.content.Context;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import si.pd.model.BaseEntity;
import si.brimenix.smartlink.R;

@DatabaseTable(tableName = "user")
public class User extends BaseEntity {

	/**
	 * Unit and gender values are used as indexes into the label arrays read by
	 * getLabel.
	 */
	public static int UNIT_KG = 0;
	public static int UNIT_LBS = 1;

	public static int GENDER_MALE = 0;
	public static int GENDER_FEMALE = 1;

	@DatabaseField(generatedId = true)
	private int user_id;

	@DatabaseField(canBeNull = false)
	private boolean auto_pause = true;

	@DatabaseField(canBeNull = false)
	private boolean smart_filter_usage = true;

	@DatabaseField(canBeNull = false)
	private String name = "";

	@DatabaseField(canBeNull = false)
	private int gender = GENDER_MALE;

	@DatabaseField(canBeNull = false)
	private int birthyear = 0;

	@DatabaseField(canBeNull = false)
	private int weight = 0;

	@DatabaseField(canBeNull = false)
	private int w_unit = UNIT_KG;

	/**
	 * Not annotated, so it is never stored; getLabel needs it to reach the resources.
	 */
	public Context ctx;
	
	/**
	 * Stored as a long; among the constructors, only User(Context) sets it.
	 */
	@DatabaseField(dataType=DataType.DATE_LONG, format="yyyy-MM-dd HH:mm:ss")
	public Date created;
	
	/**
	 * WORKOUTS
	 */
	@ForeignCollectionField(eager=false)
	public ForeignCollection<Workout> workouts;
	
	public User() {

	}

	public User(Context ctx) {
		this.ctx = ctx;
		this.created = new Date();
	}

	public int getID() {
		return user_id;
	}

	public void setAuto_pause(boolean _auto_pause) {
		this.auto_pause = _auto_pause;
	}

	public boolean getAuto_pause() {
		return this.auto_pause;
	}

	public void setSmart_filter_usage(boolean _smart_filter_usage) {
		this.smart_filter_usage = _smart_filter_usage;
	}

	public boolean getSmart_filter_usage() {
		return this.smart_filter_usage;
	}

	public int getWeight() {
		return this.weight;
	}
	
	/**
	 * Pounds are divided by 2.2046 and truncated, so 176 lb gives 79 kg.
	 */
	public int getCalculatedWeight() {
		return (w_unit == UNIT_LBS) ? (int)(weight/2.2046) : weight;
	}
	
	public int getUnit() {
		return this.w_unit;
	}

	public void setWeight(int w) {
		this.weight = w;
	}

	public int getBirthYear() {
		return this.birthyear;
	}

	public void setBirthYear(int by) {
		this.birthyear = by;
	}

	public void switchAuto_pause() {
		try {
			this.auto_pause = !auto_pause;
		} catch (Exception e) {

		}
	}

	public void switchSmart_filter_usage() {
		try {

			this.smart_filter_usage = !smart_filter_usage;
		} catch (Exception e) {

		}
	}

	public void switchGender() {
		try {
			this.gender = (gender == GENDER_FEMALE) ? GENDER_MALE : GENDER_FEMALE;
		} catch (Exception e) {
		}
	}

	/**
	 * Only the unit flips and the number stays, so 80 kg becomes 80 lb.
	 */
	public void switchUnit() {
		try {
			this.w_unit = (w_unit == UNIT_LBS) ? UNIT_KG : UNIT_LBS;
		} catch (Exception e) {
		}
	}

	public String getAuto_pause_string() {
		String tmp = "";
		try {
			tmp = getLabel(this.auto_pause,
					R.array.pref_onoff_label);
		} catch (Exception e) {
		}
		return tmp;
	}

	public String getSmart_filter_string() {
		String tmp = "";
		try {
			tmp = getLabel(this.smart_filter_usage,
					R.array.pref_onoff_label);
		} catch (Exception e) {

		}
		return tmp;
	}

	public String getGender_string() {
		String tmp = "";
		try {
			tmp = getLabel(this.gender,
					R.array.pref_gender_label);
		} catch (Exception e) {

		}
		return tmp;
	}
	
	/**
	 * Any gender value other than GENDER_MALE counts as not male.
	 */
	public Boolean isMan() {
		return (gender == GENDER_MALE) ? true : false;
	}

	public String getUnit_string() {
		String tmp = "";
		try {
			tmp = getLabel(this.w_unit,
					R.array.pref_unit_label);
		} catch (Exception e) {

		}
		return tmp;
	}
	
	/**
	 * A weight of 0 or less shows as a dash before the unit.
	 */
	public String getWeight_string() {
		String tmp = "";
		try {
			tmp = (weight > 0) ? weight+" "+getUnit_string() : "- "+getUnit_string();
		} catch (Exception e) {

		}
		return tmp;
	}
	
	public String getWeightNumber_string() {
		String tmp = "";
		try {
			tmp = (weight > 0) ? weight+"" : "-";
		} catch (Exception e) {

		}
		return tmp;
	}
	

	public String getBirthYear_string() {
		String tmp = "-";
		try {
			tmp = (birthyear > 0) ? birthyear + "" : "-";

		} catch (Exception e) {

		}
		return tmp;
	}

	/**
	 * Uses key directly as the array index; a null ctx or an index outside the array is caught and
	 * yields an empty string.
	 */
	private String getLabel(int key, int id) {
		String tmp = "";
		try {
			String[] labels = ctx.getResources().getStringArray(id);
			tmp = labels[key];
		} catch (Exception e) {

		}
		return tmp;
	}

	/**
	 * false maps to index 0 and true to index 1 of the label array.
	 */
	private String getLabel(boolean key, int id) {
		String tmp = "";
		int idx = (key) ? 1 : 0;
		try {
			String[] labels = ctx.getResources().getStringArray(id);
			tmp = labels[idx];
		} catch (Exception e) {

		}
		return tmp;
	}
}
