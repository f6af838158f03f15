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
		// Only on first creation; the container gets ROOTID so the transaction can find it.
		if (savedInstanceState == null) {
			FrameLayout frame = new FrameLayout(this);
			frame.setId(ROOTID);
			fragment = new PrivacyPolicyFragment();
			setContentView(frame, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			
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
