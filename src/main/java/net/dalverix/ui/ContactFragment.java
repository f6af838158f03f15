/*
 * Shows the user's stored friends as a sectioned list with a pinned header, a side index and a
 * search popup, and keeps those friends in line with the phone book and the server. Two content
 * observers drive refreshes. Changes under the friend provider URI are debounced into a reload
 * from the database. Phone-book changes reload the contacts, queue an UPDATEDBFRIEND reconcile on
 * the handler and start a sync. The sync uploads contacts or fetches the friend change list, and
 * either reply feeds processDatas; profiles fetched for changed numbers are merged with phone
 * contacts in generateData and written through InsertTask. The flags isSyncExcute and isExcute and
 * the reqTimes counter allow one sync and one processing run at a time.
 */
package net.dalverix.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.dalverix.R;
import net.dalverix.adapter.SectionListAdapter;
import net.dalverix.bean.Contact;
import net.dalverix.bean.Friend;
import net.dalverix.bean.MoreUserMsg;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.listener.GetFriendChangeListListener;
import net.dalverix.rpc.listener.GetPersonalInfoListListener;
import net.dalverix.rpc.listener.PutContactsListener;
import net.dalverix.rpc.thrift.DalveRixFriend;
import net.dalverix.rpc.thrift.FriendState;
import net.dalverix.rpc.thrift.PersonalInfo;
import net.dalverix.rpc.thrift.RPCContact;
import net.dalverix.rpc.thrift.RPCResult;
import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.service.RPCService;
import net.dalverix.ui.activity.ContactDetailActivity;
import net.dalverix.ui.activity.SelectPeopleActivity;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.ui.appWidget.LoadStatusView;
import net.dalverix.ui.appWidget.MSearchView;
import net.dalverix.ui.appWidget.MySideBar;
import net.dalverix.ui.appWidget.PinnedHeaderListView;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.SendSms;
import net.dalverix.util.UIUtils;

public class ContactFragment extends SherlockFragment implements View.OnClickListener {

	private final String TAG = ContactFragment.class.getSimpleName();
	private PinnedHeaderListView lvPinned;
	private MSearchView mSearchView;
	private TextView btnFriend, btnAdd;
	private MySideBar mySideBar;
	private LayoutInflater inflater;
	private LoadStatusView loadStatusView;
	private LinearLayout header;
	private List<Contact> friends;
	private SectionListAdapter friendAdapter;
	private List<Contact> contacts;
	/**
	 * Read from preferences in init; generateData passes it to ContactsUtil.convertPrefix so
	 * phone-book numbers take the same form as server numbers before they are compared.
	 */
	private String countryCode = "";
	/**
	 * Set to the number of profiles returned, then decremented once by each generateData thread;
	 * the thread that brings it to zero clears isExcute.
	 */
	private AtomicInteger reqTimes = new AtomicInteger(0);
	/**
	 * Makes showFriendView call initFriendData only on its first call for this fragment instance.
	 */
	private boolean isLoadContact = false;
	private LinearLayout layout_nofriend_invite;
	private Button btnNofriendInvite;
	// dialog control

	private Dialog dialog;
	private Button btnAddContact;
	private Button btnInvite;
	private Button btnCancle;

	/**
	 * The selection returned by SelectPeopleActivity under "SELECT_ITEM", sent with
	 * SendSms.sendInvitation once the user confirms.
	 */
	private String inviteNumStr;
	/**
	 * Contact id of the last tapped list row; InsertTask compares each written contact against it
	 * to decide whether to notify the open detail screen.
	 */
	private long contactid;
	/**
	 * Message codes for handler: SHOWSTATUS shows the empty status, LOADFRIEND rebuilds the
	 * adapter, UPDATEDBFRIEND reconciles stored friends with phone contacts.
	 */
	private final int SHOWSTATUS = 20;
	private final int LOADFRIEND = 51;
	private final int UPDATEDBFRIEND = 52;
	/**
	 * Set to false whenever a status other than Succeed reaches process or generateData, and
	 * nothing here sets it back to true, so after one failure an empty friend list makes process
	 * return early.
	 */
	private boolean isSuccess = true;
	/**
	 * The pending debounced reload posted by FriendObserver, kept so a newer change can cancel it.
	 */
	UpdateRunn updateRunn;
	/**
	 * Changed numbers collected by process; the profile callback reads them again to strip them
	 * from the stored contact code when the request fails.
	 */
	List<String> numbers = null;
	private FriendObserver friendObserver;
	private ContactObserver contactObserver;

