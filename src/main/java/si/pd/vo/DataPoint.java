/*
 * Wraps one integer load reading; getConvertedVal scales it by 2.2046 and truncates it for pound
 * users.
 */
package si.pd.vo;

public class DataPoint {

	private int val = 0;
	
	public DataPoint(int valToSet) {
		setVal(valToSet);
	}

	public int getVal() {
		return val;
	}
	
	public int getConvertedVal(User userVO){
		return (userVO.getUnit() == User.UNIT_LBS) ? Double.valueOf(val*2.2046).intValue() : val;
	}

	public void setVal(int val) {
		this.val = val;
	}
}
