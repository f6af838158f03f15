/*
 * Creates the call record, friend, message and chat tables on first open, and on an upgrade from
 * version 1 moves the stored call logs into the message and chat tables. For each call log,
 * onUpgrade inserts one message row. It then inserts or updates the chat summary row for that
 * number, looking up the existing row through MsgChatManager on the same database handle. The
 * context kept by the constructor is used during the upgrade to look up contact names.
 */
package net.dalverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.Locale;

import net.dalverix.bean.CallLog;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.DateUtil;
import net.dalverix.util.Pinyin4jUtil;
import net.dalverix.util.StringUtil;

public class MsgChatDataBase extends SQLiteOpenHelper {

    /**
     * Table name used by onCreate, onUpgrade and every insert into the message table.
     */
    private final String MESSAGE = "message";

    public MsgChatDataBase(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Kept for ContactsUtil lookups in onUpgrade, which runs long after construction.
        this.context = context;
        this.version = version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The direction column holds 1 for outgoing calls and 0 otherwise, and type holds a
        // Constants.MSG_TYPE ordinal, as onUpgrade writes them.
        String strMsg = "CREATE TABLE " +MESSAGE+ " (_id Integer primary key AUTOINCREMENT," +
                "number VARCHAR(20)," +
                "name VARCHAR(20)," +
                "msg VARCHAR(255)," +
                "date VARCHAR(60)," +
                "type Integer," +
                "direction Integer," +
                "msg_id VARCHAR(80)," +
                "msg_status VARCHAR(10)," +
                "msg_progress double," +
                "msg_uuid VARCHAR(80)," +
                "img_status VARCHAR(60)," +
                "duration VARCHAR(20)," +
                "calltype VARCHAR(20)" +
                ")";
        // The chat table keeps one summary row per number; search_section joins its search keys
        // with Constants.SEARCH_SPLID.
        String strChat = "CREATE TABLE " +CHAT+ " (_id Integer primary key AUTOINCREMENT," +
                "number VARCHAR(30)," +
                "name VARCHAR(20)," +
                "last_msg VARCHAR(255)," +
                "last_date VARCHAR(20)," +
                "search_section VARCHAR(40)," +
                "type Integer," +
                "isreaded Integer" +
                ")";
        // The call record table is keyed by the sort value rather than an autoincrement id, so two
        // rows with the same sort cannot both be stored.
        String strCallRecord = "CREATE TABLE callrecord (sort double primary key ," +
                "number VARCHAR(20)," +
                "direction VARCHAR(10)," +
                "duration VARCHAR(20)," +
                "time VARCHAR(20)," +
                "date VARCHAR(20)," +
                "status VARCHAR(20)," +
                "calltype VARCHAR(8)" +
                ")";
        String strFriend = "CREATE TABLE friend (_id Integer primary key AUTOINCREMENT," +
                "number VARCHAR(20) ,"+
                "name VARCHAR(20)," +
                "email VARCHAR(30)," +
                "signature VARCHAR(255)," +
                "devicetoken VARCHAR(80),"+
                "isfavorite Integer,"+
                "headimguri VARCHAR(100),"+
                "section_name VARCHAR(60),"+
                "contact_id Integer,"+
                "search_section VARCHAR(40)"+
                ")";
        db.execSQL(strCallRecord);
        db.execSQL(strFriend);
        db.execSQL(strMsg);
        db.execSQL(strChat);
    }

    /**
     * A final String with a constant initializer is a compile-time constant, so onCreate can use
     * it even though it is declared further down.
     */
    private final String CHAT = "chat";

    Context context;
    int version;

