/*
 * Counts falling peaks in a stream of values above ignore_treshold and tracks how many repetitions
 * in a row reached max_peaks. add takes each value, reset ends a repetition, and isTired compares
 * the streak with its limit.
 */
package si.pd.logic;

public class Tired {

	private int direction = 1;


	public static final int DIRECTION_DOWN = 0;
	public static final int DIRECTION_UP = 1;

	public int treshold = 5;

	public int counter = 0; // < - number of detected peaks in the current repetition

	boolean updated = false;
	
	int down_treshold = 3;
	int local_treshold_counter = 0;
	
	int max_peaks = 3;
	
	int ignore_treshold = 300;
	
	int repeats_tired_treshold = 3;
	int num_tired_repeats = 0;

	private Double prev_val;

	public Tired(int _down_treshold, int _max_peaks, int _repeats_tired_treshold, int _ignore_treshold) {
		down_treshold = _down_treshold;
		prev_val = null;
		max_peaks = _max_peaks;
		ignore_treshold = _ignore_treshold;
		repeats_tired_treshold =_repeats_tired_treshold;
	}


	public void add (Double val) {
		
		if (prev_val != null) {
			
			if(val > ignore_treshold) { // gibanje ob mrtvih tockah ne nastevamo
				
				// A rise or flat step rearms peak detection and clears the run of falls; each fall
				// lengthens that run.
				if (val - prev_val >= 0) {
					direction = DIRECTION_UP;
					updated = false;
					local_treshold_counter = 0;
				} else {
					direction = DIRECTION_DOWN;
					local_treshold_counter++;
				}
				
				if (direction == DIRECTION_DOWN && !updated) {
					// A peak counts when exactly down_treshold falls follow the last rise. With
					// down_treshold 3, values 400, 500, 480, 460, 440 count one peak at 440, and
					// further falls add nothing until a rise.
					if(local_treshold_counter == down_treshold) {
							counter ++;
							local_treshold_counter = 0;
						
						updated = true;
						
						// Only the exact hit counts, so extra peaks in the same repetition do not
						// add to the streak again.
						if(counter == max_peaks) {
							num_tired_repeats++;
						}
					}

				}
			}

		}

		prev_val = val;
	}

	
	public boolean isTired() {
		return num_tired_repeats >= repeats_tired_treshold;
	}
	

	
	public void reset(boolean total_reset) {
		// A repetition with fewer than max_peaks peaks breaks the streak. prev_val is cleared so
		// the next repetition's first value is not compared with this one's last.
		if(counter < max_peaks || total_reset) {
			num_tired_repeats = 0;
		}
		counter = 0;
		local_treshold_counter = 0;
		updated = false;
		prev_val = null;
	}


}
