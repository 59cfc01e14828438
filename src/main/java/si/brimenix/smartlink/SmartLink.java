/*
 * Application-wide holder through which screens share the current user, the workouts list and
 * adapter, and the finished workout with its data points.
 */
package si.brimenix.smartlink;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import si.pd.model.adaptor.WorkoutsAdapter;
import si.pd.vo.DataPoint;
import si.pd.vo.User;
import si.pd.vo.Workout;

public class SmartLink extends Application {
	public List<Workout> workouts;
	public Workout workoutVO;
	public ArrayList<DataPoint> points;
	public User userVO;
	public WorkoutsAdapter workoutsAdapter;
	
}
