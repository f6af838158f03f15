/*
 * Call record whose getState folds direction, status and duration into one of the five CALL_
 * constants.
 */
package net.dalverix.bean;

public class CallLog {
	public static final int CALL_UNRECE = 0;	//未接
	public static final int CALL_RECE = 1;		//已接
	public static final int CALL_CANCEL = 2;	//取消
	public static final int CALL_FAILED = 3;	//失败
	public static final int CALL_DECLINED = 4;	//拒绝
	public final String id;
	public final String number;
	public final String direction;
	public final Integer type;
	public String duration;
	public final String time;
	public final String date;
	public final String status;
	public final String callType;
	
	public CallLog(String id, String number, String direction, int type, String duration, String time, String date, String status, String callType){
		this.id = id;
		this.number = number;
		this.direction = direction;
		this.type = type;
		this.duration = duration;
		this.time = time;
		this.date = date;
		this.status = status;
		this.callType = callType;
	}
	
	/**
	 * For an outgoing call, CallSuccess with duration "0" counts as cancelled (2), any other
	 * CallSuccess as answered (1), and any other status as failed (3). For every other direction,
	 * CallDeclined gives declined (4); otherwise duration "0" is missed (0) and any other value is
	 * answered. Duration is matched only against the exact string "0", so "00" or null counts as
	 * answered.
	 */
	public int getState(){
		int state = 0;
		if("CallOutgoing".equals(direction)){
			if("CallSuccess".equals(status)){
				//如果拨出去后通话时间为0说明是没人接电话，所以显示为取消
				if("0".equals(duration)){
					state = CALL_CANCEL;
				}else{
					state = CALL_RECE;
				}
			}else{
				state = CALL_FAILED;
			}
		} else{
			if("CallDeclined".equals(status)){	//拒绝	
				state = CALL_DECLINED;
			}else{	//接收
				if("0".equals(duration)){
					state = CALL_UNRECE;
				}else {
					state = CALL_RECE;
				}
			}
			
		}
		return state;
	}
}
