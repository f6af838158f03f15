/*
 * Shows the app's name and version and passes two clicks to the host: the privacy row goes to the
 * start listener and the back button to the finish listener. Both listeners are optional, and a
 * click with no listener set does nothing. The handlers read the listener fields when clicked, so
 * the setters can be called before or after the view is created.
 */
package net.dalverix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dalverix.R;
import net.dalverix.util.UIUtils;

/**
 * About: the app's name and version. The privacy-policy row and the back button are handed to the
 * host through its listeners.
 */
public class AboutFragment extends Fragment {

	private OnActivityStartListener onActivityStartListener;
	private OnActivityFinishListener onActivityFinishListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		TextView tvVersion = (TextView) view.findViewById(R.id.tv_version);
		// The version name fills the format argument of the about_version string.
		tvVersion.setText(getString(R.string.about_version, UIUtils.getAppVersionName(getActivity())));
		view.findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onActivityStartListener != null) {
					onActivityStartListener.onActivityStart();
				}
			}
		});
		view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onActivityFinishListener != null) {
					onActivityFinishListener.onActivityFinish();
				}
			}
		});
		return view;
	}

	public void setOnActivityStartListener(OnActivityStartListener onActivityStartListener) {
		this.onActivityStartListener = onActivityStartListener;
	}

	public void setOnActivityFinishListener(OnActivityFinishListener onActivityFinishListener) {
		this.onActivityFinishListener = onActivityFinishListener;
	}

	public interface OnActivityStartListener {
		void onActivityStart();
	}

	public interface OnActivityFinishListener {
		void onActivityFinish();
	}
}
