/*
 * Runs the in-call video screen and ties its buttons to the SIP engine reached through
 * PhoneService. When the view is built, init wires the hang-up, camera-swap and mute buttons,
 * creates a local preview renderer, and calls startVideoChannel, which creates the remote
 * renderer, starts the engine's video channel on both and attaches them to their layout
 * containers. A Timer reads the engine's fraction-lost statistic every 3 seconds and hands each
 * reading to the main thread through mHandler, where changeNetworkStatus maps it to one of three
 * quality levels shown in a bar. onDestroy stops the channel, detaches the renderers and cancels
 * the timer.
 */
package net.dalverix.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.dalverix.R;
import net.dalverix.service.PhoneService;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.appWidget.CustomButton;
import net.dalverix.util.TimeProcess;
import net.dalverix.util.UIUtils;
import net.dalverix.voip.videoengine.ViERenderer;

public class VideoTalkFragment extends Fragment {
	
	private CustomButton mHangup;
	private CustomButton mSwapCam;
	private CustomButton mMute;

	
	private SurfaceView remoteSurfaceView = null;
	private SurfaceView svLocal = null;
	
	private LinearLayout mLlRemoteSurface = null;
	private LinearLayout mLlLocalSurface = null;
	
	
	/**
	 * True selects camera index 1 and false index 0 in every engine call; init replaces it with
	 * UIUtils.checkCameraAndChoiceBetter and the swap button flips it.
	 */
	private boolean usingFrontCamera = true;
	

	// Network Quality Observer
	private Timer networkQualityTimer = null;
	int currentOrientation = -1;
	int currentCameraOrientation = 0;
	
	/**
	 * Last fraction-lost reading; changeNetworkStatus compares each new reading with it to decide
	 * whether a good reading still shows the bar.
	 */
	private int CurrentNetworkState = 0;

