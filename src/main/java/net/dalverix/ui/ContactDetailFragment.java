/*
 * Shows one contact's details, built from a Contact, a LogGroup or both, passed as fragment
 * arguments under KEY_CONTACT and KEY_LOG. initData derives the registered and favorite flags from
 * the contact and switches between the registered and unregistered layouts. It also fills the
 * phone-number list and, when a log group is present, the call-log section. A single onClick
 * dispatches call, video, chat, invite, edit and favorite actions by view id. Toggling the
 * favorite writes to the database on a FavoriteTask thread, which posts FAVORITE to handler so the
 * contact and star icon change on the main thread, and favoriteRePre blocks a second toggle until
 * then.
 */
package net.dalverix.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.R;
import net.dalverix.adapter.LogTimeAdapter;
import net.dalverix.adapter.UserPhoneAdapter;
import net.dalverix.bean.Contact;
import net.dalverix.bean.LogGroup;
import net.dalverix.bean.UserPhone;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.listener.OnExpandListClickListener;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.service.PhoneService;
import net.dalverix.ui.appWidget.ExpandListView;
import net.dalverix.util.BitmapUtil;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.SendSms;
import net.dalverix.util.UIUtils;

@SuppressLint("HandlerLeak")
public class ContactDetailFragment extends BaseFragment implements View.OnClickListener {
	private final String TAG = ContactDetailFragment.class.getSimpleName();
	private Button btnEditContact;
	private Button btnInvition;
	private Button btnBack;
	private LinearLayout lyFreeCall;
	private LinearLayout lyFreeVedio;
	private LinearLayout lyFreeMsg;
	private TextView tvSignature;
	private Contact contact;
	private ImageView ivHeadPic;
	private ImageView ivCheck;
	private LinearLayout lyCallLogTitle;
	private TextView tvPhoneDirection;
	private TextView tvPhoneDate;

	/**
	 * Starts as unregistered; only a contact whose type is 1 clears it.
	 */
	private boolean isNotRegester = true;
	private ExpandListView lvPhoneList;
	private ExpandListView lvLogList;
	private UserPhoneAdapter userPhoneAdapter;
	/**
	 * Number used for calls, invites and favorite updates; stays empty when neither the contact's
	 * phone nor a log number is available.
	 */
	private String dalveRixNumber = "";
	private RelativeLayout rlFree;
	DalveRixDataBase dalveRixDataBase;
	/**
	 * Message codes handled by handler; LOADINGLOG, FAVORITE and UPDATE_CONTACT_DETAIL must stay
	 * distinct values.
	 */
	private final int LOADINGLOG = 42;
	private Dialog tipDialog;
	private RelativeLayout rlFavorite;
	private boolean isFavorite;

