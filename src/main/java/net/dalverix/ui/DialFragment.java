/*
 * Drives the dial screen. Keypad keys edit the number shown in a NumberTextView, and special keys
 * add a contact, dial, erase or insert "+". Each change to the number schedules a contact-name
 * lookup one second later through the handler, and any newer change replaces the pending lookup.
 * The lookup posts its text back as a SERACH message, which updates the name label. Online-status
 * changes travel through the same handler as UPDATEONLINESTATUS messages.
 */
package net.dalverix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import net.dalverix.R;
import net.dalverix.bean.Contact;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.listener.OnKeyPadClickListener;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.ui.activity.SelectPeopleActivity;
import net.dalverix.ui.appWidget.DialKeyPad;
import net.dalverix.ui.appWidget.NumberTextView;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.UIUtils;

public class DialFragment extends SherlockFragment {

	private final String TAG = DialFragment.class.getSimpleName();
	/**
	 * True from the moment a lookup is scheduled until its result message is handled; used to
	 * decide whether a pending runnable needs removing.
	 */
	private boolean isSearch = false;
	/**
	 * Delay in milliseconds before a scheduled lookup runs.
	 */
	private final int SECONDS = 1000;
	private final int SERACH = 51;
	private final int UPDATEONLINESTATUS = 23;
	private SearchRunnable searchRunnable;
	ImageView ivOnlineStatus;
	TextView tvOnlineStatus;

