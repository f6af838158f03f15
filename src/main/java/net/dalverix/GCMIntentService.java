/*
 * Receives Google Cloud Messaging pushes and plays a MediaPlayer built from each one. RegisterGCM
 * checks the device and manifest, then registers with SENDER_ID only when no registration id is
 * stored yet. onMessage reads the "payload" extra and parses it with PushParserUtils. It then
 * stops and releases the previous player and starts a new one made from the parsed message. The
 * player is kept in a static field shared by every instance.
 */
package net.dalverix;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import net.dalverix.bean.PushMessage;
import net.dalverix.ui.activity.SplashAcitivity;
import net.dalverix.util.Debug;
import net.dalverix.util.PushParserUtils;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
	/**
	 * Holds the id read before registering, so on a first run, when getRegistrationId returns an
	 * empty string, it stays empty after register is called.
	 */
	public static String REG_ID = "";
	/**
	 * GCM sender id.
	 */
	final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	// static: each push may come to a new instance, which must still stop the sound of the last one
	private static MediaPlayer mediaPlayer;

    /**
     * Constructor.
     */
    public GCMIntentService() {
        super(SENDER_ID);
    }

    public static void RegisterGCM(Context ctx) {
		GCMRegistrar.checkDevice(ctx);
		GCMRegistrar.checkManifest(ctx);
		String regId = GCMRegistrar.getRegistrationId(ctx);
		Log.v(TAG, "regId=" + regId);
        if (regId.equals("")) {
            GCMRegistrar.register(ctx, SENDER_ID);
        } else {
        	Log.v(TAG, "Already registered");
        }

		REG_ID = regId;
    }
    
    @Override
    protected void onError(Context context, String errorId) {
    }

    /**
     * Method called on receiving a new message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        String message = intent.getExtras().getString("payload");
        PushMessage pushMsg = PushParserUtils.generateMessage(message);
        
        Log.i("GCM", "message="+message);
        
        try{
        	// The old player is stopped before a new one is created; any exception here or while
        	// starting the new one is only printed and never leaves onMessage.
        	closeMediaPlayer();
        	mediaPlayer = PushParserUtils.diviedMessage(getApplicationContext(), pushMsg);
            mediaPlayer.start();
        }catch (Exception e) {
        	e.printStackTrace();
		}
        
		Debug.e("GCMIntentService", "Got message: " + message);
    }
    
   public void closeMediaPlayer(){
       	// Nulling the field makes a second call do nothing.
       	if (mediaPlayer != null) {
               mediaPlayer.stop();
               mediaPlayer.release();
               mediaPlayer = null;
           }
       }

    /**
     * Method called on device registration
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + SplashAcitivity.REG_ID);
    }

    /**
     * Method called on device unregistred
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

}
