/*
 * Lets the user pick a contact, or several in invitation mode, and returns the choice to the
 * caller with result code 100 under the SELECT_ITEM extra. onCreate loads friends from the local
 * database and all device contacts, builds one adapter per list, and wires the buttons and a
 * search dialog. The SELECT_TYPE extra picks the mode: SELECT_INVITATION shows only non-friends
 * with a confirm button, while any other value opens on the friend list. showStates records the
 * visible list in viewState and redraws only on a change, feeding the search dialog that list's
 * data.
 */
package net.dalverix.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.R;
import net.dalverix.adapter.SelectAdapter;
import net.dalverix.bean.Contact;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.ui.appWidget.MContactSearchView;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;

public class SelectPeopleActivity extends Activity {
	
	private final String TAG = SelectPeopleActivity.class.getSimpleName();
	private TextView tvMsgTitle;
	private Button btnCancel;
	private TextView btnFriend;
	private TextView btnAll;
	private TextView btnConfirm;
	private LinearLayout header;
	private MContactSearchView mcSearchView;
	private LinearLayout lyItem;
	private ListView lvFriend;
	private ListView lvAll;
	/**
	 * Friends from the database, all device contacts, and the contacts of type 0; in invitation
	 * mode contactAll is replaced by the type-0 list.
	 */
	List<Contact> contactFriend = null;
	List<Contact> contactAll = null;
	List<Contact> contactNFriend = null;
	private ContentResolver resolver;
	/**
	 * Starts null, so the first showStates call always counts as a change and draws a list.
	 */
	private ViewState viewState;
	private SelectAdapter allAdapter;  // adapter
	private SelectAdapter friAdapter;
	/**
	 * Separator between numbers in the invitation result. chooseNumSplit switches it to ";" on some
	 * makers.
	 */
	private String NUM_SPLIT = ",";