	/**
	 * Handles the three buttons of the add dialog. Invite opens the people picker with request
	 * code 100, and onActivityResult dismisses the dialog. Add contact starts the new-contact flow
	 * and hides the dialog, and cancel only hides it.
	 */
	private class OnDialogBtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v == btnInvite){
				Intent intent = new Intent(getActivity(),
						SelectPeopleActivity.class);
				intent.putExtra("SELECT_TYPE", "SELECT_INVITATION");
				Debug.i(TAG, "select people SELECT_INVITATION");
				startActivityForResult(intent, 100);
				getActivity().overridePendingTransition(R.anim.activity_b2t, R.anim.splash_anim);
			}else if (v == btnAddContact) {
				ContactsUtil.generateNewContact(getActivity());
				hideDialog();
			} else if (v == btnCancle) { 
				hideDialog();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_constact_main, null);
		init(view);
		return view;
	}

	/**
	 * Order matters here: mSearchView must exist before setHeader wires listeners that show it,
	 * and setHeader must run before loadData, because loadData reaches initFriendData, which
	 * changes the header's visibility.
	 */
	public void init(View view) {
		countryCode = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		bitmapUtil = BitmapUtil.getInstance();
		friendObserver = new FriendObserver(new Handler());
		// notifyForDescendants is true, so a change to any row under the friend path reaches
		// FriendObserver.
		getActivity().getContentResolver().registerContentObserver(Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider/friend/"), true,
				friendObserver);

		contactObserver = new ContactObserver(new Handler());
		// Watches phone numbers in the system contacts, so adding, editing or removing a number
		// triggers ContactObserver.
		getActivity().getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
		btnFriend = (TextView) view.findViewById(R.id.btn_serect);
		btnAdd = (TextView) view.findViewById(R.id.btn_add);

		lvPinned = (PinnedHeaderListView) view.findViewById(R.id.lv_pinned);
		mySideBar = (MySideBar) view.findViewById(R.id.sideBar);
		// Binds the index bar to the list so that touching a letter can move the list.
		mySideBar.setListView(lvPinned);

		loadStatusView = (LoadStatusView) view.findViewById(R.id.load_bar);
		layout_nofriend_invite = (LinearLayout) view.findViewById(R.id.layout_nofriend);
		btnNofriendInvite = (Button) view.findViewById(R.id.btn_nofriend_invite);
		btnFriend.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnNofriendInvite.setOnClickListener(this);

		// Section rows are skipped. A contact row opens the detail screen, records its contactid
		// and starts a sync, so that a profile InsertTask later writes for that id can notify the
		// detail screen.
		lvPinned.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (friendAdapter != null) {
					int viewType = friendAdapter.getItemViewType(position);
					// section rows are not contacts
					if (viewType == friendAdapter.TYPE_SECTION) {
						return;
					}
					Contact contact = (Contact) friendAdapter.getItem(position);

					MethodUtil.goToContactDetail(getActivity(), contact);
					contactid = contact.contactid;
					Debug.i(TAG, "contact name=" + contact.name + " contactid=" + contactid);

					String selfNum = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), "USER_PHONE", "");
					// syncConstacts returns at once if a sync is already running or the RPC
					// service is not ready, so repeated taps start at most one sync.
					syncConstacts(selfNum);
				}
			}
		});

		mSearchView = new MSearchView(getActivity(), R.style.popSearchDialog);
		setHeader(view);
		loadData();
	}

	private void initFriendData() {// init friend data
		Debug.i(TAG, "initFriendData friends=" + (friends == null ? null : friends.size()));
		Message msg = new Message();
		msg.what = UPDATEDBFRIEND;
		// The message is handled after this method returns, on the handler's looper, and works on
		// the friends and contacts lists loaded by then.
		handler.sendMessage(msg);
		View view = inflater.inflate(R.layout.item_section, lvPinned, false);
		lvPinned.setPinnedHeaderView(view);
		// With no friends, the index, header and list adapter are skipped and the invite layout is
		// shown in their place.
		if (friends == null || friends.size() == 0) {
			mySideBar.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			layout_nofriend_invite.setVisibility(View.VISIBLE);
		} else {
			mySideBar.setVisibility(View.VISIBLE);
			header.setVisibility(View.VISIBLE);
			layout_nofriend_invite.setVisibility(View.GONE);
			// The adapter is also the scroll listener, which lets it update the pinned header and
			// the side bar as the list moves.
			friendAdapter = new SectionListAdapter(inflater, friends, mySideBar, lvPinned);
			lvPinned.setAdapter(friendAdapter);
			lvPinned.setOnScrollListener(friendAdapter);
		}
	}

	/**
	 * Runs through UpdateRunn on the handler's thread. It re-reads friends from the database only
	 * while the fragment is added; otherwise it redraws the list it already has. A new adapter is
	 * built on every call rather than refreshing the old one.
	 */
	private void updateFriendData() {
		if (isAdded()) {
			friends = DalveRixDataBase.getDalveRixDataBase().queryFriends(getActivity().getContentResolver());
		}
		Debug.e(TAG, " updateFriendData friends=" + (friends == null ? null : friends.size()));
		if (friends != null && friends.size() > 0) {
			friendAdapter = new SectionListAdapter(inflater, friends, mySideBar, lvPinned);
			lvPinned.setAdapter(friendAdapter);
			lvPinned.setOnScrollListener(friendAdapter);
			friendAdapter.notifyDataSetChanged();
			mySideBar.setVisibility(View.VISIBLE);
			header.setVisibility(View.VISIBLE);
			lvPinned.setVisibility(View.VISIBLE);
			layout_nofriend_invite.setVisibility(View.GONE);
		} else {
			mySideBar.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			lvPinned.setVisibility(View.GONE);
			layout_nofriend_invite.setVisibility(View.VISIBLE);
		}
		// When the new list is empty no adapter is built, so this calls updateData on the previous
		// adapter, if there is one.
		if (friendAdapter != null)
			friendAdapter.updateData(mySideBar);
	}

	/**
	 * The search box works as a button. It cannot take focus, so a tap opens the search popup
	 * without bringing up the keyboard. The cancel button is hidden and disabled, and a tap
	 * anywhere on the header also opens the popup.
	 */
	private void setHeader(View view) {
		header = (LinearLayout) view.findViewById(R.id.header);
		EditText etInput = (EditText) header.findViewById(R.id.et_input);
		etInput.setFocusable(false);
		etInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchView.show();
			}
		});

		Button btnCancel = (Button) header.findViewById(R.id.btn_cancel);
		btnCancel.setVisibility(View.GONE);
		btnCancel.setEnabled(false);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchView.show();
			}
		});

		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchView.show();
			}
		});
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * fragment. Worker threads send UPDATEDBFRIEND here, and FriendObserver posts its debounced
	 * reload here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWSTATUS:
				if (loadStatusView != null)
					loadStatusView.showEmptyStatus();
				break;
			case LOADFRIEND:
				Debug.e(TAG, " LOADFRIEND friends=" + (friends == null));
				if (friends != null && friends.size() > 0) {
					// Unlike updateFriendData, this path sets no scroll listener and changes no
					// visibility.
					friendAdapter = new SectionListAdapter(inflater, friends, mySideBar, lvPinned);
					lvPinned.setAdapter(friendAdapter);
				}
				break;

			case UPDATEDBFRIEND:// refresh stored friends from the phone contacts
				Debug.e(TAG, " UPDATEDBFRIEND friends=" + (friends == null ? null : friends.size()));
				// Aligns stored friends with the phone book by contact id. When the matched
				// contact has no DalveRix number, the friend row is deleted by the friend's stored
				// number; otherwise the row is rewritten from the contact. Friends with no
				// matching contact id are left untouched, and the inner break stops at the first
				// match.
				if (friends != null && friends.size() > 0) {
					for (int i = 0; i < friends.size(); i++) {
						Contact friend = friends.get(i);
						if (contacts != null) {
							for (int j = 0; j < contacts.size(); j++) {
								Contact contact = contacts.get(j);
								if (friend.contactid == contact.contactid) {
									Debug.i(TAG, "update table friend number=" + contact.dalverixPhone + " name=" + contact.name + " email=" + contact.email
											+ " signature=" + contact.signature + " devicetoken=" + contact.devicetoken + " headimguri=" + contact.headimguri
											+ " sectionname=" + contact.sectionName);
									// Example: if friend 42 matches contact 42 and that contact's
									// dalverixPhone is empty, the row holding the friend's own
									// stored number is deleted; if the contact has a number, the
									// row is rewritten from the contact.
									if (contact.dalverixPhone == null || "".equals(contact.dalverixPhone)) {
										new DeleteTask(friend.dalverixPhone).start();
									} else {
										new InsertTask(contact).start();
									}
									break;
								}
							}
						}
					}
				}
				break;

			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// init registered them with this view; the next view registers its own.
		getActivity().getContentResolver().unregisterContentObserver(friendObserver);
		getActivity().getContentResolver().unregisterContentObserver(contactObserver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_serect:
			showFriendView();
			break;

		case R.id.btn_add:

			try {
				if (dialog == null) {
					initDialog();
				} else {
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_nofriend_invite:
			Intent intent = new Intent(getActivity(), SelectPeopleActivity.class);
			intent.putExtra("SELECT_TYPE", "SELECT_INVITATION");
			Debug.i(TAG, "select people SELECT_INVITATION");
			startActivityForResult(intent, 100);
			getActivity().overridePendingTransition(R.anim.activity_b2t, R.anim.splash_anim);
			break;
		default:
			break;
		}
	}

	private void initDialog() {

		// The button ids are looked up on the dialog, so R.id.btn_add here is the dialog's button,
		// not the fragment's btnAdd.
		dialog = DialogUtil.initPopDialog(getActivity(), R.layout.view_dialog_add);
		btnInvite = (Button) dialog.findViewById(R.id.btn_invite);
		btnAddContact = (Button) dialog.findViewById(R.id.btn_add);
		btnCancle = (Button) dialog.findViewById(R.id.btn_image_cancle);
		OnDialogBtnClickListener dialogBtnListener = new OnDialogBtnClickListener();		
		btnCancle.setOnClickListener(dialogBtnListener);
		btnAddContact.setOnClickListener(dialogBtnListener);
		btnInvite.setOnClickListener(dialogBtnListener);
		dialog.show();
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Each call installs a new search click listener and sets the search type to 1, replacing
	 * whatever was set before.
	 */
	public void showFriendView() {
		if (!isLoadContact) {
			initFriendData();
			isLoadContact = true;
		}
		showAndHideAddBtn(true);
		mSearchView.setSearType(1);
		mSearchView.setOnSearchViewClistener(new MSearchView.OnSearchViewClickListener() {

			@Override
			public void doClick(Cursor cursor) {
				// Reads fixed cursor columns 1 to 10 and skips column 0, so it relies on the
				// column order of the search view's query. Type 1 is the value generateData also
				// gives contacts built from server profiles.
				if (cursor != null) {
					Contact contact = new Contact();
					contact.dalverixPhone = cursor.getString(1);
					contact.name = cursor.getString(2);
					contact.email = cursor.getString(3);
					contact.signature = cursor.getString(4);
					contact.devicetoken = cursor.getString(5);
					contact.isFavorite = cursor.getInt(6);
					contact.headimguri = cursor.getString(7);
					contact.sectionName = cursor.getString(8);
					contact.contactid = cursor.getLong(9);
					contact.searchSection = cursor.getString(10);
					contact.type = 1;
					MethodUtil.goToContactDetail(getActivity(), contact);
				}
				// The popup closes even when no row cursor was passed.
				mSearchView.dismiss();
			}

		});
	}

	public void showAndHideAddBtn(boolean isShowAddBtn) {
		// Visibility changes only when the current state differs from the requested one.
		if (isShowAddBtn) {
			if (btnAdd.getVisibility() == View.GONE) {
				btnAdd.setVisibility(View.VISIBLE);
			}
		} else {
			if (btnAdd.getVisibility() == View.VISIBLE) {
				btnAdd.setVisibility(View.GONE);
			}
		}
	}

	public void loadData() {
		Debug.e(TAG, " loadData ");
		// Friends are read on the calling thread, and phone contacts are loaded only if no earlier
		// call has loaded them. The lock on Constants.class is the same one the processDatas
		// thread takes.
		friends = DalveRixDataBase.getDalveRixDataBase().queryFriends(getActivity().getContentResolver());

		synchronized (Constants.class) {
			if (contacts == null) {
				contacts = ContactsUtil.getContacts(getActivity());
			}
		}

		new Thread() {
			public void run() {
				// The phone-book sync runs on a worker thread and only when this preference is on
				// (it defaults to true); the friend view is built right away without waiting for
				// it.
				boolean set_dalverix_call =SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), "SET_DALVERIX_CALL_PHONEBOOK_KEY", true);
				if(set_dalverix_call){
				syncConstacts(SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), "USER_PHONE", ""));// checkupload
				}
			}
		}.start();
		showFriendView();
	}

	/**
	 * The list being processed: the fs argument, or Constants.friends when fs is null.
	 */
	private List<Friend> dalveRixFriendList;
	private boolean isExcute = false;

	// first deal all datas

	public void processDatas(final String status, final List<Friend> fs) {
		Debug.e(TAG, "  processDatas thread isExcute=" + isExcute);
		// Only one processing run at a time; later calls are dropped, not queued. The flag is
		// cleared when the run ends early, when no number is Changed, when the profile request
		// fails or returns no profile, or when the last generateData finishes.
		if (isExcute)
			return;
		isExcute = true;
		new Thread() {
			public void run() {
				synchronized (Constants.class) {
					if (contacts == null) {
						contacts = ContactsUtil.getContacts(getActivity());
					}
				}
				process(status, fs);
			}
		}.start();
	}

	/**
	 * A null status leaves isSuccess unchanged; any other value that is not Succeed sets it to
	 * false. Example: [A Deactived, B Changed, C in another state] starts DeleteTask(A), makes
	 * numbers [B] and ignores C.
	 */
	private void process(String status, List<Friend> fs) {
		if (status != null && !ResultCode.Succeed.name().equals(status)) {
			isSuccess = false;
		}
		Debug.i(TAG, "processDatas begin " + (fs == null) + " Constants.friends=" + (Constants.friends == null ? null : Constants.friends.size()));
		if (fs == null) {
			Debug.i(TAG, "processDatas " + (fs == null) + " status=" + status);
			dalveRixFriendList = Constants.friends;
		} else {
			dalveRixFriendList = fs;
		}
		int count = 0;
		numbers = null;
		// With an empty list and isSuccess still true, the loop does not run, numbers stays null,
		// and the final else clears isExcute.
		if (dalveRixFriendList != null && dalveRixFriendList.size() > 0) {
			count = dalveRixFriendList.size();
		} else {
			Debug.i(TAG, "no get data");
			if (!isSuccess) {
				isExcute = false;
				return;
			}
		}
		for (int i = 0; i < count; i++) {
			Friend dalveRixFriend = dalveRixFriendList.get(i);
			Debug.i(TAG, "  InfoChanged=" + dalveRixFriend.status + " dalveRixFriend=" + dalveRixFriend.number);
			// States are compared with equals against FriendState constants; states other than
			// Deactived and Changed are neither deleted nor fetched.
			if (dalveRixFriend.status.equals(FriendState.Deactived)) {
				Debug.i(TAG, " DB delete table friend  number=" + dalveRixFriend.number);
				new DeleteTask(dalveRixFriend.number).start();
			} else if (dalveRixFriend.status.equals(FriendState.Changed)) {
				Debug.i(TAG, "rpc changed number=" + dalveRixFriend.number);
				if (numbers == null) {
					numbers = new ArrayList<String>();
				}
				numbers.add(dalveRixFriend.number);
			}
		}
		if (numbers != null) {// Changed

			SettingSharedPreference spPreference = SettingSharedPreference.getSharedPreferenceUtils();
			String deivceID = spPreference.getData(getActivity(), SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
			String self_number = spPreference.getData(getActivity(), "USER_PHONE", "");
			// The call is asynchronous, so isExcute stays true until this callback or the
			// generateData threads it starts clear it.
			RPCService.instance().getDalveRixRPCAfterCheck().GetPerosnalInfo(numbers, self_number, deivceID, new GetPersonalInfoListListener() {
				@Override
				public void OnGetPersonalInfoListComplete(RPCResult res, List<PersonalInfo> InfoList) {
					Debug.i(TAG, "GetPersonalInfoList RPCStatus=" + res.getCode().toString() + " InfoList=" + (InfoList == null ? null : InfoList.size()));
					UIUtils.checkAccountState(res.getCode(), getActivity());
					// On failure the stored code is Base64-decoded, each changed number followed
					// by a comma is removed, and the result is encoded and saved again. Example:
					// "111,222," with numbers [222] becomes "111,".
					if (!res.getCode().equals(ResultCode.Succeed)) {
						String oldCode = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), Constants.SYSTEM_CONTACT_CODE, "");
						String deCode = new String(Base64.decode(oldCode, Base64.DEFAULT));
						for (int i = 0; i < numbers.size(); i++) {
							deCode = deCode.replace(numbers.get(i) + ",", "");
						}
						final String newCode = Base64.encodeToString(deCode.getBytes(), Base64.DEFAULT);
						ContactsUtil.saveClientCode(getActivity(), newCode);
						isExcute = false;
						return;
					}

					if (InfoList == null || InfoList.size() == 0) {
						isExcute = false;
						return;
					}
					// reqTimes is set before any generateData thread starts, so the decrements
					// count down from the full size. Example: with 3 profiles the threads read 2,
					// 1 and 0 in whatever order they run, and the one that reads 0 clears
					// isExcute.
					reqTimes.set(InfoList.size());
					for (int i = 0; i < InfoList.size(); i++) {
						PersonalInfo info = InfoList.get(i);
						MoreUserMsg userMsg = new MoreUserMsg();
						userMsg.number = info.phoneNumber;
						userMsg.username = info.nickName;
						userMsg.email = info.email;
						userMsg.device_token = deivceID;
						// The head image buffer is copied into a byte array only when present;
						// otherwise imageData and len keep their defaults.
						if (info.headImage != null) {
							userMsg.imageData = info.headImage.array();
							userMsg.len = info.headImage.array().length;
						}
						userMsg.signature = info.signature.getMessage();
						userMsg.allow_off_line_req = info.allowOffLineRequest;
						// Every profile gets the call's overall code as its status; failures have
						// already returned above, so here that status is always Succeed.
						onGetFriendInfo(res.getCode().toString(), userMsg);
						Debug.i(TAG, " OnGetFriendInfo ");
					}
				}
			});
		} else {
			isExcute = false;
		}
		Debug.i(TAG, "processDatas end");
	}

	/**
	 * Each profile is handled on its own thread, so these writes can finish in any order.
	 */
	public void onGetFriendInfo(final String status, final MoreUserMsg userInfo) {
		new Thread() {
			public void run() {
				generateData(status, userInfo);
			}
		}.start();
	}

	BitmapUtil bitmapUtil;
	/**
	 * Only a Succeed status builds and stores a contact. The counter is decremented before that
	 * check, so other statuses still count toward clearing isExcute. Exceptions are printed and
	 * swallowed.
	 */
	private void generateData(String status, MoreUserMsg userInfo) {
		try {
			if (status != null) {
				Debug.i(TAG, " generateData begin");
				Debug.i(TAG, "generateData   status=" + status + " reqTimes=" + reqTimes.get());
				if (!ResultCode.Succeed.name().equals(status)) {
					isSuccess = false;
				}
				Debug.i(TAG, "generateData   status=" + status + " bc_userinfo=" + userInfo.getNumber() + " Signature=" + userInfo.getSignature());
			}
			int lastTime = reqTimes.decrementAndGet();
			if (ResultCode.Succeed.name().equals(status)) {
				Contact contact = new Contact();
				contact.dalverixPhone = userInfo.getNumber();
				contact.name = userInfo.getUserName();
				String strSignature = userInfo.getSignature();
				if (TextUtils.isEmpty(strSignature)) {
					// An empty signature is replaced with a default string resource; getResources
					// needs the fragment to be attached.
					strSignature = getResources().getString(R.string.def_singtrue);
				}
				contact.signature = strSignature;
				contact.email = userInfo.getEmail();
				contact.devicetoken = userInfo.getDeviceToken();
				contact.headimguri = UIUtils.convertImgUrl(userInfo.getNumber());
				contact.type = 1;
				byte imageData[] = null;
				if (userInfo.getHeadImageData() != null) {
					imageData = userInfo.getHeadImageData();
					// The image bytes are cloned before saving, so the saved array is not the one
					// held by userInfo.
					imageData = imageData.clone();
				}
				if (bitmapUtil == null) {
					bitmapUtil = BitmapUtil.getInstance();
				}
				Debug.i(TAG, "bytes=" + (imageData == null ? null : imageData.length) + " imguri=" + contact.headimguri + " contact.Number=" + contact.dalverixPhone);
				if (imageData != null && imageData.length > 0) {
					// The image is saved under headimguri, which UIUtils.convertImgUrl derives
					// from the number.
					bitmapUtil.doSave(imageData, contact.headimguri);
				}

				if (contacts != null) {
					// The first phone contact whose normalized mobile number equals the profile
					// number wins. The new contact takes that entry's id, name and sections, and
					// the phone contact is updated in place, so the next UPDATEDBFRIEND pass sees
					// it has a DalveRix number.
					for (int i = 0, count = contacts.size(); i < count; i++) {
						Contact c = contacts.get(i);
						String number = ContactsUtil.convertPrefix(c.mobliePhone, countryCode);
						if (TextUtils.isEmpty(contact.dalverixPhone) || !contact.dalverixPhone.equals(number))
							continue;
						contact.contactid = c.contactid;
						contact.name = c.name;
						c.devicetoken = contact.devicetoken;
						c.headimguri = contact.headimguri;
						c.email = contact.email;
						c.signature = contact.signature;
						c.isFavorite = contact.isFavorite;
						c.dalverixPhone = contact.dalverixPhone;
						c.type = 1;
						contact.sectionName = c.sectionName;
						contact.searchSection = c.searchSection;
						break;
					}
					// The contact is written even when no phone contact matched, in which case
					// contactid, sectionName and searchSection keep their default values.
					new InsertTask(contact).start();
				}
			}
			Debug.i(TAG, "processDatas   lastTime=" + lastTime);
			if (lastTime == 0) {
				isExcute = false;
			}
			Debug.i(TAG, "generateData end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the phone book on a worker thread after each contacts change. A non-null result
	 * replaces contacts, then a reconcile is queued and a sync is started.
	 */
	class ContactObserver extends ContentObserver {

		public ContactObserver(Handler handler) {
			super(handler);
		}

		@SuppressLint("NewApi")
		@Override
		public void onChange(boolean selfChange) {
			Debug.i(TAG, "rpc ContactObserver onChange");
			onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			new Thread() {
				public void run() {

					// getActivity returns null once the fragment is detached; the thread then ends
					// without reading contacts.
					if (getActivity() == null)
						return;

					List<Contact> list = ContactsUtil.getContacts(getActivity());
					synchronized (List.class) {
						// A null reload keeps the previous contacts and skips both the reconcile
						// and the sync.
						if (list == null) {
							Debug.e(TAG, "rpc ContactObserver onChange  contacts=" + (contacts == null ? contacts : contacts.size()));
							return;
						}
						contacts = list;
					}
					Debug.e(TAG, "rpc ContactObserver onChange  contacts=" + (contacts == null ? contacts : contacts.size()));
					Message msg = new Message();
					msg.what = UPDATEDBFRIEND;
					handler.sendMessage(msg);
					syncConstacts(SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), "USER_PHONE", ""));// checkupload
				}
			}.start();
		}
	}

	/**
	 * Deletes the friend row for one number on its own thread, keeping the database write off the
	 * caller's thread.
	 */
	class DeleteTask extends Thread {
		private String number;

		public DeleteTask(String number) {
			this.number = number;
		}

		public void run() {
			// Like InsertTask, the row is deleted only while this fragment is attached.
			FragmentActivity activity = getActivity();
			if (activity != null) {
				DalveRixDataBase.getDalveRixDataBase().deleteFriendByNumber(activity.getContentResolver(), number);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if(data == null) return;
			inviteNumStr = data.getStringExtra("SELECT_ITEM");

			DialogUtil.showConfirmAndCancelDialog(getActivity(), null, getString(R.string.message_custom_dialog),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SendSms.sendInvitation(getActivity(), inviteNumStr);
						}
					});
		}

	}

	private boolean isSyncExcute = false;

	/**
	 * When ContactsUtil.checkUpload returns null, only the friend change list is requested;
	 * otherwise contacts are uploaded with PutContacts. Both replies go to processDatas, which
	 * adds nothing when its own run is still busy.
	 */
	private void syncConstacts(final String phoneNumber) {
		try {
			// Only one sync at a time, and only once the RPC service is ready. Each RPC callback
			// and the exception path clear the flag.
			if (isSyncExcute || !RPCService.isready())
				return;
			isSyncExcute = true;
			boolean isNeedUpload = true;
			final String  base64Code = ContactsUtil.checkUpload(getActivity());
			if (base64Code == null) {
				isNeedUpload = false;
			}
			SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
			final String deviceID = sp.getData(getActivity(), SplashAcitivity.REG_ID, Constants.DEVICE_ID_DEF);
			Debug.i(TAG, "rpc isNeedUpload=" + isNeedUpload + " deviceID=" + deviceID);
			if (!isNeedUpload) {// no change
				// Readiness is checked again before the call. If it fails here, nothing in this
				// method clears isSyncExcute.
				if (RPCService.isready()) {
					RPCService.instance().getDalveRixRPCAfterCheck()
							.GetFriendChangeList(phoneNumber, deviceID, new GetFriendChangeListListener() {
								@Override
								public void OnGetfriendChangeListComplete(ResultCode status, String msg,
										List<DalveRixFriend> dalveRixFriends) {
									Debug.e(TAG, " OnGetFriendChangedList RPCStatus=" + status.toString() + "  Constants.changeFriends="
											+ (dalveRixFriends == null ? null : dalveRixFriends.size()));
									// The flag is cleared on every reply, before processing, so a
									// new sync can start while processDatas is still running.
									isSyncExcute = false;
									UIUtils.checkAccountState(status, getActivity());
									if (dalveRixFriends != null && dalveRixFriends.size() > 0) {
										List<Friend> friends = new ArrayList<Friend>();
										for (int i = 0; i < dalveRixFriends.size(); i++) {
											DalveRixFriend dalveRixFriend = dalveRixFriends.get(i);
											Debug.i(TAG, "bc_fr Number=" + dalveRixFriend.getPhoneNumber() + " Status=" + dalveRixFriend.getState() + " toString="
													+ dalveRixFriend.toString());
											friends.add(new Friend(dalveRixFriend.getPhoneNumber(), dalveRixFriend.getState()));
										}
										// Also kept in Constants.changeFriends, but processDatas
										// receives the list directly, so the Constants.friends
										// fallback is not used here.
										Constants.changeFriends = friends;
										processDatas(status.toString(), Constants.changeFriends);
									}
								}

							});
				}
			} else {// contacts changed, upload them
				
				String oldCode = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), Constants.SYSTEM_CONTACT_CODE, "");
				List<RPCContact> friends = null;
				// With no stored code the full contact list is sent; otherwise only what
				// ContactsUtil.diffClientCode finds between the new code and the stored one.
				if (TextUtils.isEmpty(oldCode)) {
					friends = ContactsUtil.getContactList(getActivity(), phoneNumber);
				} else {
					friends = ContactsUtil.diffClientCode(getActivity(), base64Code, phoneNumber);
				}
				if (friends != null) {
					String deviceId = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), SplashAcitivity.REG_ID,
							Constants.DEVICE_ID_DEF);
					if (RPCService.isready()) {
						RPCService.instance().getDalveRixRPCAfterCheck()
								.PutContacts(phoneNumber, deviceId, friends, new PutContactsListener() {
							
									@Override
									public void OnPutContactsComplete(ResultCode status, String description,
											List<DalveRixFriend> dalverix_cc_list) {
										Debug.e(TAG, " OnPutContacts RPCStatus=" + status.toString() + " errorDescription=" + description
												+ " dalverix_cc_list size=" + (dalverix_cc_list == null ? null : dalverix_cc_list.size()));
										isSyncExcute = false;
										if (status.equals(ResultCode.Succeed)) {
											Debug.e(TAG, " OnPutContacts RPCStatus=" + status.toString() + " update clientcode");
											// The new code is saved only on Succeed; on failure
											// the previously stored code stays in place.
											ContactsUtil.saveClientCode(getActivity(), base64Code);
										}
										UIUtils.checkAccountState(status, getActivity());
										if (dalverix_cc_list != null && dalverix_cc_list.size() > 0) {
											List<Friend> friends = new ArrayList<Friend>();
											for (int i = 0; i < dalverix_cc_list.size(); i++) {
												DalveRixFriend dalveRixFriend = dalverix_cc_list.get(i);
												Debug.i(TAG, "rpc bc_fr Number=" + dalveRixFriend.getPhoneNumber() + " Status=" + dalveRixFriend.getState() + " toString="
														+ dalveRixFriend.toString());
												friends.add(new Friend(dalveRixFriend.getPhoneNumber(), dalveRixFriend.getState()));
											}
											// Constants.friends is also the list process falls
											// back to when it gets a null list.
											Constants.friends = friends;
											processDatas(status.toString(), Constants.friends);
										}
									}
								});
					}
				} else {
					// With no contact list to send, no request is made and the flag is released
					// here.
					isSyncExcute = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSyncExcute = false;
		}
	}

	/**
	 * Inserts or updates one friend row on its own thread while the fragment is added. When the
	 * contact's id equals the last tapped contactid and the static detail fragment exists, it also
	 * sends that fragment an UPDATE_CONTACT_DETAIL message.
	 */
	class InsertTask extends Thread {
		private Contact contact;

		public InsertTask(Contact contact) {
			this.contact = contact;
		}

		public void run() {
			Debug.i(TAG, "InsertTask number=" + contact.dalverixPhone + " name=" + contact.name + " email=" + contact.email + " signature=" + contact.signature
					+ " devicetoken=" + contact.devicetoken + " headimguri=" + contact.headimguri + " sectionname=" + contact.sectionName);
			if (isAdded()) {
				DalveRixDataBase.getDalveRixDataBase().updateOrInsertFriend(getActivity().getContentResolver(), contact);
			}
			// This check runs even when the fragment is no longer added and the write above was
			// skipped.
			if (contactid == contact.contactid && ContactDetailActivity.contactDetailFragment != null) {
				Message ms = new Message();
				ms.what = ContactDetailActivity.contactDetailFragment.UPDATE_CONTACT_DETAIL;
				ContactDetailActivity.contactDetailFragment.handler.sendMessage(ms);
			}
		}
	}

	/**
	 * Wraps updateFriendData so FriendObserver can post it with a delay and cancel it.
	 */
	class UpdateRunn implements Runnable {
		public void run() {
			updateFriendData();
		}
	}

	/**
	 * Debounces friend-table changes: each change cancels the pending reload and posts a new one
	 * 800 ms later. Example: changes at 0, 300 and 500 ms give one updateFriendData at about 1300
	 * ms.
	 */
	class FriendObserver extends ContentObserver {

		public FriendObserver(Handler handler) {
			super(handler);
		}

		@SuppressLint("NewApi")
		@Override
		public void onChange(boolean selfChange) {
			Debug.i(TAG, "FriendObserver onChange");
			onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (updateRunn != null) {
				handler.removeCallbacks(updateRunn);
			}
			updateRunn = new UpdateRunn();
			handler.postDelayed(updateRunn, 800);
		}
	}

}
