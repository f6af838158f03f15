/*
 * Lists recent conversations from the chat provider and opens a chat room on a row click or a
 * search hit. A ContentObserver on the chat URI reloads on every change, rebuilding ChatAdapter
 * and updating the unread count on the main screen's tab. Edit mode is a delete bar added straight
 * to the window manager, and whether that bar is shown is the state the other methods check.
 * Deleting runs on a worker thread inside the adapter, which then calls refreshAdapter to end
 * delete state on the main thread.
 */
package net.dalverix.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.R;
import net.dalverix.adapter.ChatAdapter;
import net.dalverix.bean.ChatMessage;
import net.dalverix.bean.Contact;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.db.MsgChatManager;
import net.dalverix.ui.appWidget.MSearchView;
import net.dalverix.ui.appWidget.TabView;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.UIUtils;

/**
 * The recent tab: one row per conversation, newest data from the chat table. Reloads whenever the
 * provider reports a change of a chat.
 */
public class ChatMsgFragment extends SherlockFragment {

	private final String TAG = ChatMsgFragment.class.getSimpleName();
	/** Opens the chat room with the recent list as its back target. */
	private final int FROM_RECENT = 304;
	private ListView lvChat;
	private TextView tvEmpty;
	private List<ChatMessage> chats = new ArrayList<ChatMessage>();
	private ChatAdapter adapter;
	private MSearchView mSearchView;
	private View popView;
	private WindowManager wm;
	private Dialog tipDialog;
	private Dialog waitDialog;
	private ChatObserver chatObserver;
	/**
	 * Delivers the observer's callbacks and refreshAdapter's post on the thread that built the
	 * fragment.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chatmsg, container, false);
		init(view);
		return view;
	}

	private void init(View view) {
		lvChat = (ListView) view.findViewById(R.id.lv_chat);
		tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
		lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Rows open nothing while the adapter is in delete state.
				if (adapter == null || adapter.isDelete()) {
					return;
				}
				ChatMessage chat = (ChatMessage) adapter.getItem(position);
				goToChatRoom(chat.number, chat.name, chat.searchSection);
			}
		});
		view.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isDelPopViewShow()) {
					closeDelPopView();
				} else {
					showDelPopView();
				}
			}
		});

		mSearchView = new MSearchView(getActivity(), R.style.popSearchDialog);
		mSearchView.setSearType(0);
		mSearchView.setOnSearchViewClistener(new MSearchView.OnSearchViewClickListener() {
			@Override
			public void doClick(Cursor cursor) {
				// chat columns: 0 _id, 1 number, 2 name, 3 last_msg, 4 last_date, 5 search_section
				if (cursor != null) {
					goToChatRoom(cursor.getString(1), cursor.getString(2), cursor.getString(5));
				}
				// The search dialog closes even when no row was chosen.
				mSearchView.dismiss();
			}
		});
		view.findViewById(R.id.et_input).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchView.show();
			}
		});

		chatObserver = new ChatObserver(handler);
		// notifyForDescendants is true, so a change to any URI below chat/number/ triggers a
		// reload.
		getActivity().getContentResolver().registerContentObserver(
				Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider/chat/number/"), true, chatObserver);
		loadData();
	}

	/** Opens the chat with the stored friend of that number, or with the chat's own data for a stranger. */
	private void goToChatRoom(String number, String name, String searchSection) {
		// A stored friend is used first, so the chat room gets the friend's full contact.
		// Otherwise a Contact is built from the chat row with only number, name and search
		// section.
		Contact contact = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getActivity().getContentResolver(), number);
		if (contact == null) {
			contact = new Contact();
			contact.dalverixPhone = number;
			contact.name = name;
			contact.searchSection = searchSection;
		}
		MethodUtil.goToChatRoom(getActivity(), contact, FROM_RECENT);
	}

	public void loadData() {
		// Observer callbacks can arrive before the view exists or after the fragment is detached;
		// both are skipped.
		if (getActivity() == null || lvChat == null) {
			return;
		}
		List<ChatMessage> list = MsgChatManager.getInstance().queryAllChats(getActivity().getContentResolver());
		// A null query result becomes an empty list; the adapter gets this same list, not a copy.
		chats = list == null ? new ArrayList<ChatMessage>() : list;
		Debug.i(TAG, "loadData chats=" + chats.size());
		adapter = new ChatAdapter(getActivity(), chats, this, lvChat);
		// Each load makes a new adapter, so delete state survives a reload only by copying it from
		// the bar.
		if (isDelPopViewShow()) {
			adapter.setDeleteState(true);
		}
		lvChat.setAdapter(adapter);
		showEmpty();
		// The main screen's recent tab shows the unread count: chats read since are counted out.
		TabView tabView = (TabView) getActivity().findViewById(R.id.view_tabview);
		// findViewById gives null when the host has no tab view; the count is then skipped.
		if (tabView != null) {
			tabView.setMsgCount(MsgChatManager.getInstance().queryChatCountByReadStatue(getActivity().getContentResolver(), "0"));
		}
	}

	private void showEmpty() {
		tvEmpty.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void showDelPopView() {
		if (adapter == null) {
			return;
		}
		// The adapter enters delete state even when the bar is already shown.
		adapter.setDeleteState(true);
		if (popView == null) {
			// The bar is inflated once, and its handler is kept. The handler reads the adapter
			// field when clicked, so it sees any adapter loadData has swapped in since.
			popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_bottom_delete, null);
			ImageButton ivDelete = (ImageButton) popView.findViewById(R.id.iv_delete);
			ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing happens when no conversation is chosen.
					if (adapter == null || adapter.isDeleteEmpty()) {
						return;
					}
					tipDialog = DialogUtil.showConfirmAndCancelDialog(getActivity(), null,
							getString(R.string.tipdelete), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									tipDialog.dismiss();
									waitDialog = DialogUtil.showLoadingDialog(getActivity());
									// The selection is cleared only when the worker is done.
									removeDelPopView();
									// The worker gets the adapter that holds the selection, and
									// keeps it even if a reload replaces the field.
									doDeleteItems(adapter);
								}
							});
				}
			});
		}
		// Adding a view that is already added throws, so the bar is added only while it is not
		// shown.
		if (!popView.isShown()) {
			// A full-width bar 50 dp high at the bottom. FLAG_NOT_FOCUSABLE leaves key input with
			// the activity window.
			WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, UIUtils.dip2px(getActivity(), 50),
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 1);
			wlp.gravity = Gravity.BOTTOM;
			getWindowManager().addView(popView, wlp);
		}
	}

	private void doDeleteItems(final ChatAdapter chatAdapter) {
		new Thread() {
			@Override
			public void run() {
				chatAdapter.deleteChoiceItems();
			}
		}.start();
	}

	private WindowManager getWindowManager() {
		if (wm == null) {
			wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		}
		return wm;
	}

	public boolean isDelPopViewShow() {
		// Whether this bar is shown is this screen's edit-mode flag.
		return popView != null && popView.isShown();
	}

	public void closeDelPopView() {
		if (adapter != null) {
			// Ends delete state and removes the bar. removeDelPopView only removes the bar and
			// leaves the selection for a delete in progress.
			adapter.setDeleteState(false);
		}
		removeDelPopView();
	}

	private void removeDelPopView() {
		if (isDelPopViewShow()) {
			getWindowManager().removeView(popView);
		}
	}

	/**
	 * Called by ChatAdapter when a delete is done, on its worker thread.
	 */
	public void refreshAdapter() {
		// Posted because this runs on the adapter's worker thread and touches views and dialogs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				if (adapter != null) {
					adapter.setDeleteState(false);
				}
				// Checked because this may run when no view was created.
				if (tvEmpty != null) {
					showEmpty();
				}
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The bar lies over the whole window, so it leaves with this tab.
		if (hidden) {
			closeDelPopView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the window-level bar, which would otherwise outlive the fragment, and stops the
		// provider reloads.
		closeDelPopView();
		if (chatObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(chatObserver);
		}
	}

	private class ChatObserver extends ContentObserver {

		public ChatObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Every reported change rebuilds the whole list.
			loadData();
		}
	}
}
