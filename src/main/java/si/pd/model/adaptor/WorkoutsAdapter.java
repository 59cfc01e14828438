/*
 * Shows workouts as diary rows, inflating the diary layout for each position and filling in date,
 * total time, repetitions and total load. The load is converted with the user object held by the
 * application, so the context must be an Activity whose application is SmartLink.
 */
package si.pd.model.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import si.pd.vo.Workout;
import si.brimenix.smartlink.R;
import si.brimenix.smartlink.SmartLink;

public class WorkoutsAdapter extends ArrayAdapter<Workout> {

	
	
	private Activity ctx;
	private LayoutInflater vi;
	public List<Workout> workouts;
	
	/**
	 * The list is kept as a public field and read by position in getView.
	 */
	public WorkoutsAdapter(Activity context, List<Workout> items) {
		super(context,0,items);
		ctx = context;
		workouts = items;
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		
		View v = convertView;

		Workout workout = workouts.get(position);
		// A null workout returns convertView as given; otherwise a fresh row is always inflated.
		if(workout != null){
				
		v = vi.inflate(R.layout.diary_workout, null); 

		TextView d_date = (TextView) v.findViewById(R.id.d_date);
		TextView d_total_time = (TextView) v.findViewById(R.id.d_total_time);
		TextView d_rep = (TextView) v.findViewById(R.id.d_rep);
		TextView d_3 = (TextView) v.findViewById(R.id.d_3);

		d_rep.setText(""+workout.rep); 
		
		d_total_time.setText(workout.getTotalTime());
		// The load text is the converted value followed by the user's unit string, both taken from
		// the same user object.
		d_3.setText(""+workout.getConvertetTotalLoadValue(((SmartLink)ctx.getApplication()).userVO)+" "+((SmartLink)ctx.getApplication()).userVO.getUnit_string());
		d_date.setText(workout.getWorkoutDate(ctx));
		
		
		} 
		
		return v;
}
	
}
