/*
 * Shows the clause screen by placing a ClauseFragment into R.id.layout_main and handing it the
 * phone number and country id from the starting intent.
 */
package net.dalverix.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import net.dalverix.R;
import net.dalverix.ui.ClauseFragment;

public class ClauseActivity extends BaseActivity {
	
	private ClauseFragment clauseFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_clause_main);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState != null) {
			return;
		}
		
		clauseFragment = new ClauseFragment();
		
		// Either extra is null when the intent lacks it; the null is put into the bundle
		// unchanged, under the same key names the intent used.
		String phone = getIntent().getStringExtra("USER_PHONE");
		String countryId = getIntent().getStringExtra("COUNTRY_ID");
		
		Bundle bundle = new Bundle();
		bundle.putString("USER_PHONE", phone);
		bundle.putString("COUNTRY_ID", countryId);
		clauseFragment.setArguments(bundle);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.layout_main, clauseFragment);
		transaction.commit();
	}
}
