/*
 * Inflates the home layout and passes it to the hosting HomeActivity's initViews to set up; the
 * cast requires that host, and no view is made without a container.
 */
package si.brimenix.smartlink.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.brimenix.smartlink.HomeActivity;
import si.brimenix.smartlink.R;

public class HomeFragment extends Fragment {
	public HomeActivity homeactivity;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) { return null;}	
        // Inflate the layout container
        View view = inflater.inflate(R.layout.home_view_fragment, container, false);
        this.homeactivity = (HomeActivity)this.getActivity();
        this.homeactivity.initViews(view);
        return view;
    }

}
