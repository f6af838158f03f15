/*
 * Shows one contact's conversation, keeps it in step with a message content provider, and sends
 * text and picture messages. onCreate reads the contact from the intent, and init loads the stored
 * messages into the msgs list behind a MessageAdapter. MsgObserver reloads that same list whenever
 * the provider reports a change. Text goes straight to the SIP engine and is then recorded
 * locally. A picture goes through the camera or gallery, then a crop activity, then
 * onActivityResult, which turns the result into JPEG bytes, records a pending picture message and
 * starts UploadResourceTask. A bottom overlay added through WindowManager drives deleting chosen
 * messages on a worker thread, which the handler finishes on the main thread.
 */
package net.dalverix.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.dalverix.R;
import net.dalverix.adapter.MessageAdapter;
import net.dalverix.bean.Contact;
import net.dalverix.bean.Msg;
import net.dalverix.db.MsgChatManager;
import net.dalverix.listener.ProgressListner;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.service.PhoneService;
import net.dalverix.util.Constants;
import net.dalverix.util.Debug;
import net.dalverix.util.DialogUtil;
import net.dalverix.util.HttpUtils;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.ProcessEntity;
import net.dalverix.util.StringUtil;
import net.dalverix.util.UIUtils;

import org.apache.http.entity.mime.content.StringBody;

/**
 * One onClick serves the bottom bar, the list header buttons and the buttons inside the picture
 * dialog, dispatched by view id.
 */
