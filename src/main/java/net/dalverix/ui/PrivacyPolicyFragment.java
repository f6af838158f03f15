/*
 * Downloads a privacy policy page chosen by the device language and shows it as HTML with
 * clickable links. The fetch runs in an AsyncTask started from onActivityCreated. onPostExecute
 * then hides the loading view and shows either the text or a failure state.
 */
package net.dalverix.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import net.dalverix.R;
import net.dalverix.ui.appWidget.LoadStatusView;
import net.dalverix.util.DataUtils;
import net.dalverix.util.Debug;

public class PrivacyPolicyFragment extends Fragment {

	private final String TAG = ClauseFragment.class.getSimpleName();

	private LoadStatusView loading;
	private TextView tvPrivacyPolicy;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_privacypolicy, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		loading = (LoadStatusView) view.findViewById(R.id.loading);
		tvPrivacyPolicy = (TextView) view.findViewById(R.id.tv_privatepolicy);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);



		// Only the language part counts, so any "zh" locale gets the Chinese page, "ja" the
		// Japanese one, and every other language the English page.
		String loc = Locale.getDefault().getLanguage();
		Debug.i(TAG, "\u5f53\u524d\u624b\u673a\u7cfb\u7edf\u8bed\u8a00\uff1a" + loc);
		String url = null;

		if ("zh".equals(loc)) {
			url = "http://www.chatapp.example/privacy-policy/cn/";
		} else if ("ja".equals(loc)) {
			url = "http://www.chatapp.example/privacy-policy/jp/";
		} else {
			url = "http://www.chatapp.example/privacy-policy/en/";
		}

		new GetHttpDataTask(url).execute();

	}

	/**
	 * doInBackground fetches off the UI thread; onPostExecute runs on the UI thread, so it may
	 * touch the views.
	 */
	private class GetHttpDataTask extends AsyncTask<Void, Void, String> {

		private String url;

		public GetHttpDataTask(String url) {
			this.url = url;
		}

		@Override
		protected String doInBackground(Void... params) {
			return DataUtils.getWebContent(url);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading.hide();
			// A null result is taken as a failed download.
			if (result == null) {
				loading.showLoadingFailStatus();
			} else {
				tvPrivacyPolicy.setText(Html.fromHtml(result));
				// Lets links in the rendered HTML respond to taps.
				tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

	}

}
