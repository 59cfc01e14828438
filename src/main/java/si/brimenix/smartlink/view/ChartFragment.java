/*
 * Inflates the chart layout and hands the new view to the hosting MainActivity for setup, so the
 * fragment must be attached to that activity.
 */
package si.brimenix.smartlink.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.brimenix.smartlink.MainActivity;
import si.brimenix.smartlink.R;

public class ChartFragment extends Fragment {

	public MainActivity mainactivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no parent container, no view is built and the fragment shows no UI.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.chart_view, container, false);
		mainactivity = (MainActivity) getActivity();
		mainactivity.initChartView(view);

		return view;
	}

}
