package net.dalverix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.dalverix.ui.AboutFragment;

/**
 * Hosts AboutFragment in a container built in code rather than from a layout; the fragment's
 * callbacks decide when to open the privacy policy or close this screen.
 */
public class AboutActivity extends BaseActivity {
	
	/**
	 * View id for the code-built container; the fragment transaction below looks the container up
	 * by this id.
	 */
	private final int ROOTID = 10001;
	private AboutFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The container is built on every creation, so a fragment restored from saved state finds it.
		FrameLayout frame = new FrameLayout(this);
		frame.setId(ROOTID);
		setContentView(frame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity gets its fragment back from the saved state; only its listeners are set again.
		fragment = (AboutFragment) fm.findFragmentById(ROOTID);
		if (fragment == null) {
			fragment = new AboutFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(ROOTID, fragment).commit();
		}
		
		// The fragment's start callback opens PrivacyPolicyActivity on top of this one.
		fragment.setOnActivityStartListener(new AboutFragment.OnActivityStartListener() {
			
			@Override
			public void onActivityStart() {
				Intent intent = new Intent(AboutActivity.this, PrivacyPolicyActivity.class);
				startActivity(intent);
			}
		});
		
		fragment.setOnActivityFinishListener(new AboutFragment.OnActivityFinishListener() {
			
			@Override
			public void onActivityFinish() {
				finish();
			}
		});
	}

}
