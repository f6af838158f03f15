/*
 * Shows the chat settings screen as four lists: notification, reminder and phone-book toggles,
 * plus one row that clears chat history. initView reads each toggle's stored boolean into a field,
 * defaulting to true. initData runs later from onActivityCreated and builds the adapters from
 * those fields, then attaches the listeners. Each toggle listener inverts its field, saves it
 * under the same preference key it was read from, and swaps the tapped view's on/off drawable,
 * which keeps field, stored value and icon in step. Clearing history runs on a background thread
 * and then messages the handler to dismiss the loading dialog.
 */
package net.dalverix.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.dalverix.R;
import net.dalverix.adapter.ClearRecordAdapter;
import net.dalverix.adapter.SetDalveRixAdapter;
import net.dalverix.db.MsgChatManager;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.ui.appWidget.CustomListView;
import net.dalverix.util.DialogUtil;

/**
 * 设置-设置Be chat
 */
 public class SetDalveRixFragment extends Fragment {
	
    /**
     * List views for the four sections. initView finds them, and initData sets their adapters, so
     * initView must run first.
     */
    private CustomListView listNotification;
	private CustomListView listRemind;
	private CustomListView listClear;
	private CustomListView listPhoneBook;
    private Button btnMore;
	/**
	 * Activity context, assigned in both initView and initData. The listeners pass it to every
	 * preference read and write.
	 */
	private Context context;
    
    /**
     * Preference helper obtained in initView. Each toggle is read and saved through it with a
     * string key, and the read and the save must use the same key string.
     */
    private SettingSharedPreference share;
    
    // notification
    private boolean set_dalverix_friend_join, set_dalverix_text_message_view;
    // remind
    private boolean set_dalverix_ringing, set_dalverix_shock;
    // photo book
    private boolean set_dalverix_call_phonebook;
    /**
     * Confirmation dialog for clearing records, kept in a field so its confirm callback can
     * dismiss it.
     */
    private Dialog tipDialog;
    /**
     * Loading dialog created on the first confirmed clear and reused after that; only the handler
     * dismisses it.
     */
    private Dialog waitDialog;
    
    /**
     * Created on the main thread, so handleMessage runs there. Every message, whatever its what
     * value, only closes the loading dialog; the clearing thread sends 0 once deletion returns.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }

    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflates without attaching to the container. initView then loads the stored toggle
    	// values that initData will need.
    	View view = inflater.inflate(R.layout.fragment_setbeechat, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// The adapters are built here, after initView has already loaded the booleans they
    	// display.
    	initData();
    }

    private void initView(View view) {
    	btnMore = (Button) view.findViewById(R.id.btn_more);
    	listNotification = (CustomListView) view.findViewById(R.id.list_nofication);
    	listRemind = (CustomListView) view.findViewById(R.id.list_remind);
    	listClear = (CustomListView) view.findViewById(R.id.list_clear);
    	listPhoneBook = (CustomListView) view.findViewById(R.id.list_photo_book);
    	
    	btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button leaves the screen through the activity's normal back handling.
				getActivity().onBackPressed();
			}
		});
    	
    	context = getActivity();
    	share = SettingSharedPreference.getSharedPreferenceUtils();
    	// Every setting defaults to true when nothing is stored, so on first use all toggles show
    	// as on.
    	set_dalverix_friend_join = share.getData(context, "SET_DALVERIX_FRIEND_JOIN_KEY", true);
    	set_dalverix_text_message_view = share.getData(context, "SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY", true);
    	set_dalverix_ringing = share.getData(context, "SET_DALVERIX_RINGING_KEY", true);
    	set_dalverix_shock = share.getData(context, "SET_DALVERIX_SHOCK_KEY", true);
    	set_dalverix_call_phonebook = share.getData(context, "SET_DALVERIX_CALL_PHONEBOOK_KEY", true);
    }
    
    private void initData() {
    	context = getActivity();
        // Label order fixes the positions the listeners switch on: in the notification list,
        // position 0 is friends and 1 is SMS.
        String[] arrnotification = {context.getString(R.string.setting_item_friends), 
				context.getString(R.string.setting_item_sms)};
		String[] arrremind = {context.getString(R.string.setting_item_ring), 
				context.getString(R.string.setting_item_shock)};    
		String[] arrclear = {context.getString(R.string.setting_item_clear_sms)};    
		String[] arrphotobook = {context.getString(R.string.setting_item_call_phone_book)};    
		
		// Each adapter gets a new boolean array holding the fields' current values. The listeners
		// below update the fields and the tapped view, not this array.
		SetDalveRixAdapter adapterNofi = new SetDalveRixAdapter(context, arrnotification, 
				new boolean[]{set_dalverix_friend_join, set_dalverix_text_message_view});
		listNotification.setAdapter(adapterNofi);
		
		SetDalveRixAdapter adapterRemind = new SetDalveRixAdapter(context, arrremind,
				new boolean[]{set_dalverix_ringing, set_dalverix_shock});
		listRemind.setAdapter(adapterRemind);
		
		ClearRecordAdapter adapterClear= new ClearRecordAdapter(context, arrclear);
		listClear.setAdapter(adapterClear);
		
		SetDalveRixAdapter adapterPhotoBook= new SetDalveRixAdapter(context, arrphotobook,
				new boolean[]{set_dalverix_call_phonebook});
		listPhoneBook.setAdapter(adapterPhotoBook);
        
        // Toggle rows report taps on their button through the adapter, while the clear row uses
        // the list's own item click.
        adapterNofi.setOnItemBtnClickListener(new OnNotificationItemClickListener());
        adapterRemind.setOnItemBtnClickListener(new OnRemindItemClickListener());
        adapterPhotoBook.setOnItemBtnClickListener(new OnPhoneBookItemClickListener());
        listClear.setOnItemClickListener(new OnClearItemClickListener());
    }
    
    /**
     * 通知配置
     * 
     */
    private class OnNotificationItemClickListener implements SetDalveRixAdapter.OnItemBtnClickListener {

        /**
         * A tap inverts the field, saves it, then redraws the button. For example, true becomes
         * false, is stored as false and shows ic_off. Position 0 is the friend-join notice and 1
         * is the SMS view; any other position does nothing.
         */
        @Override
        public void onItemBtnClick(View view, int position) {
            switch (position) {
            case 0:
            	if(set_dalverix_friend_join){
            		set_dalverix_friend_join = false;
            	}else{
            		set_dalverix_friend_join = true;
            	}
            	share.saveData(context, "SET_DALVERIX_FRIEND_JOIN_KEY", set_dalverix_friend_join);
            	setBackGroundByBoolean(set_dalverix_friend_join, view);
                break;
            case 1:
            	if(set_dalverix_text_message_view){
            		set_dalverix_text_message_view = false;
            	}else{
            		set_dalverix_text_message_view = true;
            	}
            	share.saveData(context, "SET_DALVERIX_TEXT_MESSAGE_VIEW_KEY", set_dalverix_text_message_view);
            	setBackGroundByBoolean(set_dalverix_text_message_view, view);
                break;
            default:
                break;
            }
        }
    }
    
    private class OnClearItemClickListener implements CustomListView.OnItemClickListener {

        @Override
        public void onItemClick(int position) {
            switch (position) {
            case 0:
            	tipDialog = DialogUtil.showConfirmAndCancelDialog(getActivity(), null,
    					getResources().getString(R.string.dialog_clear_records_sms),
    					new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							if(tipDialog != null){
    								tipDialog.dismiss();
    							}
    							// Built on first use and shown again on later clears.
    							if(waitDialog == null){ 
    							    waitDialog = DialogUtil.showLoadingDialog(getActivity());
    							}
                                waitDialog.show();
    		                    // Started after the dialog is shown, so the dialog stays up until
    		                    // the handler dismisses it.
    		                    clearChatMessages();
              
    						}
    					});
    			    break;
    		default:
                break;
            }
        }
    }
    
    /**
     * Deletes all chats through MsgChatManager on a new thread, keeping the content resolver work
     * off the UI thread, then sends message 0 to the handler. getActivity() is read on the worker
     * thread, so this depends on the fragment still being attached at that point.
     */
    private void clearChatMessages(){
    	new Thread(){

			@Override
			public void run() {
				MsgChatManager manager = MsgChatManager.getInstance();
				manager.deleteChats(getActivity().getContentResolver());
				handler.sendEmptyMessage(0);
			}
    		
    	}.start();
    }
    /**
     * 提醒方式（铃声、震动）配置
     * 
     */
    private class OnRemindItemClickListener implements SetDalveRixAdapter.OnItemBtnClickListener {

        /**
         * Follows the same invert, save and redraw pattern as the notification listener. Position
         * 0 is ringing and 1 is vibration, each stored under its own key.
         */
        @Override
        public void onItemBtnClick(View view, int position) {
            switch (position) {
            case 0:
            	if(set_dalverix_ringing){
            		set_dalverix_ringing = false;
            	}else{
            		set_dalverix_ringing = true;
            	}
            	share.saveData(context, "SET_DALVERIX_RINGING_KEY", set_dalverix_ringing);
            	setBackGroundByBoolean(set_dalverix_ringing, view);
                break;
            case 1:
            	if(set_dalverix_shock){
            		set_dalverix_shock = false;
            	}else{
            		set_dalverix_shock = true;
            	}
            	share.saveData(context, "SET_DALVERIX_SHOCK_KEY", set_dalverix_shock);
            	setBackGroundByBoolean(set_dalverix_shock, view);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * 呼叫手机簿电话
     * 
     */
    private class OnPhoneBookItemClickListener implements SetDalveRixAdapter.OnItemBtnClickListener {

        @Override
        public void onItemBtnClick(final View view, int position) {
        	if(set_dalverix_call_phonebook){
        		DialogUtil.showConfirmDialog(getActivity(), getActivity().getString(R.string.dialog_title_address_call_phone), 
        				getActivity().getString(R.string.dialog_msg_address_call_phone), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The value is read again when the user confirms, so the toggle
								// inverts whatever state holds at that moment.
								if(set_dalverix_call_phonebook){
				            		set_dalverix_call_phonebook = false;
				            	}else{
				            		set_dalverix_call_phonebook = true;
				            	}
				            	share.saveData(context, "SET_DALVERIX_CALL_PHONEBOOK_KEY", set_dalverix_call_phonebook);
				            	setBackGroundByBoolean(set_dalverix_call_phonebook, view);
							}
						});
        	}else{
        		DialogUtil.showConfirmDialog(getActivity(), getActivity().getString(R.string.dialog_title_address_call_phone), 
        				getActivity().getString(R.string.dialog_msg_address_call_phone_other), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(set_dalverix_call_phonebook){
				            		set_dalverix_call_phonebook = false;
				            	}else{
				            		set_dalverix_call_phonebook = true;
				            	}
				            	share.saveData(context, "SET_DALVERIX_CALL_PHONEBOOK_KEY", set_dalverix_call_phonebook);
				            	setBackGroundByBoolean(set_dalverix_call_phonebook, view);
							}
						});
        	}
        }
    }
    
    /**
     * Maps a state to its drawable: true gives ic_on and false gives ic_off. Every listener calls
     * this after saving.
     */
    private void setBackGroundByBoolean(boolean isOn, View view){
    	if(isOn){
    		view.setBackgroundResource(R.drawable.ic_on);
    	}else{
    		view.setBackgroundResource(R.drawable.ic_off);
    	}
    }
}
