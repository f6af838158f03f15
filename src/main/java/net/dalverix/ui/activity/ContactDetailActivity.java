package net.dalverix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import net.dalverix.R;
import net.dalverix.ui.ContactDetailFragment;
import net.dalverix.util.Debug;

/**
 * Shows ContactDetailFragment, using the "KEY_CONTACT_BUNDLE" extra as its arguments.
 */
public class ContactDetailActivity extends BaseActivity {

	private final String TAG = ContactDetailActivity.class.getSimpleName();
	public static ContactDetailFragment contactDetailFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_detail_activity);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState != null) {
			contactDetailFragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.layout_detail_main);
			return;
		}
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		contactDetailFragment = new ContactDetailFragment();
		// Passed on as-is, so the fragment gets null arguments when the extra is absent.
		Bundle data = getIntent().getBundleExtra("KEY_CONTACT_BUNDLE");
		contactDetailFragment.setArguments(data);
		transaction.add(R.id.layout_detail_main, contactDetailFragment);
		transaction.commit();
	}
	
	/**
	 * Each time the activity returns to the foreground, the fragment's handler gets a what=1
	 * message after 800 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Debug.i(TAG, "onRestart...");
		// The shared field may point at another detail screen's fragment; this screen is the one in front now.
		contactDetailFragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.layout_detail_main);
		// Only if a fragment has been created.
		if (contactDetailFragment != null) {
			contactDetailFragment.handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Message msg = new Message();
					// query message for the detail fragment
					msg.what = contactDetailFragment.UPDATE_CONTACT_DETAIL;
					contactDetailFragment.handler.sendMessage(msg);
				}
			}, 800);
			
		}
	}
}
