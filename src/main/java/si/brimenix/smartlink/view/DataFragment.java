/*
 * Inflates the data_view layout and passes it to the hosting MainActivity's initCircleView to set
 * up; the cast requires that host, and no view is made without a container.
 */
package si.brimenix.smartlink.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.brimenix.smartlink.MainActivity;
import si.brimenix.smartlink.R;

public class DataFragment extends Fragment {
		public MainActivity mainactivity;

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        if (container == null) { return null;}	
	        // Inflate the layout container
	        View view = inflater.inflate(R.layout.data_view, container, false);
	        this.mainactivity = (MainActivity)this.getActivity();
	        this.mainactivity.initCircleView(view);
	        return view;
	    }

	}