public class ChatRoomActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = ChatRoomActivity.class.getSimpleName();

	private LinearLayout btnCall;
	private Button btnInfo;
	private Button btnEdit;

	private Button btnShortMsg;
	private ImageView btnEnter;
	private TextView tvRoomName;
	private EditText etInputMsg;
	private ListView lvChat;
	private List<Msg> msgs;
	private MessageAdapter msgAdapter;
	private MsgObserver msgObserver;
	private Contact contact;
	/**
	 * Holds the CALLEDSTART extra, or -1 when it is absent; init only uses it to choose the label
	 * of the back button.
	 */
	private int callDir;

	private String targetNum;
	/**
	 * Search key stored with every message this screen inserts; init derives it from the contact.
	 */
	String searchSectoin;
	private View headerView;
	private ImageView ivTakePic;
	private Dialog waitDialog;
	private Dialog takeDialog;
	private Button btnPhoto;
	private Button btnPic;
	private Button btnPicCancel;

	/**
	 * Request codes for crop results; the raw camera and gallery requests use 1001 and 1002
	 * instead.
	 */
	private final int TAKE_PICTURE_FROM_CARMER = 64;
	private final int TAKE_PICTURE_FROM_GALLERY = 65;
	public static final String IMAGE_UNSPECIFIED = "image/*";// 相片类型
	/**
	 * Target JPEG for the current picture flow, set by takePic or choicePic and read back in
	 * onActivityResult; being static, it holds the last path set by any instance.
	 */
	static File file;
	/**
	 * Used both as the picture's file name and as the message uuid; each new picture flow
	 * overwrites it, so a result is always matched with the flow started last.
	 */
	private static String pre_uuid;
	File imgFile = null;
	/**
	 * JPEG bytes of the picture about to be sent; reset at the start of every successful activity
	 * result.
	 */
	byte[] bytes;

	private Dialog tipDialog;
	WindowManager wm;
	View view;
	ImageButton ivDelete;
	View popView = null;
	/**
	 * Message code the delete thread sends to handler when it finishes.
	 */
	private final int DELETE_ITEMS = 0x14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		Debug.i(TAG, "ChatRoom");

		Intent intent = getIntent();
		callDir = intent.getIntExtra("CALLEDSTART", -1);
		contact = (Contact) intent.getSerializableExtra("SELECT_ITEM");
		// Text messages are addressed to the contact's phone through this value.
		targetNum = contact.dalverixPhone;
		init();

		// Registered with notifyForDescendants true, so a change anywhere under the message path
		// triggers a full reload for this contact.
		msgObserver = new MsgObserver();
		getContentResolver().registerContentObserver(
				Uri.parse("content://net.dalverix.contentprovider.ChatMsgProvider/"
						+ "message" + "/" + "number" + "/"), true, msgObserver);
	}

	@Override
	protected void onDestroy() {
		// The picture dialog is dismissed first so its window does not outlive the activity;
		// unregistering the observer stops provider changes from reaching a destroyed screen.
		cancelTakeDailog();
		super.onDestroy();
		if (msgObserver != null) {
			getContentResolver().unregisterContentObserver(msgObserver);
		}
	}

	private void init() {
		lvChat = (ListView) findViewById(R.id.lv_chat);
		initHead();
		// The header is added before setAdapter, which older platform versions require.
		lvChat.addHeaderView(headerView);
		tvRoomName = (TextView) findViewById(R.id.tv_title);
		if (contact != null) {
			String name;
			// The title falls back to the phone number when the contact has no name.
			if (!TextUtils.isEmpty(contact.name)) {
				name = contact.name;
			} else {
				name = contact.dalverixPhone;
			}
			tvRoomName.setText(name);

			// Without a stored search section one is built, e.g. name "Ann" and phone "123" give
			// "Ann" + SEARCH_SPLID + "123".
			if (!TextUtils.isEmpty(contact.searchSection)) {
				searchSectoin = contact.searchSection;
			} else {
				searchSectoin = name + Constants.SEARCH_SPLID
						+ contact.dalverixPhone;
			}
		} else {
			searchSectoin = targetNum;
		}
		btnShortMsg = (Button) findViewById(R.id.btn_shortmsg);
		btnCall = (LinearLayout) findViewById(R.id.btn_free);
		btnEnter = (ImageView) findViewById(R.id.btn_enter);
		ivTakePic = (ImageView) findViewById(R.id.iv_takepic);
		etInputMsg = (EditText) findViewById(R.id.et_inputmsg);

		btnShortMsg.setOnClickListener(this);
		btnCall.setOnClickListener(this);
		etInputMsg.setOnClickListener(this);
		btnEnter.setOnClickListener(this);
		ivTakePic.setOnClickListener(this);

		// The adapter keeps this very List instance; later updates mutate it in place rather than
		// replacing it.
		msgs = MsgChatManager.getInstance().queryAllMessageByNumber(
				this.getContentResolver(), contact.dalverixPhone);

		// When the query returns null, no adapter exists until MsgObserver creates one on the next
		// change.
		if (msgs != null) {
			msgAdapter = new MessageAdapter(this, msgs, lvChat);
			lvChat.setAdapter(msgAdapter);
			lvChat.setSelection(msgAdapter.getCount() - 1);
		}

		// Only the label differs; either way the button calls goToShortMsg, which finishes the
		// screen.
		if (callDir == 304) {
			btnShortMsg.setText(R.string.recent);
		} else {
			btnShortMsg.setText(R.string.btn_back);
		}
	}

	private void initHead() {
		// The header carries the info and edit buttons, wired to the shared onClick.
		headerView = LayoutInflater.from(ChatRoomActivity.this).inflate(
				R.layout.item_chatroom_header, null);
		btnInfo = (Button) headerView.findViewById(R.id.btn_info);
		btnEdit = (Button) headerView.findViewById(R.id.btn_edit);

		btnInfo.setOnClickListener(this);
		btnEdit.setOnClickListener(this);

	}

	/**
	 * Locks on MessageAdapter.class, the same monitor MsgObserver holds while refilling msgs, so a
	 * removal and a reload never interleave; it does not notify the adapter.
	 */
	public void doRemoveItem(Msg msg) {
		synchronized (MessageAdapter.class) {
			if (msgs != null) {
				msgs.remove(msg);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_shortmsg:
			goToShortMsg();
			break;
		case R.id.btn_free:
			goToFreeCall();
			break;
		case R.id.iv_takepic:
			initTakePicDialog();
			break;
		case R.id.btn_enter:
			sendMessage();
			break;
		case R.id.btn_edit:
			enditContact();
			break;
		case R.id.btn_info:
			goToContactInfo();
			break;
		case R.id.btn_image_cancle:
			cancelTakeDailog();
			break;
		case R.id.btn_photo:
			takePic();
			break;
		case R.id.btn_picture:
			choicePic();
			break;
		default:
			break;
		}
	}

	/**
	 * init take picture dialog
	 */
	private void initTakePicDialog() {
		// The dialog is built once and reused; cancelTakeDailog clears the reference, so the next
		// click builds a fresh one.
		if (takeDialog == null) {
			takeDialog = DialogUtil.initPopDialog(this,
					R.layout.view_dialog_head);

			btnPhoto = (Button) takeDialog.findViewById(R.id.btn_photo);
			btnPic = (Button) takeDialog.findViewById(R.id.btn_picture);
			btnPicCancel = (Button) takeDialog
					.findViewById(R.id.btn_image_cancle);
			btnPhoto.setOnClickListener(this);
			btnPic.setOnClickListener(this);
			btnPicCancel.setOnClickListener(this);
		}
		if (!takeDialog.isShowing()) {
			takeDialog.show();
		}
	}

	private void enditContact() {
		// Toggles delete mode: an attached overlay is closed, otherwise delete mode is shown.
		if (isShown()){
			closeDeleteView();
		}else{
			showDeleteView();
		}
	}

	/**
	 * take a photo
	 */
	private void takePic() {
		// Any exception here is only printed and no camera activity starts.
		try {
			// 拍照并存到相应目录中
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 判断存储卡是否可用，存储照片文件
			File sdDir = UIUtils.getSDPath();

			if (sdDir != null) {
				String myPath = sdDir.getPath() + "/DalveRix/headImage/";
				// A fresh uuid per photo gives each capture its own file name.
				pre_uuid = StringUtil.getMyUUID();
				File imagePath = new File(myPath);
				Debug.i(TAG, "takePic imagePath exist: " + imagePath.exists());
				if (!imagePath.exists()) {
					if (imagePath.mkdirs()) {
						Debug.i(TAG, "takePic imagePath: " + myPath);
					} else {
						Debug.i(TAG, "takePic 路径创建失败");
					}
				}

				// An empty file is created up front so the camera writes to a known path; if the
				// folder could not be made, createNewFile's IOException is only printed and the
				// intent is still sent.
				file = new File(imagePath, pre_uuid + ".jpg");
				Debug.i(TAG, "takePic image exist: " + file.exists());
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The camera result comes back as 1001, and onActivityResult then crops this same
				// file in place.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

				startActivityForResult(intent, 1001);
			} else {
				Debug.i(TAG, "no sdcard..");
				UIUtils.showToast(ChatRoomActivity.this, getResources()
						.getString(R.string.nosdcard));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * choice picture from gallery
	 */
	private void choicePic() {
		// Asks any image picker for a square 300 by 300 crop.
		Intent intents = new Intent("android.intent.action.GET_CONTENT");
		intents.setType("image/*");

		intents.putExtra("crop", "true");
		intents.putExtra("aspectX", 1);// 裁剪框比例
		intents.putExtra("aspectY", 1);
		intents.putExtra("outputX", 300);// 输出图片大小
		intents.putExtra("outputY", 300);
		File sdDir = UIUtils.getSDPath();

		// With no storage no output extra is set, and file keeps whatever value it had before.
		if (sdDir != null) {
			String myPath = sdDir.getPath() + "/DalveRix/headImage/";
			pre_uuid = StringUtil.getMyUUID();
			File imagePath = new File(myPath);
			if (!imagePath.exists()) {
				if (imagePath.mkdirs()) {
					Debug.i(TAG, "imagePath: " + myPath);
				} else {
					Debug.i(TAG, "路径创建失败");
				}
			}

			file = new File(imagePath, pre_uuid + ".jpg");

			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			intents.putExtra("output", Uri.fromFile(file));

		}
		intents.putExtra("outputFormat", "JPEG");
		// The picker's result comes back under request code 1002.
		startActivityForResult(Intent.createChooser(intents,
				getString(R.string.select_picture)), 1002);

	}

	private void cancelTakeDailog() {
		// The reference is cleared only when the dialog was showing; a hidden one is kept for
		// reuse.
		if (takeDialog != null && takeDialog.isShowing()) {
			takeDialog.dismiss();
			takeDialog = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 判断是否是照片返回
		Debug.i(TAG, "onActivityResult resultCode=" + resultCode
				+ "resultCode=" + resultCode);
		// Cancelled or failed results are ignored and leave file and bytes unchanged.
		if (resultCode == RESULT_OK) {
			Bitmap bitmap = null;
			// the bytes of an earlier picture are not sent again when this one cannot be read
			bytes = null;
			// Camera result: the photo is cropped in place, and the crop result arrives later as
			// TAKE_PICTURE_FROM_CARMER, so nothing is sent here.
			if (requestCode == 1001) {
				if (file != null) {

					cropImageUri(Uri.fromFile(file), 300, 300, TAKE_PICTURE_FROM_CARMER);
				}
				return;

			} else if (requestCode == 1002) {
				if (data == null){
					return;
				}
				Debug.i(TAG, "图片选取完毕 " + data);
				// Media store URIs are sent on to a crop that writes into file; the looked-up path
				// is only logged.
				if (data.getData() != null
						&& data.getDataString().indexOf("content://media") != -1) {
				
					String[] proj = { MediaStore.Images.Media.DATA };
					// 好像是android多媒体数据库的封装接口
					Cursor actualimagecursor = this.managedQuery(data.getData(),
							proj, null, null, null);
					// getColumnIndexOrThrow throws if the provider has no DATA column.
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor
							.getString(actual_image_column_index);

					Debug.i(TAG, "选取完毕,对应SDCard路径：" + img_path + ".进行截取");
					if (file != null) {
						cropImageUri(data.getData(),
								Uri.fromFile(file), 300, 300, TAKE_PICTURE_FROM_GALLERY);
					}
					return;

				} else {
					// For other URIs on API 14 and up, the image is read from the file choicePic
					// gave as output; on older versions it is decoded from the returned URI.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
						try{
							File path = UIUtils.getSDPath();
							if (path != null && file != null){
								bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
								if (bitmap != null){
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// Quality 100 keeps the re-encoded JPEG as close to the
									// decoded bitmap as the format allows.
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
									bytes = baos.toByteArray();
								}
							}
							
						}catch (Exception e){
							e.printStackTrace();
						}
					} else{
						try {
							bitmap = BitmapFactory.decodeStream(this
									.getContentResolver().openInputStream(
											data.getData()));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						if (bitmap != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							bytes = baos.toByteArray();
						}
					}
				}
			} else if(requestCode == TAKE_PICTURE_FROM_GALLERY){
				// Gallery crop result: the cropped file is tried first, and the URI in the result
				// intent is the fallback.
				Debug.i(TAG, "从相册截取返回 " + data + " " + file + " " + Build.VERSION.SDK_INT);
				if (data == null){
					return;
				}
				File path = UIUtils.getSDPath();
				if (path == null) {
					Debug.i(TAG, "no sdcard..");
					return;
				}
				Debug.i(TAG, "图片选取完毕 " + data);
				if (file != null){
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
				try{
					if (bitmap == null){
						bitmap = BitmapFactory.decodeStream(getApplicationContext()
								.getContentResolver().openInputStream(
								data.getData()));
					}
					if (bitmap != null){
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						bytes = baos.toByteArray();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			} else if (requestCode == TAKE_PICTURE_FROM_CARMER){
				// Camera crop result: the cropped image is read back from the same file the photo
				// was taken into.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(file));
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						bytes = baos.toByteArray();
						Debug.e(TAG, "bytes:" + bytes.length);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Once encoded, the bitmap is no longer needed and its pixel memory is freed.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			// A pending picture message is inserted before uploading so it shows in the list at
			// once; the upload task later finds this row by pre_uuid.
			if (bytes != null) {
				String imagePath = "/DalveRix/headImage/" + pre_uuid
						+ ".jpg";
				String date = UIUtils.formatCurrentDate();

				Msg msg = new Msg(contact.dalverixPhone, contact.name,
						imagePath, date, Constants.MSG_TYPE.MSG_PIC.ordinal(),
						1,
						"", "",
						0.0, pre_uuid,
						"0", "",
						"");
				MsgChatManager.getInstance().insertMsg(getContentResolver(),
						msg, searchSectoin);
				// The dialog closes only after a picture was actually queued for sending.
				sendPicMessage(contact.dalverixPhone, bytes, pre_uuid);
				cancelTakeDailog();
			}
		}

	}

	/**
	 * Crops in place: the same URI is both input and EXTRA_OUTPUT; return-data false means the
	 * image comes back as a file, not in the result intent.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
     Debug.e(TAG, "cropImageUri");
 
     Intent intent = new Intent("com.android.camera.action.CROP");
     intent.setDataAndType(uri, "image/*");
     intent.putExtra("crop", "true");
     intent.putExtra("aspectX", 1);
     intent.putExtra("aspectY", 1);
     intent.putExtra("outputX", outputX);
     intent.putExtra("outputY", outputY);
     intent.putExtra("scale", true);
     intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
     intent.putExtra("return-data", false);
     intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
     intent.putExtra("noFaceDetection", true); // no face detection
     startActivityForResult(intent, requestCode);
 }
	
	/**
	 * Same crop request as the other overload, but reads from uri and writes to uriOut.
	 */
	private void cropImageUri(Uri uri, Uri uriOut, int outputX, int outputY, int requestCode){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOut);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back closes an open picture dialog first and finishes only otherwise; it is always
		// consumed, while other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (takeDialog != null && takeDialog.isShowing()) {

				takeDialog.dismiss();
				takeDialog = null;
			} else {
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void goToShortMsg() {
		// The keyboard is hidden before leaving so it does not stay on screen.
		UIUtils.hideSoftInput(this);
		finish();
	}

	private void goToFreeCall() {

		MethodUtil.goToCall(this, contact.dalverixPhone, 22);
	}

	/**
	 * go to contact info Activity
	 */
	private void goToContactInfo() {
		Intent intent = new Intent(this, ContactDetailActivity.class);
		Bundle data = new Bundle();
		data.putSerializable("KEY_CONTACT", contact);
		intent.putExtra("KEY_CONTACT_BUNDLE", data);
		startActivity(intent);
	}

	/**
	 * The input is cleared before the empty check, so blank text clears the field and sends
	 * nothing.
	 */
	public void sendMessage() {
		String strMsg = null;
		if (etInputMsg != null) {
			strMsg = etInputMsg.getText().toString();
		}
		etInputMsg.setText("");

		if (strMsg != null && strMsg.length() != 0) {
			// The id returned by the SIP engine is stored as both the message id and its uuid
			// field.
			String msgId = PhoneService.getSipEngine().SendTextMessage(
					targetNum, strMsg);
			String date = UIUtils.formatCurrentDate();
			Debug.i(TAG, " targetNum=" + targetNum + "   msg= " + msgId);
			Msg msg = new Msg(contact.dalverixPhone, contact.name, strMsg, date,
					Constants.MSG_TYPE.MSG_TEXT.ordinal(),
					1, msgId, "0", 0.0,
					msgId, "0", "",
					"");
			MsgChatManager.getInstance().insertMsg(this.getContentResolver(),
					msg, searchSectoin);

		}
	}

	/**
	 * NO_WRAP gives Base64 on a single line, which is sent as a plain string form field; any
	 * failure here is only printed.
	 */
	public void sendPicMessage(String number, byte[] bytes, String uuid) {
		try {
			String self_num = SettingSharedPreference.getSharedPreferenceUtils()
					.getData(this, "USER_PHONE", "");
			String image = new String(Base64.encode(bytes, Base64.NO_WRAP));

			new UploadResourceTask("http://api.upload.example:8080/ImageManager/Dalverix", self_num,
					number, image, uuid).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds popView as a full-width, 50 dp tall bar at the bottom; FLAG_NOT_FOCUSABLE leaves key
	 * events, such as back, with the activity. popView must already be inflated.
	 */
	private void generateDeleteView() {
		if (wm == null) {
			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		}
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				UIUtils.dip2px(this, 50), WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
		wlp.gravity = Gravity.BOTTOM;
		wm.addView(popView, wlp);
		initDeleteBtn();
	}

	/**
	 * The delete listener is attached again each time the overlay is added.
	 */
	private void initDeleteBtn() {
		if (popView != null)
			ivDelete = (ImageButton) popView.findViewById(R.id.iv_delete);

		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tipDialog = DialogUtil
						.showConfirmAndCancelDialog(
								ChatRoomActivity.this,
								null,
								getResources().getString(R.string.tipdelete),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// On confirm the loading dialog, created once and reused,
										// is shown before the delete thread starts; the overlay
										// closes at once, and handler hides the loading dialog
										// when the thread finishes.
										if (tipDialog != null) {
											tipDialog.dismiss();
										}
										if (waitDialog == null) {
											waitDialog = DialogUtil
													.showLoadingDialog(ChatRoomActivity.this);
										}
										waitDialog.show();
										doDeleteItem();
										closeDeleteView();
									}
								});

			}
		});
	}

	/**
	 * deleteChoiceItems runs off the main thread; DELETE_ITEMS is sent on both success and
	 * failure, so the loading dialog always closes.
	 */
	public void doDeleteItem() {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = DELETE_ITEMS;
				try {
					if (msgAdapter != null) {
						msgAdapter.deleteChoiceItems();
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(msg);
				}
			}

		}.start();
	}

	public void showDeleteView() {

		if (msgAdapter != null) {
			msgAdapter.showDeleteStatus(true);
		}
		if (popView == null) {
			popView = LayoutInflater.from(this).inflate(
					R.layout.pop_bottom_delete, null);
		}

		// Adding a view that is already attached to WindowManager would throw, so the overlay is
		// added only when it is not showing.
		if (!popView.isShown()) {
			generateDeleteView();
		}

	}

	/**
	 * True only while the overlay is attached and visible.
	 */
	public boolean isShown() {
		return popView != null && popView.isShown();
	}

	/**
	 * The adapter always leaves delete mode, even if the overlay was not showing.
	 */
	public void closeDeleteView() {
		if (msgAdapter != null) {
			msgAdapter.showDeleteStatus(false);
		}
		if (isShown()) {
			if (wm == null) {
				wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			}
			if (popView != null) {
				wm.removeView(popView);
			}
		}
	}

	/**
	 * Posts the Base64 image with the sender's phone, writing upload progress into the message row
	 * found by local_uuid. On success it sends a SIP text naming the server's uuid and marks the
	 * row "1"; otherwise it marks the row "2".
	 */
	private class UploadResourceTask extends AsyncTask<Void, Void, String> {

		private String image;
		private String local_uuid;
		private String url;
		private String self_num;
		private String peer_num;
		/**
		 * Set before the post starts so transferred can compute a fraction, e.g. 5000 of 20000
		 * bytes gives 0.25.
		 */
		private long totalSize;

		public UploadResourceTask(String url, String self_num,
				String peer_num, String image, String uuid) {
			this.url = url;
			this.self_num = self_num;
			this.peer_num = peer_num;
			this.image = image;
			this.local_uuid = uuid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Fill the POST parameter
			String server_uuid = "";
			try {
				ProcessEntity entity = new ProcessEntity(
						new ProgressListner() {
							@Override
							public void transferred(long count) {
								double rDlPer = (double) count
										/ (double) totalSize;
								Debug.i(TAG, "rpc 上传图片 count=" + count + " progress="
										+ rDlPer);
								MsgChatManager.getInstance()
										.updateMessageSendImagePro(
												getContentResolver(), peer_num,
												local_uuid, rDlPer);
							}
						});
				entity.addPart("phone", new StringBody(self_num));
				entity.addPart("image", new StringBody(image));

				// Total content byte size;
				totalSize = entity.getContentLength();
				Debug.i(TAG, "rpc 图片：" + image.getBytes().length + "，请求totalSize："
						+ totalSize);

				// Any exception is only logged; the result of showImageStatus alone then chooses
				// the branch below.
				server_uuid = HttpUtils.doPost(url, entity);
				Debug.i(TAG, "rpc " + server_uuid);
			} catch (Exception e) {
				e.printStackTrace();
				Debug.i(TAG, "rpc Exception " + e.getMessage());

			}

			String return_str = UIUtils.showImageStatus(server_uuid);
			Debug.i(TAG, "rpc " + return_str + " pre_uuid=" + local_uuid);
			String msg;
			if ("SUCCESS".equals(return_str)) {

				// For example, server uuid "abc" and date "d" give the message "<img>abc:d</img>".
				msg = "<img>" + server_uuid + ":" + UIUtils.formatCurrentDate()
						+ "</img>";
				Debug.i(TAG, "rpc begain sent sip msg...");
				msg = PhoneService.getSipEngine().SendTextMessage(peer_num, msg);
				Debug.i(TAG, "rpc sent sip msg over...");

				// Every '/' in the returned message id becomes '-' before it is stored.
				msg = msg.replaceAll("/", "-");

				// update local database
				MsgChatManager.getInstance().updatePicMessageReceive(
						getContentResolver(), peer_num, local_uuid,
						server_uuid, "1", msg);
			} else {
				// On failure the row keeps the local uuid in the server uuid column and gets an
				// empty message id.
				MsgChatManager.getInstance().updatePicMessageReceive(
						getContentResolver(), peer_num, local_uuid,
						local_uuid, "2",
						"");
			}
			return server_uuid;
		}

		@Override
		protected void onPostExecute(String result) {
			Debug.i(TAG, "rpc onPostExecute...");
			super.onPostExecute(result);

		}

	}

	/**
	 * Created during field initialisation on the main thread, so DELETE_ITEMS is handled where
	 * views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_ITEMS:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				if (msgAdapter != null) {
					// The count check keeps the selection from going negative when the list is
					// empty.
					if (msgAdapter.getCount() > 0) {
						lvChat.setSelection(msgAdapter.getCount() - 1);
					}
					msgAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}

	};

	class MsgObserver extends ContentObserver {

		public MsgObserver() {
			// Its Handler is bound to the thread that builds the observer (onCreate), so onChange
			// runs there.
			super(new Handler());
		}

		@SuppressLint("NewApi")
		@Override
		public void onChange(boolean selfChange) {
			// The one-argument callback is routed to the two-argument one so both paths do the
			// same reload.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Debug.i(TAG, "onChange(boolean selfChange, Uri uri) ");
			// The query runs outside the lock; only the swap of list contents holds it.
			List<Msg> newMsg = MsgChatManager.getInstance()
					.queryAllMessageByNumber(getContentResolver(),
							contact.dalverixPhone);
			synchronized (MessageAdapter.class) {
				if (msgs != null) {
					msgs.clear();
					// The list is refilled in place so the adapter's reference stays valid.
					msgs.addAll(newMsg);
				}
				// Creates the adapter here if init could not.
				if (msgAdapter == null) {
					msgAdapter = new MessageAdapter(ChatRoomActivity.this,
							msgs, lvChat);

					lvChat.setAdapter(msgAdapter);
					if (msgAdapter.getCount() > 0) {
						lvChat.setSelection(msgAdapter.getCount() - 1);
					}
				}

			}
			// Notifying after the lock is released lets the list redraw from the new contents.
			msgAdapter.notifyDataSetChanged();
		}
	}
}
