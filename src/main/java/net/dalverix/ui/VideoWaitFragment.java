/*
 * Shows a video-call prompt and turns the user's choice into SIP engine calls. init reads call
 * state, number and push type from the fragment arguments, resolves a display name from the
 * contacts database, and shows or hides the answer, audio-answer and close rows by state.
 * Answering either asks the peer to auto-answer, when a push type is set, or accepts the video
 * call; audio answer hands off to MethodUtil.goToCall; close hangs up and finishes the activity.
 * startVideoCallScreen swaps a VideoTalkFragment into R.id.layout_fl and sets inVideoTalking,
 * which together with getVideoTalkFragment lets other code reach the live talk screen.
 */
package net.dalverix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalverix.R;
import net.dalverix.bean.Contact;
import net.dalverix.db.DalveRixDataBase;
import net.dalverix.preference.SettingSharedPreference;
import net.dalverix.service.PhoneService;
import net.dalverix.ui.activity.CallActivity;
import net.dalverix.ui.appWidget.CustomButton;
import net.dalverix.ui.appWidget.VideoSurfaceView;
import net.dalverix.util.Constants;
import net.dalverix.util.ContactsUtil;
import net.dalverix.util.MethodUtil;
import net.dalverix.util.TimeProcess;

public class VideoWaitFragment extends Fragment {
	
	private final String TAG = CallActivity.class.getSimpleName();
	
	private TextView tvName;
	private TextView tvContent;
	
	private LinearLayout layoutAnswer;
	private LinearLayout layoutAudioAnswer;
	private LinearLayout layoutClose;
	private View vDivide;
	
	private CustomButton btnAnswer;
	private CustomButton btnAudioAnswer;
	private CustomButton btnClose;
	
	
	private Contact contact;
	
	
	
	/**
	 * Set only by startVideoCallScreen and never cleared here.
	 */
	boolean inVideoTalking = false;
	VideoTalkFragment videoTalkFragment = null;
	
	
	
	public boolean inVideoTalking(){
		return inVideoTalking;
	}
	public VideoTalkFragment getVideoTalkFragment(){
		return videoTalkFragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_videowait, null);
		init(view);
		
