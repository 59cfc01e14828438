/*
 * Inflates the diary layout and fills its list with the application's workouts. A new
 * WorkoutsAdapter over the SmartLink application's workouts list is stored on the application
 * object, replacing any earlier one. It is then bound to the android.R.id.list ListView. The host
 * must be a HomeActivity, and no view is made without a container.
 */
package si.brimenix.smartlink.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import si.pd.model.adaptor.WorkoutsAdapter;
import si.brimenix.smartlink.HomeActivity;
import si.brimenix.smartlink.R;
import si.brimenix.smartlink.SmartLink;

public class DiaryFragment extends Fragment {
	public HomeActivity homeactivity;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) { return null;}	
        // Inflate the layout container
        View view = inflater.inflate(R.layout.diary_view_fragment, container, false);
        this.homeactivity = (HomeActivity)this.getActivity();
        ((SmartLink)homeactivity.getApplication()).workoutsAdapter = new WorkoutsAdapter(this.homeactivity,((SmartLink)homeactivity.getApplication()).workouts);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(((SmartLink)homeactivity.getApplication()).workoutsAdapter);
        return view;
    }

}