	/**
	 * FAVORITEVIEW has no branch in showViewState, so choosing it only records the state.
	 */
	public enum ViewState {ALLVIEW, FRIENDVIEW, FAVORITEVIEW};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_main);
		// Null when the extra is missing; the comparisons below put the constant first, so a null
		// value falls through to the default branch.
		String selectType = getIntent().getStringExtra("SELECT_TYPE");
		Debug.i(TAG, "select people activity strSele" + selectType);
		// get friend details info locally
		resolver = getContentResolver();
		contactFriend = DalveRixDataBase.getDalveRixDataBase().queryFriends(resolver);
		// get all contacts, and those that are not friends
		contactAll = ContactsUtil.getContacts(this);
		// Computed before the adapters are built so that invitation mode can swap it in for
		// contactAll.
		contactNFriend = friendFilter(contactAll, false);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnFriend = (TextView) findViewById(R.id.btn_serect);
		btnAll = (TextView) findViewById(R.id.btn_all);
		btnConfirm = (TextView) findViewById(R.id.btn_invite_confirm);
		tvMsgTitle = (TextView) findViewById(R.id.tv_msg_title);
		lyItem = (LinearLayout) findViewById(R.id.ly_item);
		friAdapter = new SelectAdapter(contactFriend, this, lvFriend);
		lvFriend = (ListView) findViewById(R.id.lv_friend);
		lvFriend.setAdapter(friAdapter);
		lvFriend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A single pick returns the Contact object itself in SELECT_ITEM.
				if (friAdapter != null) {
					Contact contact = (Contact)friAdapter.getItem(position);
					Intent data = new Intent(SelectPeopleActivity.this, DalveRixActivity.class);
					data.putExtra("SELECT_ITEM",  contact);
					setResult(100, data);
					overridePendingTransition(R.anim.splash_anim, R.anim.activity_t2b);
					finish();
				}
			}
		});
		
		// The swap happens before allAdapter is built, so in invitation mode the all list and the
		// search data both use the non-friend list.
		if ("SELECT_INVITATION".equals(selectType)) { // Invite
			contactAll = contactNFriend;
		}
		
		allAdapter = new SelectAdapter(contactAll, this, lvAll);
		lvAll = (ListView) findViewById(R.id.lv_all);
		lvAll.setAdapter(allAdapter);
		lvAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (allAdapter != null) {
					// In invite state a tap does not return; the picked contacts are read from the
					// adapter when the confirm button is pressed.
					if (!allAdapter.isInviteState()) {
						Contact contact = (Contact)allAdapter.getItem(position);
						Intent data = new Intent(SelectPeopleActivity.this, DalveRixActivity.class);
						data.putExtra("SELECT_ITEM",  contact);
						setResult(100, data);
						overridePendingTransition(R.anim.splash_anim, R.anim.activity_t2b);
						finish();
					}
				}
			}
		});
		
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overridePendingTransition(R.anim.splash_anim, R.anim.activity_t2b);
				finish();
			}
		});
		
		btnFriend.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStates(ViewState.FRIENDVIEW);
			}
		});
		
		btnAll.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStates(ViewState.ALLVIEW);
			}
		});
		
		btnConfirm.setOnClickListener( new View.OnClickListener() {  // Multiple invitations
			
			@Override
			public void onClick(View v) {
				// With nothing picked, the tap does nothing.
				if (!allAdapter.isInviteEmpty()) {
					// Runs before joining so the separator matches the maker; once it is set to
					// ";" it stays that way for the life of the activity.
					chooseNumSplit();
					List<Contact> contacts = allAdapter.getInviteContacts();
					StringBuffer numbers = new StringBuffer();
					// The separator follows every number except the last: numbers 111, 222 and 333
					// joined with "," give "111,222,333".
					for (int i = 0; i < contacts.size(); i++) {
						Contact contact = contacts.get(i);
						if (i != contacts.size() - 1) {
							numbers.append(contact.mobliePhone + NUM_SPLIT);
						} else {
							numbers.append(contact.mobliePhone);
						}
					}
					Intent data = new Intent(SelectPeopleActivity.this, DalveRixActivity.class);
					// Here SELECT_ITEM holds a String, not a Contact, so the type of the extra
					// depends on the mode.
					data.putExtra("SELECT_ITEM", numbers.toString());
					setResult(100, data);
					overridePendingTransition(R.anim.splash_anim, R.anim.activity_t2b);
					finish();
				}
			}
		});
		
		// Created before setHeader and the first showStates, since both use it.
		mcSearchView = new MContactSearchView(this, R.style.popSearchDialog);
		setHeader();
		mcSearchView.setOnSearchViewClistener(new MContactSearchView.OnSearchViewClickListener() {
			@Override
			public void doClick(Contact contact) {
				// A null contact only closes the dialog; in invite state a search pick returns
				// just the phone string, and otherwise it returns the Contact.
				if (contact != null) {
					mcSearchView.dismiss();
					Intent data = new Intent(SelectPeopleActivity.this, DalveRixActivity.class);
					if (allAdapter.isInviteState()) {
						data.putExtra("SELECT_ITEM", contact.mobliePhone);
					} else {
						data.putExtra("SELECT_ITEM",  contact);
					}
					setResult(100, data);
					overridePendingTransition(R.anim.splash_anim, R.anim.activity_t2b);
					finish();
				} else {
					mcSearchView.dismiss();
				}
			}
		});
		
		if ("SELECT_INVITATION".equals(selectType)) { // Invitation
			lyItem.setVisibility(View.GONE);
			btnConfirm.setVisibility(View.VISIBLE);
			allAdapter.setInviteState(true);
			showStates(ViewState.ALLVIEW);
		} else if ("SELECT_MESSAGE".equals(selectType)){ // Send message
			tvMsgTitle.setVisibility(View.VISIBLE);
			lyItem.setVisibility(View.GONE);
			btnConfirm.setVisibility(View.GONE);
			showStates(ViewState.FRIENDVIEW);
		} else {
			showStates(ViewState.FRIENDVIEW);
		}
	}
	
	/**
	 * Compares Build.MANUFACTURER exactly, case included; any other maker keeps ",".
	 */
	private void chooseNumSplit() {
		Debug.d(TAG, "MANUFACTURER " + Build.MANUFACTURER);
		if(Build.MANUFACTURER.equals("LGE")) {
			NUM_SPLIT = ";";
		} else if(Build.MANUFACTURER.equals("PANASONIC")) {
			NUM_SPLIT = ";";
		} else if(Build.MANUFACTURER.equals("NEC")) {
			NUM_SPLIT = ";";
		} else if(Build.MANUFACTURER.equals("SHARP")) {
			NUM_SPLIT = ";";
		}
	}
	
	private void setHeader() {
		header = (LinearLayout)findViewById(R.id.header);
		EditText etInput = (EditText)header.findViewById(R.id.et_input);
		// Without focus the field takes no typing, so a tap opens the search dialog through the
		// click listener instead.
		etInput.setFocusable(false);
		etInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mcSearchView.show();
			}
		});
		
		Button btnCancel = (Button)header.findViewById(R.id.btn_cancel);
		// The header's own cancel button is hidden and disabled; its listener takes effect only if
		// the button is shown and enabled again.
		btnCancel.setVisibility(View.GONE);
		btnCancel.setEnabled(false);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mcSearchView.show();
			}
		});
		
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mcSearchView.show();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with the same exit animation as the cancel button, consumes the key and sets
		// no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			overridePendingTransition( R.anim.splash_anim, R.anim.activity_t2b);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Keeps type 1 entries when flag is true and type 0 entries when it is false; any other type
	 * is dropped, and null input gives an empty list. Example: types 1, 0 and 2 with flag false
	 * keep only the type-0 contact.
	 */
	private List<Contact> friendFilter(List<Contact> contactAl, boolean flag) {
		List<Contact> contacts = new ArrayList<Contact>();
		if (contactAl != null) {
			for (int i = 0; i < contactAl.size(); i++) {
				Contact contact = contactAl.get(i);
				if (contact.type == 1 && flag) { // Is a filter
				    contacts.add(contact);  // friend returns true
				}
				if (contact.type == 0 && !flag) {  // not friend
				    contacts.add(contact);
				}  				
			}
			return contacts;
		}
		return contacts;
	}
	
	/***
	 * Show select Sate
	 * @param state
	 */
	public void showStates(ViewState state) {
		if (isChangeState(state)) {
			showViewState();
		}
	}
	
	/***
	 * collect changestate
	 * @param state
	 * @return boolean
	 */
	public boolean isChangeState(ViewState state) {
		// An equal state returns false, so showViewState is skipped; otherwise viewState is
		// updated before true is returned.
		if (viewState == state) {
			return false;
		} else {
			viewState = state;
			return true;
		}
	}
	
	/***
	 * show ViewState
	 */
	public void showViewState() {
		switch (viewState) {
		case ALLVIEW:
			showAllView();
			break;
		case FRIENDVIEW:
			showFriendView();
			break;
		default:
			break;
		}
	}
	
	/***
	 * show All View
	 */
	public void showAllView() {
		btnAll.setBackgroundResource(R.drawable.bg_common_right_btn);
		btnFriend.setBackgroundResource(R.drawable.comm_left_btn_selector);
		lvFriend.setVisibility(View.GONE);
		lvAll.setVisibility(View.VISIBLE);
		// The search dialog gets the same list that is shown, so search results match the all tab.
		mcSearchView.setData(contactAll);
	}
	
	/***
	 * show Friend View
	 */
	public void showFriendView() {
		btnFriend.setBackgroundResource(R.drawable.bg_common_left_btn);
		btnAll.setBackgroundResource(R.drawable.comm_right_btn_selector);
		lvFriend.setVisibility(View.VISIBLE);
		lvAll.setVisibility(View.GONE);
		// Switching back points the search dialog at the friend list.
		mcSearchView.setData(contactFriend);
	}
}
