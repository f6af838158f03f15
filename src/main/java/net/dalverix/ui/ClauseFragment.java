/*
 * Shows a terms text fetched over the network when the view is created, chosen by the device
 * language, and lets the user accept it or go back. init wires the two buttons and starts
 * GetClauseTask. The task hides the content container before fetching. Back on the main thread, it
 * hides the loading view and then either shows a failure state or fills the text view. Accepting
 * sets the static Constants.isAgreed flag, sets result code 12 on the host activity and finishes
 * it.
 */
package net.dalverix.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import net.dalverix.R;
import net.dalverix.ui.appWidget.LoadStatusView;
import net.dalverix.util.Constants;
import net.dalverix.util.DataUtils;
import net.dalverix.util.Debug;

public class ClauseFragment extends BaseFragment {
	private final String TAG = ClauseFragment.class.getSimpleName();
	private TextView tvClause;
	private Button btnBack;
	private LoadStatusView loading;
	private LinearLayout linear;
	private Button btnContinue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clause, null);
		init(view);
		return view;
	}

	private void init(View view) {
		tvClause = (TextView) view.findViewById(R.id.tv_clause);
		btnBack = (Button) view.findViewById(R.id.clause_btn_back);
		loading = (LoadStatusView) view.findViewById(R.id.loading);
		linear = (LinearLayout) view.findViewById(R.id.linear);
		btnContinue = (Button) view.findViewById(R.id.btn_clause_continue);

		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Debug.i(TAG, "点击继续按钮回到注册页面");
				// The result code and the static flag are both set before finish(), so both are in
				// place when the activity closes.
				getActivity().setResult(12);
				Constants.isAgreed = true;
				getActivity().finish();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// getLanguage gives only the language part, so "zh" covers every Chinese region; any
		// language other than zh or ja keeps the English text.
		String locale = Locale.getDefault().getLanguage();
		Debug.e(TAG, "当前手机系统语言："+locale);
		String url = "http://www.app-vendor.example/terms-of-service/en/terms.txt";
		if ("zh".equals(locale)) {
			url = "http://www.app-vendor.example/terms-of-service/cn/terms.txt";
		} else if ("ja".equals(locale)) {
			url = "http://www.app-vendor.example/terms-of-service/jp/terms.txt";
		}
		new GetClauseTask(url).execute();
	}


	private class GetClauseTask extends AsyncTask<Void, Void, String> {
		private String url;

		public GetClauseTask(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The container stays hidden until a non-empty result arrives; after a failed fetch it
			// is never shown.
			linear.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return DataUtils.getWebContent(url);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.hide();
			// A null or empty string from the fetch counts as failure.
			if (TextUtils.isEmpty(result)) {
				loading.showLoadingFailStatus();
			} else {
				linear.setVisibility(View.VISIBLE);
				tvClause.setText(result);
				// LinkMovementMethod makes link spans respond to taps and lets the text view
				// scroll through long content.
				tvClause.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
}
