/*
 * A full-screen dialog searches as the user types and shows the matching rows in a list. Each text
 * change posts an MRunable after half a second and cancels any one still pending, so only text
 * that stays unchanged for 500 ms is searched. When the runnable runs, it sends a QUERY message,
 * and handleMessage calls startQueray. startQueray starts an AsyncQueryHandler query, and
 * onQueryComplete puts the new cursor into a fresh MyCursorAdapter after closing the old one. The
 * query target comes from setSearType, tapping a row passes the row's cursor to the listener, and
 * the cancel button or back key closes the dialog and releases the cursor.
 */
package net.dalverix.ui.appWidget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import net.dalverix.R;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.Debug;
import net.dalverix.util.UIUtils;

public class MSearchView extends Dialog {

	private DalveRixActivity context;
	private final String TAG = MSearchView.class.getSimpleName();
	private EditText etInput;
	private ListView lvSearch;
	private Button btnCancel;
	private MyCursorAdapter myCurAdapter;
	private AsyncQueryHandler mQueryHandler;
	private ContentResolver cr;
	private OnSearchViewClickListener listener;
	private View view = null;
	private String selewhere = "";
	/**
	 * True while a delayed search is waiting to run; set when one is posted and cleared when the
	 * QUERY message runs or a keystroke cancels it.
	 */
	private boolean isSearch = false;
	/**
	 * Delay in milliseconds between the last text change and the query.
	 */
	private final long HALF_SECONDS = 500;
	/**
	 * The pending delayed search, kept so a later keystroke or the cancel button can remove it
	 * from the handler.
	 */
	private MRunable runnable;
	/**
	 * Selection prefix set by setSearType; startQueray appends " LIKE ?" to it.
	 */
	private String searchCol;
	/**
	 * Path appended to the chat provider URI; not used for contact searches.
	 */
	private String searchUrl;
	private final int SEARCH = 3;
	/**
	 * Message code that makes the handler run a query with the text in msg.obj.
	 */
	private final int QUERY = 4;
	
	/**
	 * Chooses which query form startQueray builds; only types 1 to 3 of setSearType assign it.
	 */
	SearchState searchState;
	
	enum SearchState{
		CHATMSG,FRIEND,CONTACT,FAVORITE
	}

