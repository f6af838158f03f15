/*
 * Reads the phone book through the Contacts provider's phone rows and turns it into app Contact
 * lists, section headings, RPC contact lists and a Base64 "client code" snapshot of normalized
 * numbers. convertPrefix, using the country code stored under "SHARE_AREA_CODE", gives numbers one
 * form, so that friend matching, snapshots, diffs and RPC lists all compare alike. The upload flow
 * runs checkUpload to build a code that differs from the saved one, then diffClientCode to turn
 * old versus new into Deleted/New RPCContacts, then saveClientCode to store the new code. Two
 * static maps are shared: the fixed setionMap and jpMap, which is built lazily by getContacts;
 * GetSectionName uses kana headings only once jpMap exists. The remaining helpers look up names or
 * phone type labels for a number, or start the system add and edit contact screens.
 */
package net.dalverix.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.dalverix.bean.Contact;
import net.dalverix.bean.UserPhone;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.rpc.impl.ContactListImpl;
import net.dalverix.rpc.thrift.ContactState;
import net.dalverix.rpc.thrift.RPCContact;

public class ContactsUtil {
   
	/**
	 * Maps each of "A" to "Z" and "#" to itself, so isHasSection returns its argument for those 27
	 * keys and null for anything else, lowercase letters included.
	 */
	private static HashMap<String, String> setionMap = new HashMap<String, String>();
	