	private LinearLayout networkQualityBar = null;
	/**
	 * Created in init on the thread that builds the view, so runnables posted from the timer
	 * thread run on that thread and may touch views.
	 */
	public Handler mHandler = null;
	private ImageButton ivNetQuality = null;
	private TextView tvNetQuality = null;
	private int width;
	private boolean mute = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_video_screen, null);
		init(view);
		
		return view;
	}
	
	/**
	 * The engine channel is stopped before its renderers are detached. Only the remote renderer is
	 * set to null, so the next startVideoChannel builds a new remote view while svLocal is reused.
	 */
	public void stopVideoChannel(){
        PhoneService.getSipEngine().StopVideoChannel();
		
		
		if(mLlLocalSurface != null){
			mLlLocalSurface.removeView(svLocal);
			Log.d("*SipEngine*", "removeView svLocal");
		}
		
		
		
		if(mLlRemoteSurface != null){
			mLlRemoteSurface.removeView(remoteSurfaceView);
			Log.d("*SipEngine*", "removeView remoteSurfaceView");
			remoteSurfaceView = null;
		}
	}
	
	public void startVideoChannel(){
		// The remote renderer is null on first start and after stopVideoChannel; otherwise the
		// existing one is reused.
		if(remoteSurfaceView == null){
			remoteSurfaceView = ViERenderer.CreateRenderer(this.getActivity(), true);
			Log.d("*SipEngine*","Create remoteSurface");
		}
		
		// svLocal must already exist here, which is why init creates it before calling this
		// method.
		PhoneService.getSipEngine().SetVideoWindowId(remoteSurfaceView, svLocal);
		PhoneService.getSipEngine().StartVideoChannel(usingFrontCamera == false ? 0 : 1, remoteSurfaceView, svLocal);
		// The engine gets the current display rotation so the outgoing picture matches how the
		// device is held.
		PhoneService.getSipEngine().SetCameraOutputRotation(GetSurfaceDegrees()); 
			
		// Views are attached only after the engine has been handed them and the channel has
		// started.
		surfaceViewAdapter();
		
		
	}
	
	/**
	 * 根据设备的不同做不同的处理
	 * */
	private void surfaceViewAdapter(){
		// Both renderers are added in either branch; the branches differ only in order. On HTC and
		// NEC devices the local preview is added before the remote view, elsewhere the remote view
		// comes first.
		Log.d("*SipEngine*", "MANUFACTURER "+Build.MANUFACTURER);
		if(Build.MANUFACTURER.equals("HTC") || Build.MANUFACTURER.equals("NEC")){
			if(mLlLocalSurface != null){
				mLlLocalSurface.addView(svLocal);
				Log.d("*SipEngine*", " addView svLocal");
			}
			if(mLlRemoteSurface != null){
				mLlRemoteSurface.addView(remoteSurfaceView);
				Log.d("*SipEngine*", " addView svRemote");
			}
			
		}
		else{
			if(mLlRemoteSurface != null){
				mLlRemoteSurface.addView(remoteSurfaceView);
				Log.d("*SipEngine*", " addView svRemote");
			}
			
			if(mLlLocalSurface != null){
				mLlLocalSurface.addView(svLocal);
				Log.d("*SipEngine*", " addView svLocal");
			}
		}
		
	}
	
	
	private void init(View view){
		
		// Network Quality Observer
		mHandler = new Handler();
		// Example: a width of 1080 pixels gives perWidth 270, so swap and mute get 270 each and
		// hang-up 540; any remainder of the division by 4 is dropped.
		width = getResources().getDisplayMetrics().widthPixels;
		int perWidth = width / 4;
		
		
		mLlRemoteSurface = (LinearLayout)view.findViewById(R.id.llRemoteView);
		mLlLocalSurface = (LinearLayout)view.findViewById(R.id.llLocalView);
		
		
		// Chosen before startVideoChannel runs, so the channel opens on this camera.
		usingFrontCamera = UIUtils.checkCameraAndChoiceBetter();
		
		
		mSwapCam = (CustomButton)view.findViewById(R.id.swap_cam);
		mSwapCam.setImageWAH();
		mSwapCam.setClickListener(new CustomButton.ClickListener() {
			
			@Override
			public void onclick() {
				// The flag is flipped first, so SwapCamera receives the new camera, and the
				// rotation is re-sent for it.
				usingFrontCamera = !usingFrontCamera;
				PhoneService.getSipEngine().SwapCamera(usingFrontCamera == false ? 0 : 1, svLocal);
				PhoneService.getSipEngine().SetCameraOutputRotation(GetSurfaceDegrees());
			}
		});
		
		
		mHangup = (CustomButton)view.findViewById(R.id.hangup);
		mHangup.setImageWAH();
		mHangup.setClickListener(new CustomButton.ClickListener() {
			
			@Override
			public void onclick() {
				// Hang-up resets the activity's recall counter, ends the call, stops the shared
				// call timer and closes the activity.
				DalveRixActivity.reCallCount = 0;
				PhoneService.getSipEngine().Hangup();
				TimeProcess.getInstance().stopTimer();
				getActivity().finish();
			}
		});
		mMute = (CustomButton)view.findViewById(R.id.mute);
		mMute.setImageWAH();
		mMute.setClickListener(new CustomButton.ClickListener() {
			@Override
			public void onclick() {
				// The button look and the engine's mic state both follow the same toggled flag.
				mute = !mute;
				if(mute){
					mMute.setPressState();
				}else{
					mMute.setNormalState();
				}
				PhoneService.getSipEngine().MuteMic(mute);
			}
		});
		
		// The local renderer is created once per fragment instance and kept across channel
		// restarts.
		if(svLocal == null){
			svLocal = ViERenderer.CreateLocalRenderer(getActivity());
			Log.d("*SipEngine*" , "Create svLocal");
		}
		
		startVideoChannel();
		// The params are edited in place; the view has not been laid out yet, so the new widths
		// apply on the first layout.
		LinearLayout.LayoutParams mSParams = (LinearLayout.LayoutParams) mSwapCam.getLayoutParams();
		mSParams.width = perWidth;
		LinearLayout.LayoutParams mHParams = (LinearLayout.LayoutParams) mHangup.getLayoutParams();
		mHParams.width = perWidth * 2;
		LinearLayout.LayoutParams mMParams = (LinearLayout.LayoutParams) mMute.getLayoutParams();
		mMParams.width = perWidth;
		
		
		
		ivNetQuality = (ImageButton) view.findViewById(R.id.iv_netquality);
		tvNetQuality = (TextView) view.findViewById(R.id.tv_netquality);
		networkQualityBar = (LinearLayout) view.findViewById(R.id.networkQualityBar);
		networkQualityTimer = new Timer();
		// Seeds the previous reading so the first timer tick has something to compare against.
		CurrentNetworkState = PhoneService.getSipEngine().GetCallStatisticsfractionLost();
		
		TimerTask lTask = new TimerTask(){
			
			@Override
			public void run() {
				// Runs on the Timer's own thread; the reading is passed to the main thread because
				// views may only be changed there.
				int NewNetStatus = PhoneService.getSipEngine().GetCallStatisticsfractionLost();
				
				mHandler.post(new Runnable(){
					public void run(){
						changeNetworkStatus(NewNetStatus);
					}

				});
			}
		};
		
		// First run after no delay, then every 3000 ms until onDestroy cancels the timer.
		networkQualityTimer.scheduleAtFixedRate(lTask,0,3000);
		
	}
	
	/**
	 * Example: previous 15, new 5 shows "smooth" with the bar visible for one tick; the next
	 * reading of 5, with previous 5, hides the bar. 15 shows "normal", 25 shows "bad", both
	 * visible.
	 */
	public void changeNetworkStatus(int status)
	{

		if (status <= 10)
		{
			if (CurrentNetworkState <= 10)
			{
				setNetQuality(0);
				networkQualityBar.setVisibility(View.INVISIBLE);
			}
			else
			{
				setNetQuality(0);
				networkQualityBar.setVisibility(View.VISIBLE);
			}
		}
		else if (status <= 20 && status > 10)
		{
			setNetQuality(1);
			networkQualityBar.setVisibility(View.VISIBLE);
		}
		else 
		{
			setNetQuality(2);
			networkQualityBar.setVisibility(View.VISIBLE);
		}

		// Stored after the visibility decision so the next call compares against this reading.
		CurrentNetworkState = status;
	}
	
	
	public void setNetQuality(int quality){

		// The bar is hidden first; changeNetworkStatus sets the final visibility after this
		// returns.
		networkQualityBar.setVisibility(View.INVISIBLE);
		
		// Values other than 0, 1 and 2 leave the icon and text as they were.
		switch (quality)
		{
		case 0:
			ivNetQuality.setBackgroundResource(R.drawable.network_smooth);
			tvNetQuality.setText(R.string.call_network_quality_smooth);
			break;
		case 1:
			ivNetQuality.setBackgroundResource(R.drawable.network_normal);
			tvNetQuality.setText(R.string.call_network_quality_normal);
			break;
		case 2:
			ivNetQuality.setBackgroundResource(R.drawable.network_bad);
			tvNetQuality.setText(R.string.call_network_quality_bad);
			break;
		}

	}

	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Tearing down the channel first releases the renderers before the timer is stopped.
		stopVideoChannel();
		if (networkQualityTimer != null) {
			networkQualityTimer.cancel();
		}
	}
	
	/**
	 * Maps the display's rotation constant to degrees; an unmatched value leaves 0.
	 */
	public int GetSurfaceDegrees()
	{
	    Display display= getActivity().getWindowManager().getDefaultDisplay();
	    int displatyRotation = display.getRotation();
	    
	    int degrees =0;
	    switch (displatyRotation)
	    {
	    	case Surface.ROTATION_0:degrees= 0;   break;
	    	case Surface.ROTATION_90:degrees= 90;   break;
	    	case Surface.ROTATION_180:degrees= 180; break;
	    	case Surface.ROTATION_270:degrees= 270; break;
	    
	    }
	    
		
	    Log.d("*SipEngine*","Current Surface degrees  " +degrees);
	    
	    
	    return degrees;
	}
	
	
	public int GetCameraOrientation(int cameraOrientation)
	{

	    Display display= getActivity().getWindowManager().getDefaultDisplay();
	    int displatyRotation = display.getRotation();
	    
	    int degrees =0;
	    switch (displatyRotation)
	    {
	    	case Surface.ROTATION_0:degrees= 0;   break;
	    	case Surface.ROTATION_90:degrees= 90;   break;
	    	case Surface.ROTATION_180:degrees= 180; break;
	    	case Surface.ROTATION_270:degrees= 270; break;
	    
	    }	

	    
	    Log.d("*SipEngine*","Current Surface degrees  "+degrees +" Cameare degress " + cameraOrientation);
	    
		
		int result = 0;
		// Example: display at 90 degrees with camera 270 gives (270 + 90) % 360 = 0; with camera
		// 90 it gives (90 - 90 + 360) % 360 = 0. Adding 360 keeps the subtraction non-negative.
		if (cameraOrientation > 180)
		{
			result = (cameraOrientation + degrees)%360;
		}
		else
		{
			result = (cameraOrientation - degrees  + 360)%360;
		}
		return result;
	}
	
	
	public void SetCameraRotation(int degrees)
	{
		// The value goes to the engine unchanged, with no conversion from display rotation.
		PhoneService.getSipEngine().SetCameraOutputRotation(degrees);
	}
	

	public void setVideoRenderViewOrientation(int orientation)
	{
		LinearLayout layout = (LinearLayout)getActivity().findViewById(R.id.llLocalView);
		
	}

	
}