	String code;
	NumberTextView tvNumber;
	TextView tvName;
	ImageView ivHead;
	DialKeyPad dialKeyPad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dial_main, null);
		init(view);
		return view;
	}

	public void init(View view) {
		// Stored area code, falling back to Constants.COUNTRY_CODE; SearchRunnable uses it to
		// convert the number's prefix before querying friends.
		code = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		ivOnlineStatus = (ImageView) view.findViewById(R.id.ic_onlinestatus);
		tvOnlineStatus = (TextView) view.findViewById(R.id.tv_onlinestatus);
		ivHead = (ImageView) view.findViewById(R.id.ic_head);
		tvNumber = (NumberTextView) view.findViewById(R.id.tv_showphoneNum);
		// Caps the number shown at 20 characters.
		tvNumber.setMaxLength(20);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		dialKeyPad = (DialKeyPad) view.findViewById(R.id.v_keypad);
		dialKeyPad.setOnkeyPadClickListener(new OnKeyPadClickListener() {

			@Override
			public void onkeyPadClick(String key) {

				// Dispatches on the key string: "A" creates a contact from a non-empty number, "C"
				// dials, "D" removes one digit, "+" inserts a plus, and "DELETE" clears. Any other
				// key is appended as a digit.
				if ("A".equals(key)) {
					String number = tvNumber.getNumber();
					if (!TextUtils.isEmpty(number)) {
						ContactsUtil.generateNewContact(getActivity(), number);
					}

				} else if ("C".equals(key)) {
					if (tvNumber != null) {
						String number = tvNumber.getNumber();
						Debug.i(TAG, "dial " + number);
						// Dialling with an empty number restores the last dialled number and looks
						// up its name instead of calling.
						if (number == null || "".equals(number)) {
							String callNumber = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), "DALVERIX_LAST_CALL_NUMBER", "");
							tvNumber.setNumber(callNumber);
							search(callNumber);
						} else {
							// With a connection the call goes through MethodUtil.goToCall;
							// otherwise it is placed through UIUtils.call. In both cases the
							// number is then stored as the last dialled number.
							boolean hasInternet = UIUtils.hasInternet(getActivity());
							if (hasInternet) {
								MethodUtil.goToCall(getActivity(), number, 22);
							} else {
								UIUtils.call(getActivity(), number);
							}
							SettingSharedPreference.getSharedPreferenceUtils().saveData(getActivity(), "DALVERIX_LAST_CALL_NUMBER", number);
						}
					}

				} else if ("D".equals(key)) {

					if (tvNumber != null) {
						tvNumber.backNumber();
					}

				} else if ("+".equals(key)) {

					if (tvNumber != null) {
						tvNumber.covertNumber("+");
					}
				} else if ("DELETE".equals(key)) {
					if (tvNumber != null) {
						tvNumber.clearNumber();
					}
				} else {
					if (tvNumber != null) {
						tvNumber.addNumber(key);
					}
				}

			}
		});

		ivHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelctView();
			}
		});

		tvNumber.setOnSearchContactListener(new NumberTextView.SearchContactListener() {

			@Override
			public void serachContactListener(String number, boolean isCancel) {
				if (tvName != null) {
					tvName.setText("");
				}

				// A cancel drops any scheduled lookup and clears the label; otherwise a new lookup
				// is scheduled.
				if (isCancel) {

					if (searchRunnable != null && isSearch) {
						handler.removeCallbacks(searchRunnable);
					}
					isSearch = false;
				} else {
					search(number);
				}
			}
		});

	}

	/**
	 * Debounces lookups. Typing 5, 55 and 555 less than a second apart removes each earlier
	 * runnable, so only "555" is looked up, one second after the last key. Empty input schedules
	 * nothing.
	 */
	private void search(String number) {
		if (!TextUtils.isEmpty(number)) {
			if (searchRunnable != null && isSearch) {
				handler.removeCallbacks(searchRunnable);
			}

			searchRunnable = new SearchRunnable(number);
			handler.postDelayed(searchRunnable, SECONDS);
			isSearch = true;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A lookup still pending would run without an activity.
		handler.removeCallbacks(searchRunnable);
	}

	/**
	 * Routes the status through the handler, so view changes run on the handler's thread rather
	 * than the caller's; arg1 carries 1 for online and 0 for offline.
	 */
	public void setUserOnLineState(boolean isOnLine) {
		Message msg = new Message();
		if(isOnLine){
			msg.arg1=1;
		}else{
			msg.arg1=0;
		}
		msg.what=UPDATEONLINESTATUS;
		handler.sendMessage(msg);
	}

	/**
	 * Created with the no-argument constructor, so it runs messages and posted runnables on the
	 * looper of the thread that builds this fragment.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case UPDATEONLINESTATUS:
				int onLine = msg.arg1;
				// The message can arrive after the fragment is detached, when getResources would
				// not be usable, so the views are touched only while it is added.
				if (isAdded()) {
					 if (onLine == 1) {
						 ivOnlineStatus.setImageResource(R.drawable.ic_online);
						 tvOnlineStatus.setTextColor(getResources().getColor(R.color.white));
						 tvOnlineStatus.setText(R.string.tv_online);
					 }else
					 {
					 ivOnlineStatus.setImageResource(R.drawable.ic_unonline);
					 tvOnlineStatus.setTextColor(getResources().getColor(R.color.gray));
					 tvOnlineStatus.setText(R.string.tv_unonline);
					 }
				}
				break;
			case SERACH:
				synchronized (DialFragment.class) {
					String content = (String) msg.obj;
					if (tvNumber != null)
						tvName.setText(content);
					// The lookup has finished, so a later search no longer needs to remove it.
					isSearch = false;
					Debug.i(TAG, " Search Result  conent=" + content);
				}
				break;
			}
		}
	};

	/**
	 * Runs on the handler's thread when posted, so the database and contacts queries run there.
	 * The app's friend list is checked first with the prefix-converted number. If that fails,
	 * device contacts are searched with the raw number.
	 */
	class SearchRunnable implements Runnable {
		String num;

		public SearchRunnable(String num) {
			this.num = num;
		}

		@Override
		public void run() {
			Debug.i(TAG, "serachContactListener  run ");
			String searNum = ContactsUtil.convertPrefix(num, code);

			DalveRixDataBase dalveRixDB = DalveRixDataBase.getDalveRixDataBase();

			Message msg = new Message();
			msg.what = SERACH;
			String name = null;
			String type = null;
			String content = null;

			if (dalveRixDB.isExistFriend(getActivity().getContentResolver(), searNum)) {
				Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getActivity().getContentResolver(), searNum);
				name = contact.name;
				Debug.i(TAG, " isExistFriend name=" + name);

				// A friend without a name sends an empty string, which clears the label.
				if (TextUtils.isEmpty(name)) {
					msg.obj = "";
					handler.sendMessage(msg);
					return;
				}
				// A found friend shows as the name, a space and the app name, such as "X
				// Dalverix".
				type = " " + getString(R.string.app_name);
				content = contact.name + type;
			} else {

				// Index 0 is read as the name and index 1 as its type. Name "X" with type "Mobile"
				// becomes "X Mobile", and an empty type leaves just "X".
				String[] nameAndType = ContactsUtil.getContactByNumber(getActivity(), num);
				if (nameAndType != null && nameAndType.length > 0) {
					name = nameAndType[0];
					Debug.i(TAG, " getContactByNumber name=" + name);

					if (TextUtils.isEmpty(name)) {
						msg.obj = "";
						handler.sendMessage(msg);
						return;
					}

					content = name;
					type = nameAndType[1];
					if (!TextUtils.isEmpty(type)) {
						content = content + " " + type;
					}

				} else {
					msg.obj = "";
					handler.sendMessage(msg);
					return;
				}

			}

			Debug.i(TAG, " content=" + content);
			msg.obj = content;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Request code shared by showSelctView and onActivityResult, so a picked contact is recognised
	 * when it returns.
	 */
	int dialFromList = 100;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == dialFromList) {

			if (data != null) {
				// The picker returns the chosen Contact under "SELECT_ITEM"; its mobile number
				// fills the display and triggers a name lookup.
				Contact contact = (Contact) data.getSerializableExtra("SELECT_ITEM");
				if (contact != null) {
					Debug.i(TAG, "" + contact.mobliePhone);
					tvNumber.setNumber(contact.mobliePhone);
					search(contact.mobliePhone);
				}
			}
		}
	}

	private void showSelctView() {

		Intent intent = new Intent(getActivity(), SelectPeopleActivity.class);
		intent.putExtra("SELECT_TYPE", "SELECT_DIAL");
		Debug.i(TAG, "select people SELECT_DIAL");
		startActivityForResult(intent, dialFromList);
		// Called right after startActivityForResult so that this animation applies to that
		// transition.
		getActivity().overridePendingTransition(R.anim.activity_b2t, R.anim.splash_anim);
	}

}
