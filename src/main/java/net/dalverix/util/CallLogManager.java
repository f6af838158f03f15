/*
 * Reads the call log through DalveRixDataBase and folds it into LogGroup entries for display,
 * keeping the built list in callGroups. A caller must run getCallLogs() first; getLogGroup() only
 * returns whatever list that run left, and returns null before any run. Consecutive records with
 * the same number, date, direction and call type share a group while their states are compatible
 * and the group holds fewer than 10 entries. Each new group is inserted at the front, so the list
 * comes out in the reverse of the query order.
 */
package net.dalverix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.dalverix.R;
import net.dalverix.bean.CallLog;
import net.dalverix.bean.LogGroup;
import net.dalverix.db.DalveRixDataBase;

public class CallLogManager {
	// 电话状态
	private final int ABORT = 2;// 连接中断
	private final int CONNECT = 1;// 接听
	private final int DISCONNECT = 0;// 正常
	/**
	 * Replaced by a new list on every processData() run.
	 */
	private List<LogGroup> callGroups;
	public Context context;

	public CallLogManager(Context context) {
		this.context = context;
	}

	private List<CallLog> getCallLog() {
		DalveRixDataBase dataBase = DalveRixDataBase.getDalveRixDataBase();
		ContentResolver resolver = context.getContentResolver();
		return dataBase.queryCallLogs(resolver);
	}

	public List<LogGroup> getLogGroup() {
		return callGroups;
	}

	/**
	 * 对第一次获取到的数据进行处理
	 */
	private void processData() {
		callGroups = new ArrayList<LogGroup>();
		List<CallLog> callLogs = getCallLog();
		int size = callLogs.size();
		LogGroup callGroup = null;
		// Each pass compares the current group with log i+1, so the last log is handled when i is
		// size-2 and the loop then breaks. An empty query leaves an empty list, and a single log
		// gives one group.
		for (int i = 0; i < size; i++) {
			// Only true on the first pass, because every later branch assigns a non-null group.
			if (callGroup == null) {
				CallLog curLog = callLogs.get(i);
				callGroup = addNewGroup(curLog);
				callGroups.add(0, callGroup);
			}
			if (i + 1 >= size) {
				break;
			}
			CallLog nextLog = callLogs.get(i + 1);

			// 判断是否属于同一组
			if (callGroup.number.equals(nextLog.number)
					&& callGroup.date.equals(nextLog.date)
					&& callGroup.direction.equals(nextLog.direction)
					&& callGroup.type.equals(nextLog.callType)) {
				Debug.i("CALLLOG", "nextLog.number=" + nextLog.number
						+ " nextLog.callType=" + nextLog.callType
						+ " nextLog.direction=" + nextLog.direction);

				// Overwrites the record's duration with display text before it is appended to the
				// group.
				if (nextLog.getState() == ABORT) {
					nextLog.duration = context
							.getResources().getString(R.string.call_cancel);
				}
				if (nextLog.getState() == CallLog.CALL_FAILED) {
					nextLog.duration = context
							.getResources().getString(R.string.call_failed);
				}

				// A CONNECT group accepts ABORT or CONNECT records. For example, connect, abort,
				// then a 0-state record for one number gives two groups, and the aborted one shows
				// the cancel text.
				if (callGroup.status == CONNECT) {
					Debug.i("CALLLOG", "nextLog.number=" + nextLog.number
							+ " nextLog.callType=" + nextLog.callType
							+ " nextLog.direction=" + nextLog.direction);

					if (nextLog.getState() != ABORT
							&& nextLog.getState() != CONNECT) {
						callGroup = addNewGroup(nextLog);
						callGroups.add(0, callGroup);
						continue;
					}

				} else if (callGroup.status == CallLog.CALL_FAILED) {

					if (nextLog.getState() != CallLog.CALL_FAILED) {
						callGroup = addNewGroup(nextLog);
						callGroups.add(0, callGroup);
						continue;
					}

				} else if (nextLog.getState() != callGroup.status) {
					callGroup = addNewGroup(nextLog);
					callGroups.add(0, callGroup);
					continue;
				}

				// Caps each group at 10 entries; the 11th matching record opens a new group.
				if (callGroup.times.size() >= 10) {
					callGroup = addNewGroup(nextLog);
					callGroups.add(0, callGroup);
				} else {
					callGroup.times.add(nextLog.time);
					callGroup.durations.add(nextLog.duration);
					callGroup.ids.add(nextLog.id);
				}
			} else {
				callGroup = addNewGroup(nextLog);
				callGroups.add(0, callGroup);
			}
		}
	}

	/**
	 * 获取记录
	 */
	public void getCallLogs() {
		processData();
	}

	private LogGroup addNewGroup(CallLog callLog) {
		LogGroup callGroup = new LogGroup();
		callGroup.number = callLog.number;
		callGroup.direction = callLog.direction;
		callGroup.date = callLog.date;
		callGroup.type = callLog.callType;

		int status = callLog.getState();
		if (status == ABORT) {
			callGroup.status = CONNECT;
			callGroup.ids.add(callLog.id);
			callGroup.times.add(callLog.time);
			callGroup.durations.add(context
					.getResources().getString(R.string.call_cancel));
		} else if (status == CallLog.CALL_FAILED) {
			callGroup.status = CallLog.CALL_FAILED;
			callGroup.ids.add(callLog.id);
			callGroup.times.add(callLog.time);
			callGroup.durations.add(context
					.getResources().getString(R.string.call_failed));
		} else {
			callGroup.status = status;
			callGroup.ids.add(callLog.id);
			callGroup.times.add(callLog.time);
			callGroup.durations.add(callLog.duration);
		}
		String friendName = DalveRixDataBase.getDalveRixDataBase()
				.queryFriendNameByNumber(context.getContentResolver(),
						callGroup.number);
		// TextUtils.isEmpty also covers null, so the number is shown whenever no contact name is
		// found.
		if (TextUtils.isEmpty(friendName)) {
			callGroup.name = callGroup.number;
		} else {
			callGroup.name = friendName;
		}
		return callGroup;
	}
}
