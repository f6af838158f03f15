/*
 * A full-screen dialog that filters a caller-supplied contact list as the user types. Each edit
 * cancels the pending search and posts a new one 500 ms later, so only the last text of a burst is
 * searched, and an empty query clears the results at once. The inner adapter reads the results
 * list directly, and a tapped result is handed to the listener.
 */
package net.dalverix.ui.appWidget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dalverix.R;
import net.dalverix.bean.Contact;
import net.dalverix.util.Debug;

/**
 * Search dialog over a list of contacts held in memory (the list the screen shows). It matches
 * the typed text, lowercased, against each contact's searchSection, 500 ms after the last edit,
 * and passes the tapped contact to the listener. Same screen as MSearchView.
 */
public class MContactSearchView extends Dialog {

	private final String TAG = MContactSearchView.class.getSimpleName();
	private final long HALF_SECONDS = 500;
	private EditText etInput;
	private ListView lvSearch;
	private Button btnCancel;
	private List<Contact> contacts;
	private final List<Contact> results = new ArrayList<Contact>();
	private ResultAdapter adapter;
	private OnSearchViewClickListener listener;
	/**
	 * Created with the constructing thread's Looper, so delayed searches run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * The pending search, kept so the next edit or closing can remove it; null when none is
	 * pending.
	 */
	private Runnable runnable;

	public MContactSearchView(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_searcher_view);
		// Adjust-pan with full width, full height and top gravity makes the dialog cover the
		// screen while keeping the input visible above the soft keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		WindowManager.LayoutParams layp = getWindow().getAttributes();
		layp.width = WindowManager.LayoutParams.MATCH_PARENT;
		layp.height = WindowManager.LayoutParams.MATCH_PARENT;
		layp.gravity = Gravity.TOP;
		getWindow().setAttributes(layp);
		init();
	}

	private void init() {
		lvSearch = (ListView) findViewById(R.id.lv_search);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		etInput = (EditText) findViewById(R.id.et_input);
		adapter = new ResultAdapter();
		lvSearch.setAdapter(adapter);
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position beyond the current results is ignored rather than read from the list.
				if (listener != null && position < results.size()) {
					listener.doClick(results.get(position));
				}
			}
		});
		etInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (runnable != null) {
					handler.removeCallbacks(runnable);
				}
				// For example, " Ann" becomes "ann". Because contains is case-sensitive, only
				// lowercase text in a contact's searchSection can match.
				final String strSearch = s.toString().trim().toLowerCase(Locale.ENGLISH);
				if (TextUtils.isEmpty(strSearch)) {
					runnable = null;
					showResults(new ArrayList<Contact>());
					return;
				}
				runnable = new Runnable() {
					@Override
					public void run() {
						search(strSearch);
					}
				};
				// For example, typing "a", "n", "n" 200 ms apart removes the first two posts, so
				// only "ann" is searched, 500 ms after the last key.
				handler.postDelayed(runnable, HALF_SECONDS);
			}
		});
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopSearchView();
			}
		});
	}

	private void search(String strSearch) {
		List<Contact> found = new ArrayList<Contact>();
		// A null contact list gives no results, and null contacts or null searchSection values are
		// skipped.
		if (contacts != null) {
			for (Contact contact : contacts) {
				if (contact != null && contact.searchSection != null && contact.searchSection.contains(strSearch)) {
					found.add(contact);
				}
			}
		}
		Debug.i(TAG, "search " + strSearch + " found=" + found.size());
		showResults(found);
	}

	private void showResults(List<Contact> found) {
		// The list is refilled in place and never replaced, so the adapter's getCount and getView
		// always read the current results.
		results.clear();
		results.addAll(found);
		// Null until onCreate runs; results set before then show once the adapter is created.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closePopSearchView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Clears the search and closes the dialog */
	private void closePopSearchView() {
		if (runnable != null) {
			handler.removeCallbacks(runnable);
			runnable = null;
		}
		if (etInput != null) {
			// Clearing the text runs afterTextChanged with an empty query, which empties the
			// results too; the explicit call below also covers the case where the field was
			// already empty.
			etInput.setText("");
		}
		showResults(new ArrayList<Contact>());
		dismiss();
	}

	/** The contacts to search; may be null. */
	public void setData(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public interface OnSearchViewClickListener {
		public void doClick(Contact c);
	}

	public void setOnSearchViewClistener(OnSearchViewClickListener listener) {
		this.listener = listener;
	}

	private class ResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A recycled row is reused as is; every field below is set again so no values from
				// the previous contact remain.
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_friend, parent, false);
			}
			Contact contact = results.get(position);
			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			TextView tvSignature = (TextView) view.findViewById(R.id.tv_signature);
			View layoutPic = view.findViewById(R.id.lv_pic);
			if (layoutPic != null) {
				layoutPic.setVisibility(View.GONE);
			}
			// The shown number is mobliePhone, or dalverixPhone when that is empty, and the name
			// falls back to this number.
			String number = TextUtils.isEmpty(contact.mobliePhone) ? contact.dalverixPhone : contact.mobliePhone;
			tvName.setText(TextUtils.isEmpty(contact.name) ? number : contact.name);
			if (tvSignature != null) {
				tvSignature.setVisibility(View.VISIBLE);
				tvSignature.setText(number);
			}
			return view;
		}
	}
}
