package net.dalverix.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;

import net.dalverix.ui.SetDalveRixFragment;

/**
 * Hosts SetDalveRixFragment in a code-built container, with no title and the action bar hidden.
 */
public class SetDalveRixActivity extends BaseActivity {
	
	private final int ROOT_ID = 10001;
	private SetDalveRixFragment fragment;
	private FragmentManager fm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The container is built on every creation, so a fragment restored from saved state finds it.
		FrameLayout frame = new FrameLayout(this);
		frame.setId(ROOT_ID);
		setContentView(frame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The fragment is added only on first creation.
		if (savedInstanceState == null) {
			fragment = new SetDalveRixFragment();
			fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(ROOT_ID, fragment).commit();
		}
		// Runs on every creation, restored or not, so the bar stays hidden.
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}
	}
}