	private LogGroup logGroup;
	private ImageView ivFavorite;
	/**
	 * True while a FavoriteTask write is pending; cleared only when handler receives FAVORITE.
	 */
	private boolean favoriteRePre = false;
	private TextView tvName;
	private final int FAVORITE = 10;
	/**
	 * 更新联系人
	 */
	public final int UPDATE_CONTACT_DETAIL=1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_constact_detail, null);
		init(view);
		// Without arguments nothing is loaded and the views keep their layout defaults.
		Bundle data = getArguments();
		if (data != null) {
			contact = (Contact) data.getSerializable("KEY_CONTACT");
			logGroup = (LogGroup) data.getSerializable("KEY_LOG");
			initData();
		}
		return view;
	}

	@Override
	public void onResume() {
		Debug.i(TAG, "onResume...");
		super.onResume();
		// The head picture is reloaded on every resume because onStop clears it.
		ivHeadPic.invalidate();
		if (contact != null) {
			BitmapUtil.getInstance().loadHeadBitmap(contact.headimguri, new BitmapUtil.OnLoadBitmapListener() {
				@Override
				public void onLoadBitmap(String url, Drawable drawable) {
					if (drawable != null) {
						ivHeadPic.setImageDrawable(drawable);
					} else {
						ivHeadPic.setImageResource(R.drawable.ic_def_pic);
					}
				}
			}, 1);
		}
	}

	public void init(View view) {
		btnEditContact = (Button) view.findViewById(R.id.btn_edit);
		btnBack = (Button) view.findViewById(R.id.btn_back);
		btnInvition = (Button) view.findViewById(R.id.btn_constact_invit);
		lyFreeCall = (LinearLayout) view.findViewById(R.id.layout_freecall);
		lyFreeVedio = (LinearLayout) view.findViewById(R.id.layout_freevedio);
		lyFreeMsg = (LinearLayout) view.findViewById(R.id.layout_freemsg);
		ivHeadPic = (ImageView) view.findViewById(R.id.iv_profile_head);
		ivCheck = (ImageView) view.findViewById(R.id.iv_check);
		ivFavorite = (ImageView) view.findViewById(R.id.iv_favoritepic);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		tvSignature = (TextView) view.findViewById(R.id.tv_signature);
		rlFree = (RelativeLayout) view.findViewById(R.id.rl_free);
		rlFavorite = (RelativeLayout) view.findViewById(R.id.rl_favorite);
		lvPhoneList = (ExpandListView) view.findViewById(R.id.lv_phone_list);
		lvLogList = (ExpandListView) view.findViewById(R.id.lv_log_list);
		lvLogList.setDivideShow(false);
		lyCallLogTitle = (LinearLayout) view.findViewById(R.id.layout_calllog_tilte);
		tvPhoneDirection = (TextView) view.findViewById(R.id.tv_phonederction);
		tvPhoneDate = (TextView) view.findViewById(R.id.tv_phonedate);
		btnEditContact.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnInvition.setOnClickListener(this);
		lyFreeCall.setOnClickListener(this);
		lyFreeVedio.setOnClickListener(this);
		lyFreeMsg.setOnClickListener(this);
		rlFavorite.setOnClickListener(this);
	}

	private void initData() {
		if (contact != null && contact.dalverixPhone != null) {
			dalveRixNumber = contact.dalverixPhone;
		}
		if (contact != null) {
			// Only type 1 counts as registered; any other type, or no contact at all, gives the
			// unregistered layout.
			if (contact.type == 1) {
				isNotRegester = false;
			} else {
				isNotRegester = true;
			}
			// This flag from the contact is only a starting value; for a registered contact,
			// showViewByUserState replaces it with a database lookup.
			if (contact.isFavorite == 0) {
				isFavorite = false;
			} else {
				isFavorite = true;
			}
		} else {
			isNotRegester = true;
		}
		if (contact != null) {
			tvName.setText(contact.name);
		}
		// With no contact the unregistered layout is chosen, so the favorite lookup, which depends
		// on dalveRixNumber, never runs before the log-group number is set below.
		showViewByUserState();
		// 联系人初始化
		if (logGroup == null) {
			// The number list is shown when there is no log group, or when both a contact and a
			// log group exist; a log-only entry gets no number list.
			showUserPhoneNumbers();
		} else {
			if (contact != null) {
				showUserPhoneNumbers();
			}
		}
		// 呼叫日志初始化
		if (logGroup != null) {
			showUserLogGroup();
			if (contact == null) {
				// Only a log-only entry takes its number from the log group, and this happens
				// after the layout has been chosen.
				dalveRixNumber = logGroup.number;
			}
		}
		// 头像初始化
		if (contact != null && contact.headimguri != null) {
			BitmapUtil.getInstance().loadHeadBitmap(contact.headimguri, new BitmapUtil.OnLoadBitmapListener() {
				
				@Override
				public void onLoadBitmap(String url, Drawable drawable) {
					if (drawable != null) {
						ivHeadPic.setImageDrawable(drawable);
					} else {
						ivHeadPic.setImageResource(R.drawable.ic_def_pic);
					}
				}
			}, 1);
		}
	}

	/**
	 * show different view by user state
	 */
	private void showViewByUserState() {
		if (isNotRegester) { // not regester user
			showUnregesterView();
		} else { // regesterd user
			showRegesterView();
			showRegesterUserInfo();
			// getDalveRixDataBase is static, so this call works even while the field is still null.
			isFavorite = dalveRixDataBase.getDalveRixDataBase().isFavorites(getActivity().getContentResolver(), dalveRixNumber);
			if (isFavorite) { // 用户已被收藏
				// Only a true result changes the star; otherwise the icon keeps its layout
				// default.
				setFavoriteBtnState(true);
			}
		}
	}

	/**
	 * 注册用户需要显示的信息
	 */
	private void showRegesterUserInfo() {
		// Reached only when contact.type is 1, so contact is non-null here; a null or empty
		// signature falls back to the default string.
		String signature = contact.signature;
		if (TextUtils.isEmpty(contact.signature)) {
			signature = getResources().getString(R.string.singature);
		}
		tvSignature.setText(signature);
	}

	/**
	 * 未注册用户需要显示布局
	 */
	private void showUnregesterView() {
		ivHeadPic.setImageResource(R.drawable.ic_def_pic);
		tvSignature.setVisibility(View.GONE);
		rlFree.setVisibility(View.GONE);
		btnInvition.setVisibility(View.VISIBLE);
	}

	/**
	 * show view when regesterd display
	 */
	private void showRegesterView() {
		tvSignature.setVisibility(View.VISIBLE);
		rlFree.setVisibility(View.VISIBLE);
		btnInvition.setVisibility(View.GONE);
	}

	private void setFavoriteBtnState(boolean isFavorite) {
		if (isFavorite) {
			ivFavorite.setImageResource(R.drawable.ic_star_press);
			ivCheck.setVisibility(View.VISIBLE);
		} else {
			ivFavorite.setImageResource(R.drawable.ic_star_normal);
			ivCheck.setVisibility(View.GONE);
		}
	}

	/**
	 * 收藏联系人
	 */
	private void favoriteContact() {
		// Taps that arrive while a write is pending are ignored.
		if (!favoriteRePre) {
			if (isFavorite) { // 取消收藏
				// The flag is flipped before the write, so FavoriteTask stores the new state and
				// handler later reads that same value.
				isFavorite = false;
			} else {
				isFavorite = true;
			}
			// The database field is fetched lazily here, because FavoriteTask.run uses it
			// directly.
			if (dalveRixDataBase == null) {
				dalveRixDataBase = DalveRixDataBase.getDalveRixDataBase();
			}
			favoriteRePre = true;
			new FavoriteTask().start();
		}
	}

	/**
	 * show user phoneNumbers
	 */
	private void showUserPhoneNumbers() {
		List<UserPhone> users = null;
		// A contactid above 0 means a system contact exists to read numbers from. Otherwise one
		// entry is built from the app name and the DalveRix number.
		if (contact != null && contact.contactid > 0) {
			users = ContactsUtil.getContact(getActivity(), contact.contactid + "");
		} else {
			users = new ArrayList<UserPhone>();
			users.add(new UserPhone(getResources().getString(R.string.app_name), dalveRixNumber));
		}
		// A null or empty system lookup falls back to the same single entry built from the app
		// name and the DalveRix number.
		if (users == null || users.size() <= 0) {
			users = new ArrayList<UserPhone>();
			users.add(new UserPhone(getResources().getString(R.string.app_name), dalveRixNumber));
		}
		userPhoneAdapter = new UserPhoneAdapter(getActivity(), users, R.layout.item_userphone);
		if (lvPhoneList != null) {
			lvPhoneList.setAdapter(userPhoneAdapter);
			lvPhoneList.setOnExpandListClickListener(new OnExpandListClickListener() {

				@Override
				public void onClick(View view) {
					// The clicked row view must carry its adapter position as an Integer tag.
					final int position = (Integer) view.getTag();
					if (userPhoneAdapter != null) {
						// Confirming dials the chosen number through the regular phone; any
						// failure is only printed.
						DialogUtil.showConfirmDialog(getActivity(), null, getResources().getString(R.string.change_togsm), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									UserPhone user = userPhoneAdapter.getItem(position);
									UIUtils.call(getActivity(), user.phoneNumber);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * 显示用户的呼叫记录
	 */
	private void showUserLogGroup() {
		// Also run from handler on LOADINGLOG. The label shows incoming only when the direction is
		// exactly "Callincoming"; any other value, including null, shows outgoing.
		lyCallLogTitle.setVisibility(View.VISIBLE);
		lvLogList.setVisibility(View.VISIBLE);
		lvLogList.setDivideShow(false);
		lvLogList.setItemHeight(20);
		LogTimeAdapter logTimeAdapter = new LogTimeAdapter(getActivity(), logGroup);
		lvLogList.setAdapter(logTimeAdapter);
		String derection;
		if ("Callincoming".equals(logGroup.direction)) {
			derection = getResources().getString(R.string.comming);
		} else {
			derection = getResources().getString(R.string.outgoing);
		}
		tvPhoneDirection.setText(derection);
		tvPhoneDate.setText(logGroup.date);
	}

	/**
	 * The number is normalised with the stored area code, defaulting to Constants.COUNTRY_CODE. If
	 * it then equals the DalveRix number, the call goes in-app; otherwise it goes through the
	 * regular phone.
	 */
	private void callByPhoneType(UserPhone user) {
		SettingSharedPreference ssp = SettingSharedPreference.getSharedPreferenceUtils();
		String areaId = ssp.getData(getActivity(), "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		String number = ContactsUtil.convertPrefix(user.phoneNumber, areaId);
		if (dalveRixNumber != null && dalveRixNumber.equals(number)) {
			MethodUtil.goToCall(getActivity(), number, 22);
		} else {
			UIUtils.call(getActivity(), user.phoneNumber);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			backToMain();
			break;
		case R.id.btn_edit: // 编辑联系人
			try {
				// Nothing happens without a contact. A contactid of 0 or less means there is no
				// system contact yet, so one is created from the DalveRix number instead.
				if (contact != null) {
					long contactId = contact.contactid;
					if (contactId > 0) {
						goToEditContact(contactId);
					} else {
						try {
							ContactsUtil.generateNewContact(getActivity(), contact.dalverixPhone);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.layout_freecall: // 免费通话
			// A registered contact is called in-app with request code 22; an unregistered one is
			// dialed through the regular phone using the same number.
			if (!isNotRegester) {
				MethodUtil.goToCall(getActivity(), dalveRixNumber, 22);
			} else {
				UIUtils.call(getActivity(), dalveRixNumber);
			}
			break;
		case R.id.layout_freemsg: // 聊天短信
			MethodUtil.goToChatRoom(getActivity(), contact, 303);
			break;
		case R.id.layout_freevedio: // 视频
			try {
				// The engine call starts before the video screen opens; if either step throws, the
				// error is only printed and the screen may not open.
				PhoneService.getSipEngine().MakeCall(dalveRixNumber, true);
				MethodUtil.goToVedioCall(getActivity(), dalveRixNumber, 36);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_constact_invit: // 邀请发短信
			showInvition();
			break;
		case R.id.rl_favorite: // 收藏
			// Only registered contacts can be favorited. Others get an info dialog whose button
			// dismisses it through tipDialog.
			if (!isNotRegester) {
				favoriteContact();
			} else { // 未注册用户
				tipDialog = DialogUtil.showConfirmDialog(getActivity(), null, getString(R.string.cannotin), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (tipDialog != null) {
							tipDialog.dismiss();
						}
					}
				});
			}
			break;
		}
	}

	/**
	 * 邀请发短信信息
	 */
	private void showInvition() {
		DialogUtil.showConfirmAndCancelDialog(getActivity(), null, getString(R.string.message_custom_dialog), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SendSms.sendInvitation(getActivity(), dalveRixNumber);
			}
		});
	}

	private void backToMain() {
		getActivity().finish();
	}

	/**
	 * 跳转到编辑联系人
	 * 
	 * @param contactId
	 *            contactId
	 */
	private void goToEditContact(long contactId) {
		try {
			ContactsUtil.editContact(contactId, getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class FavoriteTask extends Thread {
		// Taken on the main thread: the worker may run after the fragment has left its activity.
		private final ContentResolver resolver = getActivity().getContentResolver();

		public FavoriteTask() {
		}

		@Override
		public void run() {
			// Runs off the main thread and reads isFavorite and dalveRixNumber from the fragment;
			// the message is sent only after the write returns, so the UI changes after the
			// database does.
			dalveRixDataBase.updateFavorite(resolver, dalveRixNumber, isFavorite);
			Message msg = new Message();
			msg.what = FAVORITE;
			handler.sendMessage(msg);
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the drawable here pairs with the reload in onResume.
		ivHeadPic.setImageDrawable(null);
	}
	
	/**
	 * Built without a looper argument, so it binds to the looper of the thread that constructs the
	 * fragment; FAVORITE is posted here so its view updates run on that thread.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOADINGLOG:
				showUserLogGroup();
				break;
			case FAVORITE:
				// Clearing the guard lets the next tap toggle again. The flag is mirrored into
				// contact.isFavorite as 0 or 1, the same encoding that initData reads.
				favoriteRePre = false;
				if (!isFavorite) { // 取消收藏
					contact.isFavorite = 0;
					setFavoriteBtnState(false);
				} else { // 收藏联系人
					contact.isFavorite = 1;
					setFavoriteBtnState(true);
				}
				break;
				case UPDATE_CONTACT_DETAIL:// 修改联系人
					try {
						Debug.i(TAG, "UPDATE_CONTACT_DETAIL..."+contact.contactid);
						// The reload is skipped once the fragment has no activity, since the query
						// needs its content resolver.
						if (getActivity() != null) {
							// If the query returns null, contact and the views keep their old
							// content.
							Contact updated = dalveRixDataBase.getDalveRixDataBase().queryFriendByContactID(getActivity().getContentResolver(), contact.contactid);
							if (updated != null) {
								contact = updated;
								// initData reruns the whole setup, so flags, layout, number list
								// and head picture all reflect the updated contact.
								initData();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			default:
				break;
			}
		};
	};
}