    // Copies the stored call logs into the message and chat tables
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables lack these columns, which the inserts below fill in, so they must be
        // added before the copy.
        if(oldVersion == 1){
            db.execSQL("ALTER TABLE "+MESSAGE+" ADD duration varchar(20)");
            db.execSQL("ALTER TABLE "+MESSAGE+" ADD calltype varchar(20)");
            db.execSQL("ALTER TABLE "+CHAT+" ADD type Integer");
            db.execSQL("ALTER TABLE "+CHAT+" ADD isreaded Integer with default 1");
        }
        // Call logs go into the message table from version 2 on, so only an upgrade from
        // version 1 copies them; the copy reads them through the database being upgraded.
        if (oldVersion > 1) {
            return;
        }
        DalveRixDataBase dalveRixDataBase = DalveRixDataBase.getDalveRixDataBase();
        List<CallLog> callRecords = dalveRixDataBase.queryCallLogs(db);
        for (int i = 0; i < callRecords.size();i++){
            CallLog cLog = callRecords.get(i);
            ContentValues contentVal = new ContentValues();
            contentVal.put("number", cLog.number);
            // May be null when no contact matches; the name only reaches the chat row, while the
            // message row gets an empty name.
            String name = ContactsUtil.getContactNameByNumber(context,cLog.number);
            contentVal.put("name", "");
            contentVal.put("msg", "");

            // Seconds are appended, so a time of 10:30 is stored as 10:30:00.
            String date = cLog.date + " " + cLog.time + ":00";
            contentVal.put("date", date);

            // Any call type other than "video", including null, is recorded as an audio call.
            if ("video".equals(cLog.callType)) {
                contentVal.put("type", Constants.MSG_TYPE.CALL_VIDEO.ordinal());
            } else {
                contentVal.put("type", Constants.MSG_TYPE.CALL_AUDIO.ordinal());
            }
            // Only the exact string "CallOutgoing" counts as outgoing.
            if ("CallOutgoing".equals(cLog.direction)) {
                contentVal.put("direction", 1);
            } else {
                contentVal.put("direction", 0);
            }
            contentVal.put("msg_id", "");
            contentVal.put("msg_status", cLog.getState());
            contentVal.put("msg_progress", "");
            contentVal.put("msg_uuid", StringUtil.getMyUUID());
            contentVal.put("img_status", "");
            contentVal.put("duration", cLog.duration);
            contentVal.put("calltype", cLog.callType);
            db.insert(MESSAGE, null, contentVal);

            ContentValues contentValChat = new ContentValues();
            contentValChat.put("number", cLog.number);
            contentValChat.put("name", name);
            // A last_msg of "0" marks a call in the CALL_UNRECE state; every other state leaves it
            // empty.
            if (cLog.getState() == CallLog.CALL_UNRECE) {
                contentValChat.put("last_msg", "0");
            } else {
                contentValChat.put("last_msg", "");
            }
            contentValChat.put("last_date", date);
            String search_section;
            String loc = Locale.getDefault().getLanguage();
            // With no contact name, the keys are the full number and the number with
            // Constants.COUNTRY_CODE removed. A zh locale adds the pinyin of the name before the
            // name itself.
            if(name == null){
                search_section = cLog.number + Constants.SEARCH_SPLID +cLog.number.replace(Constants.COUNTRY_CODE,"");
            }else if ("zh".equals(loc)) {
                search_section = Pinyin4jUtil.toPinYin(name)+ Constants.SEARCH_SPLID +name+ Constants.SEARCH_SPLID +cLog.number.replace(Constants.COUNTRY_CODE,"");
            } else {
                search_section = name + Constants.SEARCH_SPLID +cLog.number.replace(Constants.COUNTRY_CODE,"");
            }
            contentValChat.put("search_section", search_section);
            if ("video".equals(cLog.callType)) {
                contentValChat.put("type", Constants.MSG_TYPE.CALL_VIDEO.ordinal());
            } else {
                contentValChat.put("type", Constants.MSG_TYPE.CALL_AUDIO.ordinal());
            }
            contentValChat.put("isreaded", 1);
            // data[0] is used as the chat row id and data[1] as its stored date.
            String[] data = MsgChatManager.getInstance().queryChatDateByNumber(db, cLog.number);
            if (data != null) {
                String dateChat = data[1];
                // Built without the ":00" suffix added above, so it is compared in the
                // date-and-minutes form.
                String dateCall = cLog.date +" "+ cLog.time;
                int result = DateUtil.compareDate(dateChat, dateCall);
                // The existing row is overwritten only when compareDate returns -1; any other
                // result leaves it as it is.
                if (result == -1) {
                    db.update(CHAT, contentValChat, "_id=" + data[0], null);
                }
            } else {
                // This row is inserted into the same db, so a later call log for the same number
                // finds it and takes the update branch.
                db.insert(CHAT, null, contentValChat);
            }
        }

    }
}