	/**
	 * Created without a Looper, so it delivers on the looper of the thread that builds the dialog.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY:
				String strSearch = (String) msg.obj;
				// Runs the debounced query, then marks that no search is pending.
				MSearchView.this.startQueray(strSearch);
				isSearch = false;
				break;
			}
		};
	};

	public MSearchView(Context context) {
		super(context);
		// The context must be a DalveRixActivity, or this cast throws ClassCastException.
		this.context = (DalveRixActivity) context;
	}

	public MSearchView(Context context, int theme) {
		super(context, theme);
		this.context = (DalveRixActivity) context;
	}
	

	public MSearchView(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = (DalveRixActivity) context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_searcher_view);
		fullScreen();
		// init runs after setContentView because it looks up its widgets in that layout.
		init();
	}
	
	/**
	 * Sizes the window to the full screen width and to the screen height minus the top of the
	 * activity's visible frame, pinned to the top. For example, a 1920 px screen with the frame
	 * top at 72 gives a height of 1848. Adjust-pan makes the keyboard pan the window instead of
	 * resizing it.
	 */
	private void fullScreen() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		WindowManager.LayoutParams layp =getWindow().getAttributes();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		layp.width = screenWidth;
		layp.height = screenHeight - frame.top;
		layp.gravity = Gravity.TOP;
		layp.alpha = 1.0f;
		getWindow().setAttributes(layp);

	}

	public void init() {
		lvSearch = (ListView) findViewById(R.id.lv_search);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		etInput = (EditText) findViewById(R.id.et_input);
		etInput.setFocusable(true); 
		etInput.setClickable(true);
		//All Widgets Maybe Null
		cr = context.getContentResolver();
		
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(myCurAdapter!=null){
					// CursorAdapter.getItem returns the adapter's cursor moved to this row. The
					// listener gets that shared cursor, which is closed when new results arrive or
					// the dialog closes.
					Cursor cursor = (Cursor) myCurAdapter.getItem(position);
					if(listener!=null){
						listener.doClick(cursor);
						
					}
				}
			}} );
		// Queries run off the UI thread; onQueryComplete is delivered on the thread that created
		// this handler.
		mQueryHandler = new AsyncQueryHandler(cr){
			@SuppressLint("NewApi")
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor c) {
				// A null cursor leaves the previous results in the list.
				if (c != null) {
					try {
						int cursorCount = c.getCount();
						Debug.i(TAG, "cursorCount="+cursorCount+" lvSearch="+(lvSearch==null));
						// The results of the search before are replaced, so their cursor is closed.
						if (myCurAdapter != null && myCurAdapter.getCursor() != null) {
							myCurAdapter.getCursor().close();
						}
						// Each result set gets a new adapter instead of a cursor swap on the old
						// one.
						myCurAdapter = new MyCursorAdapter(context, c);
						if(lvSearch!=null){
							lvSearch.setAdapter(myCurAdapter);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		};
		etInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Debug.i(TAG, "afterTextChanged s="+s.toString());
                String strSearch = s.toString();
                strSearch = UIUtils.convertSql(strSearch);
                // Removes a search still waiting from an earlier keystroke. For example, when "a"
                // then "b" are typed quickly, the runnable for "a" is dropped and only "ab" is
                // queried, 500 ms after the last key.
                if(isSearch&&runnable!=null){
                	handler.removeCallbacks(runnable);
                	isSearch = false;
                	runnable = null;
                }
                // Empty text clears the list at once. The runnable is still posted with null,
                // MRunable turns null into "", and startQueray runs no query for that.
                if("".equals(strSearch)){
                	strSearch =null;
                	if(lvSearch!=null){
                		lvSearch.setAdapter(null);
                	}
                }
                runnable = new MRunable(strSearch);
                handler.postDelayed(runnable, HALF_SECONDS);
                isSearch = true;
            }
        });
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read only for logging.
				String  strSearch = etInput.getText().toString();
				Debug.i(TAG, "onClick s="+strSearch);
				// Drops the pending search so that no query is started after the dialog is closed.
				if(isSearch&&runnable!=null){
                	handler.removeCallbacks(runnable);
                	runnable = null;
                }
				closePopSearchView();
			}
		});
	}
	
	/**
	 * Maps 0 to chats, 1 to friends, 2 to phone contacts and 3 to favorite friends; any other
	 * value leaves the settings unchanged.
	 */
	public void setSearType(int type){
		switch (type) {
		case 0:
			searchCol = "search_section";
			searchUrl = "chats";
			break;
		case 1:
			searchState = SearchState.FRIEND;
			searchCol = "search_section";
			searchUrl = "friends";
			break;
		case 2:
			searchState = SearchState.CONTACT;
			// Contact searches query Phone.CONTENT_URI directly, so neither the path nor searchCol
			// is used.
			searchUrl = "";
			break;
		case 3:
			searchState = SearchState.FAVORITE;
			// This selection has two placeholders: startQueray supplies "1" for isfavorite and the
			// pattern for search_section.
			searchCol = "isfavorite=? AND search_section";
			searchUrl = "friends";
			break;
		}
	}
	/**
	 * The back key goes through closePopSearchView so that the cursor is closed and the input
	 * cleared, and returning true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{		
			closePopSearchView();
			result = true;
		}
		else	
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * Wraps the text in % on both sides for a substring match, so "ab" becomes "%ab%". Every
	 * branch uses token 0 and no cookie, and null or empty text starts no query.
	 */
	private void startQueray(String strSearch) {
		Uri baseUri = Uri
				.parse("content://net.dalverix.contentprovider.ChatMsgProvider");	
		Uri uri = Uri.withAppendedPath(baseUri, searchUrl);
		if(!TextUtils.isEmpty(strSearch)){
			if(mQueryHandler!=null){
				if(searchState == SearchState.FAVORITE){
					// The full selection reads "isfavorite=? AND search_section LIKE ?".
					mQueryHandler.startQuery(0, null, uri, null, searchCol + " LIKE ?", new String[] {"1", "%" + strSearch + "%"}, null);
				}else if(searchState == SearchState.CONTACT){					
						// Contacts are matched on sort_key with the PHONES_PROJECTION columns.
						mQueryHandler.startQuery(0, null, Phone.CONTENT_URI, PHONES_PROJECTION,
								"sort_key LIKE ?", new String[] { "%" + strSearch + "%" }, null);					
				}else{
					mQueryHandler.startQuery(0, null, uri, null, searchCol + " LIKE ?", new String[] { "%" + strSearch + "%" }, null);
				}
			}
		}
		
	}

	/**
	 * The column order matters, because bindView reads columns by position: as in the chat and
	 * friend tables, 1 is the number and 4 the second line. The cursor adapter needs _id.
	 */
	String[] PHONES_PROJECTION = new String[] {
			Phone._ID,
			Phone.NUMBER,
			Phone.DISPLAY_NAME,
			Phone.CONTACT_ID,
			"sort_key",
			};

	/**
	 * Inflates each row from item_friend and fills it from cursor columns read by position.
	 */
	public class MyCursorAdapter extends CursorAdapter {

		public MyCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			
			TextView tvSignature = (TextView) view.findViewById(R.id.tv_signature);			
			String number = cursor.getString(1);
			// The area code comes from the shared preferences, with Constants.COUNTRY_CODE as the
			// default. It is passed with the number through convertPrefix before the contact name
			// is looked up.
			String code = SettingSharedPreference.getSharedPreferenceUtils().getData(context, "SHARE_AREA_CODE",Constants.COUNTRY_CODE);
			String name = ContactsUtil.getContactNameByNum(context, ContactsUtil.convertPrefix(number,code));
			Debug.i(TAG, "searchnumber="+cursor.getString(1)+" dbname="+cursor.getString(2)+" name="+name);
			// If no contact name is found, the row shows the raw number.
			if(TextUtils.isEmpty(name)){
				name = number;
			}
			tvName.setText(name);		
			// Column 4 becomes the second line; for contact searches this is sort_key.
			tvSignature.setText(cursor.getString(4));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.item_friend,
					parent, false);

		}
	}

	/** Closes this search dialog and releases the result cursor */
	public void closePopSearchView() {
		try {
			if (null != myCurAdapter) {
				Cursor c = myCurAdapter.getCursor();
				if (null != c) {
	                c.close();
	            }
			}
			// Clearing the adapter stops a later close or result from closing the same cursor
			// twice.
			myCurAdapter = null;
			if(lvSearch!=null){
				lvSearch.setAdapter(null);
			}
			// Clearing the text fires afterTextChanged, which posts a search with null text. That
			// search runs no query, and the dialog opens empty the next time it is shown.
			etInput.setText("");
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives the result cursor positioned at the tapped row; it stays valid only until the
	 * results are replaced or the dialog closes.
	 */
	public interface OnSearchViewClickListener {
		public void doClick(Cursor c);
	}

	public void setOnSearchViewClistener(OnSearchViewClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Lowercases the search text with the English locale so that case rules do not depend on the
	 * device locale; null or empty text is stored as "".
	 */
	class MRunable implements Runnable {

		private String  strSearch = "";
		public MRunable(String strSearch){
			if(!TextUtils.isEmpty(strSearch)){
				this.strSearch = strSearch.toLowerCase(Locale.ENGLISH);
			}
		}
		@Override
		public void run() {

			Message msg = new Message();
			msg.what = QUERY;
			msg.obj = strSearch;
			// Queues the query as a QUERY message for handleMessage.
			MSearchView.this.handler.sendMessage(msg);
		}

	}

}
