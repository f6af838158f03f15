/*
 * Shows the device call log grouped into LogGroups and deletes the checked groups or the whole
 * log. loadData reads the groups through CallLogManager and gives CallLogAdapter a copy. A delete
 * runs on a worker thread that works on the adapter, which calls back doRemoveItem. The main
 * handler then ends edit mode. The fragment's own logGroups list drives only the empty text and
 * the clear button.
 */
package net.dalverix.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.R;
import net.dalverix.adapter.CallLogAdapter;
import net.dalverix.bean.LogGroup;
import net.dalverix.util.CallLogManager;
import net.dalverix.util.DialogUtil;

/**
 * The call log: calls grouped by CallLogManager. Edit shows checkboxes and a bar that deletes the
 * checked groups or clears the whole log.
 */
public class CallRecord extends SherlockFragment {

	private ListView lvCallLog;
	private TextView tvEmpty;
	private TextView btnEdit;
	private View layoutDelete;
	private List<LogGroup> logGroups = new ArrayList<LogGroup>();
	private CallLogAdapter adapter;
	private Dialog tipDialog;
	private Dialog waitDialog;
	/**
	 * Bound to the looper of the thread that builds the fragment; the delete worker posts its UI
	 * steps through it.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_callrecord, container, false);
		lvCallLog = (ListView) view.findViewById(R.id.lv_calllog);
		tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
		layoutDelete = view.findViewById(R.id.layout_delete);
		btnEdit = (TextView) view.findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit toggles the adapter's delete state together with the bar and the button
				// text.
				showDeleteStatus(!adapter.isDeleteStatus());
			}
		});
		view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation is shown only when at least one group is checked.
				if (!adapter.isDeleLogGroupEmpty()) {
					confirmDelete(false);
				}
			}
		});
		view.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear asks for confirmation only when the log has groups.
				if (!logGroups.isEmpty()) {
					confirmDelete(true);
				}
			}
		});
		loadData();
		return view;
	}

	public void loadData() {
		CallLogManager manager = new CallLogManager(getActivity());
		manager.getCallLogs();
		List<LogGroup> list = manager.getLogGroup();
		// A null result becomes an empty list, so the empty text and the clear button still work.
		logGroups = list == null ? new ArrayList<LogGroup>() : new ArrayList<LogGroup>(list);
		// The adapter gets its own list: it removes deleted groups from it, and doRemoveItem from ours.
		adapter = new CallLogAdapter(new ArrayList<LogGroup>(logGroups), getActivity(), this, lvCallLog);
		lvCallLog.setAdapter(adapter);
		// Every load starts outside edit mode.
		showDeleteStatus(false);
	}

	private void showDeleteStatus(boolean isDelete) {
		adapter.showDeleteStatus(isDelete);
		layoutDelete.setVisibility(isDelete ? View.VISIBLE : View.GONE);
		btnEdit.setText(isDelete ? R.string.screens_done : R.string.screens_edit);
		// The empty text follows logGroups, not the adapter, so it is right only while
		// doRemoveItem keeps both lists in step.
		tvEmpty.setVisibility(logGroups.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void confirmDelete(final boolean all) {
		tipDialog = DialogUtil.showConfirmAndCancelDialog(getActivity(), null, getString(R.string.tipdelete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tipDialog.dismiss();
						// The wait dialog stays up until the posted runnable, after the delete has
						// finished.
						waitDialog = DialogUtil.showLoadingDialog(getActivity());
						new Thread() {
							@Override
							public void run() {
								if (all) {
									// Clear-all empties both lists directly; a partial delete
									// shrinks logGroups through doRemoveItem instead.
									adapter.clearAllItems();
									logGroups.clear();
								} else {
									adapter.deleteChoiceItems();
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										waitDialog.dismiss();
										// Leaving edit mode here also updates the empty text after
										// the delete.
										showDeleteStatus(false);
									}
								});
							}
						}.start();
					}
				});
	}

	/**
	 * Called by CallLogAdapter for each deleted group, on the deleting thread.
	 */
	public void doRemoveItem(LogGroup logGroup) {
		logGroups.remove(logGroup);
	}
}
