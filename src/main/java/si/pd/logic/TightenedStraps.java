/*
 * Counts consecutive repetitions that contained at least one zero reading. check marks the current
 * repetition, newRepetition closes it, and isNotTight reports once the streak reaches the limit.
 */
package si.pd.logic;

public class TightenedStraps {
	int num_of_zeros = 0;
	int max_of_zeros = 3;
	
	boolean updated = false;
	
	public TightenedStraps(int _max_of_zeros) {
		max_of_zeros = _max_of_zeros;
	}

	public boolean isNotTight() {
		return num_of_zeros >= max_of_zeros;
	}
	
	

	public void check(double val) {
		// updated makes a repetition count at most once, however many zeros it has.
		if(val == 0 && !updated) {
			updated = true;
			num_of_zeros++;
		}
	}
	
	
	public void newRepetition() {
		if(!updated) { // no zero reading in the last repetition
			num_of_zeros = 0;
		}
		updated = false;
	}
	
	
	public void resetAll() {
		updated = false;
		num_of_zeros = 0;
	}
	
}
