/*
 * Keeps a sliding sum of the last window differences between successive values and counts how many
 * consecutive additions left that sum below treshold. Each add after the first computes a signed
 * or absolute difference, as chosen at construction, and the getters read the running state.
 */
package si.pd.logic;

import java.util.ArrayList;

public class Convolution {
	private ArrayList<Double> history = new ArrayList<Double> ();
	private Double sum = 0.0;
	private int window = 3;
	
	
	public static int TYPE_NORMAL = 0;
	public static int TYPE_ABS = 1;
	
	private int type_of_diff = Convolution.TYPE_NORMAL;
	
	public int treshold = 5;
	
	public int counter = 0; // < - number of points for which diff < treshold (0 if diff >= treshold)
	
	private Double prev_val;
	
	public Convolution(int _window) {
		window = _window;
		history = new ArrayList<Double> ();
		prev_val = null;
		sum = 0.0;
	}
	
	public Convolution(int _window, int type) {
		window = _window;
		history = new ArrayList<Double> ();
		type_of_diff = type;
		prev_val = null;
		sum = 0.0;
	}

	
	/**
	 * The first value only sets prev_val. Example with window 2, absolute type and treshold 5:
	 * values 10, 13, 11, 11 give differences 3, 2, 0. The sum goes 3, 5, then 5 minus the dropped
	 * 3 gives 2, so counter goes 1, 0, 1.
	 */
	public void add (Double val) {
		if (prev_val !=null) {
			double diff;
			if(type_of_diff == TYPE_NORMAL) {
				diff = val - prev_val;
			} else {
				diff = Math.abs(val - prev_val);
			}
			
			sum += diff;
			history.add(diff);
			
			
			// At most one element can exceed the window per call, so a single removal keeps
			// history no longer than window and sum equal to its total.
			if (history.size() > window) {
				sum -= history.get(0);
				history.remove(0);
			}
			
			if (sum < treshold) {
				counter++;
			} else {
				counter = 0;
			}
		}		
		
		prev_val = val;
	}
	
	public double getDiff() {
		return sum;
	}
	
	public int getCounter() {
		return counter;
	}
	public int getNum() {
		return history.size();
	}
	
}
