/*
 * Lists the calls of one LogGroup, one row per entry in its times list. Each row shows the time
 * and, from the matching durations entry, either a status text or a labelled duration.
 */
package net.dalverix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.dalverix.R;
import net.dalverix.bean.LogGroup;
import net.dalverix.util.UIUtils;

public class LogTimeAdapter extends ExpandAdapter<String> {
	private LogGroup logGroup;

	public LogTimeAdapter(Activity context, LogGroup logGroup) {
		super(context, logGroup.times, 0);
		this.logGroup = logGroup;
	}

	class CallHolder {
		TextView callTime;
		TextView callDuration;
	}

	@Override
	public int getCount() {
		// Reads logGroup.times, the same list handed to ExpandAdapter, so the two counts agree.
		return logGroup.times.size();
	}

	@Override
	public String getItem(int position) {
		return logGroup.times.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private CallHolder initView(View view) {
		CallHolder hodler = new CallHolder();
		hodler.callTime = (TextView) view.findViewById(R.id.tv_time);
		hodler.callDuration = (TextView) view.findViewById(R.id.tv_status);
		return hodler;
	}

	@Override
	public View getView(Context context, int position) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_calllog_content, null);
		CallHolder hodler = initView(view);
		if (logGroup != null) {
			hodler.callTime.setText(logGroup.times.get(position));
			// durations is indexed like times, so it needs at least as many entries.
			String status = logGroup.durations.get(position);
			String cancel = context.getResources().getString(
					R.string.call_cancel);
			String failed = context.getResources()
					.getString(R.string.call_failed);
			// A value equal to the localized cancel or failed text is shown as it is; any other
			// value goes through changeSecond2Min and gets the time_duration label and a colon.
			if (cancel.equals(status) || failed.equals(status)) {
				hodler.callDuration.setText(logGroup.durations.get(position));
			} else {
				String min = UIUtils.changeSecond2Min(logGroup.durations.get(position));
				hodler.callDuration.setText(context.getResources().getString(
						R.string.time_duration)
						+ ": " + min);
			}
		}

		return view;
	}

}
