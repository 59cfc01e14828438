/*
 * Turns the wall-clock gaps between successive add calls into beats per minute and keeps a running
 * sum of the last window of them for averaging.
 */
package si.pd.logic;

import java.util.ArrayList;

public class RPMCalc {

	private ArrayList<Float> times = new ArrayList<Float> ();
	public int window = 3;
	public float rpmsum = 0;
	
	private Long prevtime = null;

	public RPMCalc () {
		times = new ArrayList<Float> ();
	}

	public void add() {
		long ctime = System.currentTimeMillis(); // in milliseconds

		if (prevtime != null) {
			// Example: calls 500 ms apart give 60000 / 500 = 120; the division is done on long
			// values, so any fraction is dropped before the float is stored.
			float RPM = 1000*60 / (ctime - prevtime);
			times.add(RPM);

			rpmsum += RPM;
			if (times.size() > window) {
				rpmsum -= times.get(0);
				times.remove(0);
			}

		}
		prevtime = ctime;

	}

	
	
	public String getRPMString() {
		// A dash is returned until window intervals, that is window + 1 calls, have been recorded.
		if (times.size() < window) {
			return "-";
		} else {
			return getRPM().toString();
		}
	}
	
	public Integer getRPM() {
		return (int)(rpmsum / times.size());
	}
	
	public int getNum() {
		return times.size();
	}
	
}