	 private static final String TAG = ContactsUtil.class.getSimpleName();
	static{
		setionMap.put("A", "A");
		setionMap.put("B", "B");
		setionMap.put("C", "C");
		setionMap.put("D", "D");
		setionMap.put("E", "E");
		setionMap.put("F", "F");
		setionMap.put("G", "G");
		setionMap.put("H", "H");
		setionMap.put("I", "I");
		setionMap.put("J", "J");
		setionMap.put("K", "K");
		setionMap.put("L", "L");
		setionMap.put("M", "M");
		setionMap.put("N", "N");
		setionMap.put("O", "O");
		setionMap.put("P", "P");
		setionMap.put("Q", "Q");
		setionMap.put("R", "R");
		setionMap.put("S", "S");
		setionMap.put("T", "T");
		setionMap.put("U", "U");
		setionMap.put("V", "V");
		setionMap.put("W", "W");
		setionMap.put("X", "X");
		setionMap.put("Y", "Y");
		setionMap.put("Z", "Z");
		setionMap.put("#", "#");
	}
	// 本类内部使用的一些常量,电话本
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.NUMBER,
		Phone.PHONETIC_NAME, Phone.SORT_KEY_PRIMARY };
	
	/**
	 * Returns null when ctx is null, when the query yields no rows, or when any exception is
	 * thrown inside the loop (contacts is reset in the catch). So one row that throws, such as one
	 * with a null number, voids the whole list rather than skipping that row.
	 */
	public static List<Contact> getContacts(Context ctx) {
		if (ctx == null) {
			return null;
		}
		String currentLanguage = null;
		List<Contact> contacts= null;
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		try {
			currentLanguage = Locale.getDefault().getLanguage();
		
			// 取得电话本中开始一项的光标
			 phoneCursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null,
					"sort_key COLLATE LOCALIZED asc");

			if (phoneCursor != null && phoneCursor.getCount() > 0) {
				long contactid;
				// jpMap must exist before GetSectionName runs in the loop, or kana names would
				// fall through to the pinyin conversion.
				if(jpMap == null){
					initJapanSection();
				}
				   
			    contacts = new ArrayList<Contact>();
				Contact contact = null;
				String contactName;
				String contactNumber;
				String contactPhonetic;
				
				//国别码
			    String country_code = SettingSharedPreference.getSharedPreferenceUtils().getData(ctx, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
				//beechat朋友
			    List<String> friendNumbers =	DalveRixDataBase.getDalveRixDataBase().getFriendNumbers(ctx.getContentResolver());
				   
				// 遍历所有电话本的
				while (phoneCursor.moveToNext()) {
					// Column indexes follow PHONES_PROJECTION: 0 is DISPLAY_NAME, 1 is CONTACT_ID,
					// 3 is PHONETIC_NAME.
					contactid = phoneCursor.getLong(1);
					
					contactNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));//这个数是包含国别码的电话号码
					contactPhonetic = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.PHONETIC_NAME));
					contactNumber = contactNumber.replaceAll(" ", "");
					contactNumber = contactNumber.replaceAll("-", "");
					// After spaces and dashes are stripped, the number must be an optional single
					// "+" followed by 3 to 50 digits. For example "+62 812-345" becomes
					// "+62812345" and is kept, while "*100#" or "12" is logged and skipped.
					boolean isMatch = Pattern.matches("[+]{0,1}[0-9]{3,50}", contactNumber);
					if(!isMatch){
						Debug.e(TAG, "rpc invalidate data  contactid: "+contactid+" contactNumber:"+contactNumber);
						continue;
					}
					contactName = phoneCursor.getString(0);
					contact = new Contact();
					contact.contactid = contactid;
					contact.name = contactName;
					contact.mobliePhone = contactNumber;
					// Placeholder only; sectionName is replaced by the GetSectionName result a few
					// lines below.
					contact.sectionName = phoneCursor.getString(3);
					Debug.i(TAG,"当前手机系统语言："+currentLanguage+"当前手机系统语言："+ contactNumber+"当前手机系统语言："+contactPhonetic+"当前手机系统语言："+phoneCursor.getString(3));
					if("zh".equals(currentLanguage)){ //中文
						// The search key joins pinyin (Chinese locale only), name and number with
						// Constants.SEARCH_SPLID. It is lowercased with Locale.ENGLISH so that
						// case folding does not follow device-specific locale rules such as the
						// Turkish dotted i.
						contact.searchSection = Pinyin4jUtil.toPinYin(contactName)+ Constants.SEARCH_SPLID+contactName+ Constants.SEARCH_SPLID+contactNumber;
					}else{
						contact.searchSection = contactName + Constants.SEARCH_SPLID+contactNumber;
					}
					contact.searchSection = contact.searchSection.toLowerCase(Locale.ENGLISH);
					
					// The phonetic name is preferred for the heading when present, since it gives
					// the reading of the name.
					String section = TextUtils.isEmpty(contactPhonetic)?contactName:contactPhonetic;
					contact.sectionName = GetSectionName(section);
					// The friend lookup uses the convertPrefix form, so a friend matches only if
					// friendNumbers holds numbers in that same form.
					contactNumber = convertPrefix(contactNumber,country_code);//是否需要考虑国别码的情况，最后的电话号码才要去除国别
					// mobliePhone keeps the stripped but unnormalized number set above; only this
					// lookup uses the convertPrefix form.
					if(friendNumbers != null &&  friendNumbers.contains(contactNumber)){
						Contact c = DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(cr, contactNumber);
						// Fields from the friend record are copied over, but a non-empty
						// phone-book name takes priority over the friend's name. type becomes 1
						// only for numbers found in friendNumbers.
						if(contact.name == null || contact.name.equals("")){
							contact.name = c.name;
						}
						contact.dalverixPhone = c.dalverixPhone;
						contact.email = c.email;
						contact.devicetoken = c.devicetoken;
						contact.headimguri = c.headimguri;
						contact.signature = c.signature;
						contact.isFavorite = c.isFavorite;
						contact.type = 1;
						Debug.i(TAG,"dalverixPhone = "+contact.dalverixPhone+" headimguri="+contact.headimguri);
					}

					// Kana and "#" are unaffected by toUpperCase; this mainly turns letter
					// headings from the pinyin path into capitals.
					contact.sectionName = contact.sectionName.toUpperCase();
					Debug.i(TAG,"当前 contact   charAt="+contact.sectionName.charAt(0)+"    contact.sectionName=" + contact.sectionName);
					// "#" entries are inserted at the front, so they end up in reverse cursor
					// order ahead of all others. For example, cursor rows "#1", "Ann", "#2" give
					// the list "#2", "#1", "Ann".
					if("#".equals(contact.sectionName.substring(0,1))){
						contacts.add(0,contact);
					}else{
						contacts.add( contact);
					}
					Debug.i(TAG, "contactid: " + contact.contactid + " dalverixPhone:" + contact.dalverixPhone);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			contacts = null;
		} finally {
			if (phoneCursor != null)
				phoneCursor.close();
		}
		return contacts;
	}

	private static Map<String,String> jpMap = null;
	/**
	 * Maps every plain and voiced hiragana and katakana syllable listed to the hiragana head of
	 * its gojūon row, for example "ガ" to "か" and "ぽ" to "は". Kana not listed, such as small kana,
	 * are not keys and fall through to pinyin in GetSectionName.
	 */
	private static void initJapanSection(){
		jpMap = new HashMap<String, String>();
		String[] rawLine = {"あ", "ア", "い", "イ", "う", "ウ", "え", "エ", "お", "オ"};	
		String[] kLine = {"か","カ","が","ガ","き","キ","ぎ","ギ","く","ク",
                    "ぐ","グ","け","ケ","げ","ゲ","こ","コ","ご","ゴ"};
		String[] sLine = {"さ","サ","ざ","ザ","し","シ","じ","ジ","す","ス",
                    "ず","ズ","せ","セ","ぜ","ゼ","そ","ソ","ぞ","ゾ"};
		String[] tLine = {"た","タ","だ","ダ","ち","チ","ぢ","ヂ","つ","ツ",
                    "づ","ヅ","て","テ","で","デ","と","ト","ど","ド"};
		String[] nLine = {"な","ナ","に","ニ","ぬ","ヌ","ね","ネ","の","ノ"};
		String[] hLine = {"は","ハ","ば","バ","ぱ","パ","ひ","ヒ","び","ビ",
                    "ぴ","ピ","ふ","フ","ぶ","ブ","ぷ","プ","へ","ヘ",
                    "べ","ベ","ぺ","ペ","ほ","ホ","ぼ","ボ","ぽ","ポ"};
		String[] mLine = {"ま","マ","み","ミ","む","ム","め","メ","も","モ"}; 
		String[] yLine = {"や","ヤ",	"ゆ",	"ユ",	"よ","ヨ"};
		String[] rLine = {"ら","ラ","り","リ","る","ル","れ","レ","ろ","ロ"};
		String[] wLine = {"わ","ワ","を","ヲ"};
		String[] enLine = {"ん","ン"};
		
		for(int i=0;i<rawLine.length;i++){
			jpMap.put(rawLine[i], "あ");	
		}
		for(int i=0;i<kLine.length;i++){
			jpMap.put(kLine[i], "か");
		}
		for(int i=0;i<sLine.length;i++){
			jpMap.put(sLine[i], "さ");
		}
		
		for(int i=0;i<tLine.length;i++){
			jpMap.put(tLine[i], "た");
		}
		for(int i=0;i<nLine.length;i++){
			jpMap.put(nLine[i], "な");
		}
		for(int i=0;i<hLine.length;i++){
			jpMap.put(hLine[i], "は");
		}
		for(int i=0;i<mLine.length;i++){
			jpMap.put(mLine[i], "ま");
		}
		for(int i=0;i<yLine.length;i++){
			jpMap.put(yLine[i], "や");
		}
		for(int i=0;i<rLine.length;i++){
			jpMap.put(rLine[i], "ら");
		}
		for(int i=0;i<wLine.length;i++){
			jpMap.put(wLine[i], "わ");
		}
		for(int i=0;i<enLine.length;i++){
			jpMap.put(enLine[i], "ん");
		}		
		
	} 
	
	/**
	 * Only the first UTF-16 unit is examined. Null or empty input gives "#", and a leading digit
	 * or listed punctuation mark (ASCII or full-width parentheses) also gives "#". Otherwise a
	 * kana row head from jpMap is used if jpMap is built, else the pinyin conversion of that
	 * single character. The result is not uppercased here.
	 */
	public static String GetSectionName(String s) {
		if(s==null || s.equals("")){
			return "#";
		}
		
		String firstS = s.substring(0,1);
		boolean isMatch = Pattern.matches("[0-9+.,\"\\?!:'（）()@#$%^&*_+-]",firstS );
		if (isMatch) {
			return "#";
		}
		if(jpMap != null){
			String jpResult = jpMap.get(firstS);
			if(jpResult != null){
				return jpResult;
			}
		}
		
		return Pinyin4jUtil.toPinYin(firstS);
	}
	
	/**
	 * Returns the freshly generated code only when it is non-empty and differs from the stored
	 * one; otherwise, and on any exception, it returns null. It does not store anything, so the
	 * stored code changes only through saveClientCode, including the call inside diffClientCode.
	 */
	public static String checkUpload(Context ctx){
		String newcode = null;
		try {
			newcode = generateClientCode(ctx);
			SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
			String code = sp.getData(ctx, Constants.SYSTEM_CONTACT_CODE, "");
			if(!TextUtils.isEmpty(newcode) && !newcode.equals(code)){
				Debug.i(TAG, " 原code="+code+" 新code="+newcode);
			}else{
				newcode = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			newcode = null;
		}
		return newcode;
	}
	
	public static void saveClientCode(Context ctx,String latestCode){
		// A null code is ignored, so a failed or unchanged check never overwrites the stored
		// snapshot.
		if(latestCode != null){
			//更新缓存中的code
			SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
			sp.saveData(ctx, Constants.SYSTEM_CONTACT_CODE,latestCode);
		}
	}
	
	/**
	 * Decodes the stored and new snapshots into comma-separated number lists. Each old number
	 * consumes one equal new number, so duplicates pair one to one; an old number with no match
	 * becomes Deleted and its friend row is deleted. New numbers left over become New. For
	 * example, old "a,b" and new "b,c" give a Deleted and c New. Returns null when nothing
	 * differs.
	 */
	public static List<RPCContact> diffClientCode(Context ctx,String latestCode,String phoneNum){
		if(latestCode == null){
			return null;
		}
		List<RPCContact> diffList = null;
		//国别码
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
	    String country_code = sp.getData(ctx, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
	    String code = sp.getData(ctx, Constants.SYSTEM_CONTACT_CODE, "");
		byte[] codeBytes = Base64.decode(code, Base64.DEFAULT);
		byte[] latestBytes = Base64.decode(latestCode, Base64.DEFAULT);
		
		// Decoding with the platform default charset mirrors getBytes() in generateClientCode.
		String codeNumbers = new String(codeBytes);
		String latestNumbers = new String(latestBytes);
		
		//原数组
		List<String> oldNums = new ArrayList<String>(Arrays.asList(codeNumbers.length() == 0 ? new String[0] : codeNumbers.split(",")));
		//新数组
		List<String> newNums = new ArrayList<String>(Arrays.asList(latestNumbers.split(",")));
		  
		String oldNum;
		String newNum;
		for (int i = 0; i < oldNums.size(); i++) {
			oldNum = oldNums.get(i);
			// The new list can be emptied by earlier matches; then each remaining old number is
			// reported as deleted directly, since the inner loop would not run.
			if(newNums.size() == 0){
				if(diffList == null){
					diffList = new ArrayList<RPCContact>();
				}
				RPCContact contact = new RPCContact("",phoneNum, oldNum, "", ContactState.Deleted);
				diffList.add(contact);
				DalveRixDataBase.getDalveRixDataBase().deleteFriendByNumber(ctx.getContentResolver(),oldNum);
				continue;
			}
			
			for (int j = 0; j < newNums.size(); j++) {
				newNum = newNums.get(j);
				if(oldNum.equals(newNum)){
					newNums.remove(j);
					break;
				}else{
					// An old number is reported as deleted only after the last new number has also
					// failed to match.
					if(j == (newNums.size()-1)){
						if(diffList == null){
							diffList = new ArrayList<RPCContact>();
						}
						RPCContact contact = new RPCContact("",phoneNum, oldNum, "", ContactState.Deleted);
						diffList.add(contact);
						DalveRixDataBase.getDalveRixDataBase().deleteFriendByNumber(ctx.getContentResolver(),oldNum);
						continue;
					}
					continue;
				}
			}
		}
		
		for (int i = 0; i < newNums.size(); i++) {
			if(diffList == null){
				diffList = new ArrayList<RPCContact>();
			}
			// Surviving numbers are passed through convertPrefix again before being sent.
			RPCContact contact = new RPCContact("",phoneNum,convertPrefix(newNums.get(i),country_code), "", ContactState.New);
			diffList.add(contact);
		}
		
		// With no differences the new code is saved here at once; when there are differences,
		// saving is left to the caller via saveClientCode.
		if(diffList != null){
			for (int i = 0; i < diffList.size(); i++) {
				RPCContact cc = diffList.get(i);
				Debug.i(TAG, "rpc diffClientCode id="+i+" PhoneNumber="+cc.contactPhoneNumber+" state="+cc.state);
			}
		}else{
			saveClientCode(ctx,latestCode);
			Debug.i(TAG, "rpc diffClientCode code="+code+" latestCode="+latestCode);
			Debug.e(TAG, "rpc diffClientCode   just update country code,save clientcode");
		}
		return diffList;
	}
	
	/**
	 * Strips spaces and dashes from each non-empty number, normalizes it with convertPrefix and
	 * joins the results with commas in localized sort-key order, then Base64-encodes them.
	 * Equality in checkUpload is plain string comparison, so a change of order or of country code
	 * alone also yields a different code. When nothing was appended, the empty string is returned.
	 */
	public static String generateClientCode(Context ctx){
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		StringBuffer connectStr = new StringBuffer();
		//国别码
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
	    String country_code = sp.getData(ctx, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
				   
		// 遍历所有电话本的
		try {
			// 取得电话本中开始一项的光标
			phoneCursor = cr.query(Phone.CONTENT_URI,
					new String[]{Phone.NUMBER}, null, null,
							"sort_key COLLATE LOCALIZED asc");
			String contactNumber;
			while (phoneCursor.moveToNext()) {
				contactNumber = phoneCursor.getString(0);//这个数是包含国别码的电话号码
				if(!TextUtils.isEmpty(contactNumber)){
					contactNumber = contactNumber.replace(" ","");
					contactNumber = contactNumber.replace("-","");
					//国别码，涉及到统一问题
					contactNumber = convertPrefix(contactNumber,country_code);//是否需要考虑国别码的情况，最后的电话号码才要去除国别
					// isLast refers to the cursor row, not to the last non-empty number, so the
					// separator depends on row position.
					if(!phoneCursor.isLast()){
						connectStr.append(contactNumber+",");
					}else{
						connectStr.append(contactNumber);
					}
				}
			}
			if(!TextUtils.isEmpty(connectStr)){
				// Base64.DEFAULT wraps output lines; diffClientCode decodes with the same flag.
				return Base64.encodeToString(connectStr.toString().getBytes(), Base64.DEFAULT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (phoneCursor != null)
				phoneCursor.close();
		}
		return connectStr.toString();
	}
	/** 
     通过给定号码得到联系人的名字
     *
     * @param ctx
			* @param searchNumber
     * @return
     */
	public static String[] getContactByNumber(Context ctx,String searchNumber) {
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		
		long contactid;
		// data[0] holds the display name of the first row whose stored NUMBER equals searchNumber
		// exactly, and data[1] holds the type label from getPhoneTypeByNumber for that number and
		// contact id. Returns null when no row matches; after an exception the partly filled array
		// is returned.
		String[] data = new String[2];
		try {
			// 取得电话本中开始一项的光标
			phoneCursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, Phone.NUMBER + " = ?", new String[]{searchNumber},
					"sort_key COLLATE LOCALIZED asc");

			if (phoneCursor != null && phoneCursor.getCount() > 0) {
				
				String contactName;
				String contactNumber;
				String type = "";
				if(phoneCursor.moveToFirst()){
					contactid = phoneCursor.getLong(1);
					contactNumber = phoneCursor.getString(2);
					contactNumber = contactNumber.replaceAll(" ", "");
					contactNumber = contactNumber.replaceAll("-", "");
					contactName = phoneCursor.getString(0);
					if(!TextUtils.isEmpty(contactName)){
						data[0] = contactName;
					}
					type = "" + contactid;
				}
				
				// If moveToFirst failed, type is still "" here, and the lookup then matches on an
				// empty contact id.
				type = getPhoneTypeByNumber(ctx,searchNumber,type);
				Debug.i(TAG, " type="+type);
				
				data[1] = type;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (phoneCursor != null)
				phoneCursor.close();
		}
		return data;
	}
	
	/** 
     通过给定号码得到联系人的名字
     *
     * @param ctx
			* @param searchNumber
     * @return
     */
	public static String getContactNameByNumber(Context ctx,String searchNumber) {
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		String contactName = null;
		// Matches a stored number equal to searchNumber or to searchNumber with every occurrence
		// of Constants.COUNTRY_CODE removed, so "+CCnnn" also finds a row stored as "nnn". Returns
		// the first row's name or null.
		try {
			// 取得电话本中开始一项的光标
			phoneCursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, Phone.NUMBER + " = ? or "+Phone.NUMBER+" = ?",
					new String[]{searchNumber, searchNumber.replace(Constants.COUNTRY_CODE, "")},
					null);

			if (phoneCursor != null && phoneCursor.getCount() > 0) {
				if(phoneCursor.moveToFirst()){
					contactName = phoneCursor.getString(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (phoneCursor != null)
				phoneCursor.close();
		}
		return contactName;
	}
	/** 
     通过给定号码得到联系人的名字
     *
     * @param ctx
			* @param searchNumber
     * @return
     */
	public static String getContactNameByNum(Context ctx,String searchNumber) {
		// Scans the whole phone book, normalizing each stored number by removing spaces, dashes
		// and every occurrence of the stored country code, then one leading "0". It compares the
		// result with searchNumber minus the country code. Returns the first match's name, "" when
		// rows exist but none match, and null when there are no rows or an exception occurs.
		if(ctx == null){
			return null;
		}
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		String contactName;
		try {
			contactName = "";
			// 取得电话本中开始一项的光标
			phoneCursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null,
					"sort_key COLLATE LOCALIZED asc");

			if (phoneCursor != null && phoneCursor.getCount() > 0) {
				String contactNumber;
				String country_code = SettingSharedPreference.getSharedPreferenceUtils().getData(ctx, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
				while (phoneCursor.moveToNext()) {
					contactNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));//这个数是包含国别码的电话号码
					contactNumber = contactNumber.replace(" ", "");
					contactNumber = contactNumber.replace("-", "");
					contactNumber = contactNumber.replace(country_code, "");
					int len = contactNumber.length();
					if(contactNumber.startsWith("0")){
						contactNumber = contactNumber.substring(1,len);
					}
					if(contactNumber.startsWith("00")){
						contactNumber = contactNumber.substring(2,len);
					}
					if(searchNumber.replace(country_code, "").equals(contactNumber)){
						return phoneCursor.getString(0);
					}
				}
			}else{
				contactName = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			contactName = null;
		} finally {
			if (phoneCursor != null)
				phoneCursor.close();
		}
		return contactName;
	}
	
	/**
	 * 清理电话号码前缀，国别码，国内国际标识
	 * @param number
	 * @param countryCode 注意必需有国别码个区号，这样才能保证是全球唯一的
	 * @return
	 */
	public static String convertPrefix(String number,String countryCode){
		// Examples with countryCode "+CC": "0012345" becomes "+12345", "0812" becomes "+CC812",
		// "812" becomes "+CC812", and "+62812" is unchanged. A null or empty number is returned as
		// is. Because "00" is tested first, an international prefix is never treated as a domestic
		// leading zero.
		if(!TextUtils.isEmpty(number)){
			number = number.replace(" ", "");
			int nLen = number.length();
			if(number.startsWith("00")){ //国际前缀
				int len = "00".length();
				number =  "+"+number.substring(len, nLen);
			}else if(number.startsWith("0")){// 国内的
				number = countryCode+number.substring("0".length(),nLen);
			}else if(!number.startsWith("+")){//此处考虑到 +62 这样的情况 数字没有+ 认为是国内电话
				number = countryCode + number;
			}
		}
		return number;
	}
	
	public static String isHasSection(String section){
		return setionMap.get(section); 
	}
	
	/**
	 * Builds a ContactListImpl of each phone row's display name and normalized number in sort-key
	 * order. Returns null for an empty cursor or on any exception, including a null number
	 * reaching replaceAll.
	 */
	public static ContactListImpl getContactListImpl(Context ctx){
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
	    String country_code = sp.getData(ctx, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		// 遍历所有电话本的
		try {
			// 取得电话本中开始一项的光标
			phoneCursor = cr.query(Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME,Phone.NUMBER}, null, null,
					"sort_key COLLATE LOCALIZED asc");

			if (phoneCursor != null && phoneCursor.getCount() > 0) {
				ContactListImpl contactListImpl = new ContactListImpl();
				// 遍历所有电话本的
				while (phoneCursor.moveToNext()) {
					String contactName = phoneCursor.getString(0);//姓名
					String contactNumber = phoneCursor.getString(1);
					contactNumber = contactNumber.replaceAll(" ", "");//电话号码
					contactNumber = contactNumber.replaceAll("-", "");
					contactNumber = convertPrefix(contactNumber, country_code);
					contactListImpl.addContact(contactName, contactNumber);
				}
				return contactListImpl;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (phoneCursor != null)
				phoneCursor.close();
			}
		return null;
	}
	
	/**
	 * Same scan as getContactListImpl but emits RPCContacts owned by phoneNum with state None, for
	 * a full upload rather than a diff.
	 */
	public static List<RPCContact> getContactList(Context ctx,String phoneNum){
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		SettingSharedPreference sp = SettingSharedPreference.getSharedPreferenceUtils();
	    String country_code = sp.getData(ctx, "SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		// 遍历所有电话本的
		try {
			// 取得电话本中开始一项的光标
			phoneCursor = cr.query(Phone.CONTENT_URI,
					new String[]{Phone.DISPLAY_NAME,Phone.NUMBER}, null, null,
							"sort_key COLLATE LOCALIZED asc");

			if (phoneCursor != null && phoneCursor.getCount() > 0) {
				List<RPCContact> contactList = new ArrayList<RPCContact>();
				String contactName;
				String contactNumber;
				RPCContact contact;
				// 遍历所有电话本的
				while (phoneCursor.moveToNext()) {
					contactName = phoneCursor.getString(0);//姓名
					contactNumber = phoneCursor.getString(1);
					contactNumber = contactNumber.replaceAll(" ", "");//电话号码
					contactNumber = contactNumber.replaceAll("-", "");
					contactNumber = convertPrefix(contactNumber, country_code);
					
					contact = new RPCContact("",phoneNum,contactNumber,contactName,ContactState.None);
					contactList.add(contact);
				}
				return contactList;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (phoneCursor != null)
				phoneCursor.close();
			}
		return null;
	}
	
	public static List<Contact> sort(Contact[] data){
		// Sorts the caller's array in place; the returned list is a fixed-size view backed by that
		// array.
		Arrays.sort(data, new ComparaName()); 
		return Arrays.asList(data);
	}
	
	//自定义比较器  
	// 通 过 名 字 的 Unicode码 进 行 排 序 ， 而 不 是 才 用 zh.english dictory.  
	//英文字母的Unicode码：'A'<'Z'<'a'<'z'.
  	static class ComparaName implements Comparator<Contact> {  
       @Override  
       public int compare(Contact lhs, Contact rhs) {  
           // Compares sectionName by UTF-16 code units, so uppercase letters sort before
           // lowercase. When one name is a prefix of the other, the shorter comes first; for
           // example "AB" against "ABC" reaches i = 1 equal and returns -1. If either name is
           // empty, n is 0 and the result is 0.
           char a[] = lhs.sectionName.toCharArray();  
           char b[] = rhs.sectionName.toCharArray();  
  
           int n = Math.min(a.length, b.length);  
  
           for (int i = 0; i < n; i++){  
              if(a[i] < b[i]){  
                  return -1;// 如果返回值小于0，则表明该方法所属的实例小于参数中传递实例，即输入实例排在参数中传递实例的前面；  
              }  
              else if (a[i] != b[i]){  
                   return 1; //如果返回值大于0，则表明该方法所属实例大于参数中传递实例，即输入实例排在参数中传递实例的后面；  
              }  
              else if (i == n-1){  
  
                  if(a.length < b.length){  
                      return -1;  
                  }  
                  else if(a.length > b.length){  
                      return 1;  
                  }
             	}  
           	}  
          return 0;//如果返回值为0，则表明两个实例相等；  
          } 
       }

	/**
	 * 跳转至添加联系人页面
	 */
	public static void generateNewContact(Activity ctx){
		// Each setType call replaces the previous type, so only the raw_contact directory type is
		// in effect when the insert screen opens.
		Intent intent = new Intent(Intents.Insert.ACTION);
		intent.setType("vnd.android.cursor.dir/person");
		intent.setType("vnd.android.cursor.dir/contact");
		intent.setType("vnd.android.cursor.dir/raw_contact");
		ctx.startActivity(intent);
	}

	public static void generateNewContact(Context ctx,String number){
		Intent intent = new Intent(Intents.Insert.ACTION);
		intent.setType("vnd.android.cursor.dir/contact");
		// Pre-fills the insert screen's phone field with the given number.
		intent.putExtra(ContactsContract.Intents.Insert.PHONE,number);
		ctx.startActivity(intent);
	}

	public static void editContact(long contactId,Activity ctx){
		// Opens the system editor for the contact row Contacts.CONTENT_URI/contactId.
		Intent intent = new Intent(Intent.ACTION_EDIT,
		Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String
		        .valueOf(contactId)));
		ctx.startActivity(intent);

	}

	/**
	 * Looks up rows with this exact number and contact id and returns the localized label of the
	 * first row's type. getTypeLabel returns the passed label "error" for custom-type rows, which
	 * are skipped. Returns "" if all rows are custom, and null when no row matches or parsing TYPE
	 * throws.
	 */
	public static String getPhoneTypeByNumber(Context ctx,String searchNumber,String contactid) {
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.NUMBER + " = ? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[]{searchNumber, contactid},
				null);
		String phoneType = "";
        if (phoneCursor != null && phoneCursor.getCount() > 0) {
				String phoneNumberType;
	            try {
	                while (phoneCursor.moveToNext()) {
						phoneNumberType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	                    CharSequence label = "error";
	                    phoneType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctx.getResources(),
	                            Integer.parseInt(phoneNumberType),
										label).toString();
						if("error".equals(phoneType)){
							continue;
						}
						return  phoneType;
	                }
	                return "error".equals(phoneType) ? "" : phoneType;
	            }catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (phoneCursor != null)
						phoneCursor.close();
                }
	        }
        if (phoneCursor != null)
			phoneCursor.close();
        return  null;
	}

	/**
	 * Lists every phone row of one contact as UserPhone(type label, raw number), skipping
	 * custom-type rows as getPhoneTypeByNumber does. The list can be empty when all rows are
	 * custom. Returns null when the contact has no rows or an exception occurs.
	 */
	public static List<UserPhone> getContact(Activity ctx,String contactid){
		List<UserPhone> phoneList = null;
		// 得到ContentResolver对象
		ContentResolver cr = ctx.getContentResolver();
		Cursor phoneCursor = null;
		phoneCursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactid)},
				null);

		if (phoneCursor != null && phoneCursor.getCount() > 0) {
			phoneList = new ArrayList<UserPhone>();
			String contactNumber;
			String phoneNumberType;
			String phoneType;
			try {
				while (phoneCursor.moveToNext()) {
					contactNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));//这个数是包含国别码的电话号码
					phoneNumberType = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					CharSequence label = "error";
					phoneType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctx.getResources(),
							Integer.parseInt(phoneNumberType),
							label).toString();
					if("error".equals(phoneType)){
						continue;
					}
					phoneList.add(new UserPhone(phoneType,contactNumber));
				}
				return phoneList;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (phoneCursor != null)
					phoneCursor.close();
			}
		}
		if (phoneCursor != null)
			phoneCursor.close();
		return null;
	}
	
}
