/*
 * Stores an exercise pattern's thresholds in the exercisepattern table through ORMLite.
 * Exercise.checkDirection starts a repetition only on a rise above start_treshold, which defaults
 * to 8; rpt_treshold defaults to 5.
 */
package si.pd.vo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import si.pd.model.BaseEntity;

@DatabaseTable(tableName = "exercisepattern")
public class ExercisePatternVO extends BaseEntity {

	@DatabaseField(generatedId = true)
	private int pattern_id;
	
	@DatabaseField(canBeNull = false)
	private int start_treshold = 8;

	@DatabaseField(canBeNull = false)
	private int rpt_treshold = 5;

	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public ExercisePatternVO() {

	}

	public void setStart_treshold(int min_treshold) {
		this.start_treshold = min_treshold;
	}
	
	public void setRpt_treshold(int rpt_treshold) {
		this.rpt_treshold = rpt_treshold;
	}

	public int getStart_treshold() {
		return this.start_treshold;
	}

	public int getRpt_treshold() {
		return this.rpt_treshold;
	}
}