		return view;
	}
	
	private String number;
	private String pushType;
	
	private void init(View view){
		tvName = (TextView)view.findViewById(R.id.tv_number);
		tvContent = (TextView)view.findViewById(R.id.tv_content);
		layoutAnswer = (LinearLayout)view.findViewById(R.id.layout_answer);
		layoutAudioAnswer = (LinearLayout)view.findViewById(R.id.layout_audio_answer);
		layoutClose = (LinearLayout)view.findViewById(R.id.layout_close);
		
		layoutAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This listener is built before the local number exists, so it reads the field,
				// which is filled a few lines below before any click can happen.
				if(!TextUtils.isEmpty(pushType)){
					PhoneService.getSipEngine().MakeCallAskAutoAnswer(number, true);
				}else {
					goToVideoTalk();
				}
			}
		});
		
		// Arguments must be set; with none, getInt throws a NullPointerException.
		Bundle bundle = getArguments();
		
		final int state = bundle.getInt("PHONESTATE");
		final String number = bundle.getString("PHONNUMBER");
		this.number = number;
		pushType = bundle.getString("NOTIFACTION_TYPE");
		layoutAudioAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view parameter and the final locals are captured by the listener, so it uses
				// the state read at creation.
				MethodUtil.goToCall(view.getContext(), number, state,pushType,41);
			}
		});
		vDivide = view.findViewById(R.id.v_divide);
		
		btnAnswer = (CustomButton)view.findViewById(R.id.btn_answer);
		btnAudioAnswer = (CustomButton)view.findViewById(R.id.btn_audio_answer);
		btnClose = (CustomButton)view.findViewById(R.id.btn_close);
		
		// Kept so onStop can release its camera.
		videoSurfaceView = (VideoSurfaceView)view.findViewById(R.id.mysurfaceview);
		
		// Same behaviour as tapping the answer row, so button and row act alike.
		btnAnswer.setClickListener(new CustomButton.ClickListener() {
			
			@Override
			public void onclick() {
				if(!TextUtils.isEmpty(pushType)){
					PhoneService.getSipEngine().MakeCallAskAutoAnswer(number, true);
				}else {
					goToVideoTalk();
				}
			}
		});
		
		btnAudioAnswer.setClickListener(new CustomButton.ClickListener() {
			
			@Override
			public void onclick() {
				MethodUtil.goToCall(view.getContext(), number, state,pushType,41);
			}
		});
		
		btnClose.setClickListener(new CustomButton.ClickListener() {
			
			@Override
			public void onclick() {
				// The shared timer is stopped before the call is ended and the activity closed.
				TimeProcess.getInstance().stopTimer();
				PhoneService.getSipEngine().Hangup();
				getActivity().finish();
			}
		});
		
		layoutClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeProcess.getInstance().stopTimer();
				PhoneService.getSipEngine().Hangup();
				getActivity().finish();
			}
		});
		
		// The area code falls back to Constants.COUNTRY_CODE when none is stored; it is used to
		// normalise the number's prefix before the contact lookup.
		String code = SettingSharedPreference.getSharedPreferenceUtils().getData(getActivity(), 
				"SHARE_AREA_CODE", Constants.COUNTRY_CODE);
		String strNum = ContactsUtil.convertPrefix(number, code);
		
		contact =  DalveRixDataBase.getDalveRixDataBase().queryFriendByNumber(getActivity().getContentResolver(), strNum);
		String name;
		// With no matching contact or an empty name, the raw number is shown instead.
		if(contact!=null && !TextUtils.isEmpty(contact.name)){
			name = contact.name;
		}else{
			name = number;
		}
		tvName.setText(name);
		
		// State 35 shows answer, audio answer and close; 34 the same without audio answer; 36
		// hides answer and the divider.
		if(state==35){
			tvContent.setText(name+getString(R.string.request_video));
			layoutAnswer.setVisibility(View.VISIBLE);
			vDivide.setVisibility(View.VISIBLE);
			layoutAudioAnswer.setVisibility(View.VISIBLE);
			layoutClose.setVisibility(View.VISIBLE);
		}else if(state==34){
			tvContent.setText(name+getString(R.string.request_video));
			layoutAnswer.setVisibility(View.VISIBLE);
			vDivide.setVisibility(View.VISIBLE);
			layoutAudioAnswer.setVisibility(View.GONE);
			layoutClose.setVisibility(View.VISIBLE);
		}else if(state==36){
			// State 36 shows an invitation text built around the name rather than a request.
			tvContent.setText(getString(R.string.invite)+name+getString(R.string.video_talk));
			layoutAnswer.setVisibility(View.GONE);
			vDivide.setVisibility(View.GONE);
			layoutClose.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	VideoSurfaceView videoSurfaceView;
	
	@Override
	public void onStop() {
		super.onStop();
		if(videoSurfaceView!=null)
		if(null!=videoSurfaceView.camera){
			videoSurfaceView.camera.release();
		}
	}
	
	public void goToVideoTalk(){
		// While a call is already up, the video request is accepted as an update to it; otherwise
		// the incoming call is answered with video.
		if (PhoneService.getSipEngine().InCalling())
		{
			PhoneService.getSipEngine().AcceptCallUpdate(true);
		}
		else
		{
			PhoneService.getSipEngine().AnswerCall(true);//接听视频
		}
	}
	
	
	public void startVideoCallScreen()
	{
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		videoTalkFragment = new VideoTalkFragment();
		// The talk screen takes the place of this fragment's content in the shared container.
		transaction.replace(R.id.layout_fl, videoTalkFragment);
		transaction.commit();
		
		// Set right after commit, although the transaction itself is run later by the
		// FragmentManager.
		inVideoTalking = true;

	}
	
	
}
