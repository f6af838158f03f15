/*
 * Hosts the registration screen, adding a RegesterFragment to R.id.layout_main on first creation
 * only.
 */
package net.dalverix.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import net.dalverix.R;
import net.dalverix.ui.RegesterFragment;

public class RegesterActivity extends BaseActivity {

	private RegesterFragment regesterFragment;
	/**
	 * tvTitle, tvBack and tvOk are public and are not assigned in this class, so they stay null
	 * unless set from outside.
	 */
	public TextView tvTitle;
	public TextView tvBack;
	public TextView tvOk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regester_main);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState != null) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		regesterFragment = new RegesterFragment();
		transaction.add(R.id.layout_main, regesterFragment);
		transaction.commit();
	}
}
