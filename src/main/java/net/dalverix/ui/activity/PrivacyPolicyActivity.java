package net.dalverix.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.dalverix.ui.PrivacyPolicyFragment;

/**
 * Hosts PrivacyPolicyFragment in a code-built container, like AboutActivity.
 */
public class PrivacyPolicyActivity extends BaseActivity {
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The container gets ROOTID so the transaction, or a fragment restored from saved state, can find it.
		FrameLayout frame = new FrameLayout(this);
		frame.setId(ROOTID);
		setContentView(frame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Only on first creation; a recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			fragment = new PrivacyPolicyFragment();
			
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(ROOTID, fragment).commit();
		}
	}
	
	/**
	 * View id for the code-built container.
	 */
	private final int ROOTID = 101;
	private PrivacyPolicyFragment fragment;
}
