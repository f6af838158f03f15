/*
 * Turns raw push JSON into a PushMessage and then acts on it by type. generateMessage pulls
 * aps.alert.body, aps.badge, aps.sound and the top-level type and num, each defaulting to an empty
 * string. diviedMessage then posts a notification whose tap intent carries a NOTIFACTION_TYPE
 * marker and returns a MediaPlayer for the matching sound. Callers run generateMessage first and
 * must check its result for null before passing it on.
 */
package net.dalverix.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import net.dalverix.R;
import net.dalverix.bean.Aps;
import net.dalverix.bean.PushMessage;
import net.dalverix.ui.activity.DalveRixActivity;
import net.dalverix.ui.activity.SplashAcitivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushParserUtils {

    /**
     * Returns null when parsing fails. Invalid JSON, a missing aps object, or an alert that is a
     * plain string rather than an object each make getJSONObject throw JSONException. For example,
     * {"aps":{"alert":{"body":"hi"},"badge":3},"type":"fr_join"} gives body hi, badge "3"
     * (getString converts the number), and an empty sound and num.
     */
    public static PushMessage generateMessage(String msg) {
        PushMessage pushMessage = null;
        try {
            JSONObject jsObj = new JSONObject(msg);
            JSONObject apsObj = jsObj.getJSONObject("aps");
            String body = "";
            String badge = "";
            String sound = "";
            Aps aps = null;
            if (apsObj != null) {
                if (apsObj.has("alert")) {
                    JSONObject alertObj = apsObj.getJSONObject("alert");
                    if (alertObj != null) {
                        if (alertObj.has("body")) {
                            body = alertObj.getString("body");
                        }
                    }
                }
                // badge and sound are optional, and an absent key keeps the empty-string default
                // rather than null.
                if (apsObj.has("badge")) {
                    badge = apsObj.getString("badge");
                }
                if (apsObj.has("sound")) {
                    sound = apsObj.getString("sound");
                }
                aps = new Aps(body, badge, sound);
            }
            // type selects the branch in diviedMessage, and num is forwarded as NOTIFACTION_NUMBER
            // by the two incoming-call branches.
            String type = "";
            String num = "";
            if(jsObj.has("type")) {
                type = jsObj.getString("type");
            }
            if(jsObj.has("num")) {
                num = jsObj.getString("num");
            }
            Debug.i("PushParserUtils", " body=" + body + " badge=" + badge + " badge=" + badge
                    + " sound=" + sound + " type=" + type + " num=" + num);
            pushMessage = new PushMessage(aps, type, num);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pushMessage;
    }

    /**
     * Posts a notification for each known push type and returns a MediaPlayer for its sound. The
     * caller must start and release the player. pushMsg must be non-null. Only the listed types
     * post a notification or choose a sound; for any other type the result is null.
     */
    public static MediaPlayer diviedMessage(Context context, PushMessage pushMsg) {
        // A soundId of 0 means no sound was chosen; Android resource ids are never 0, so it cannot
        // clash with a real raw resource.
        int soundId = 0;
        boolean isLoop = false;
        String type = pushMsg.type;
        // The first four types open SplashAcitivity and the last four open DalveRixActivity.
        // NEW_TASK and CLEAR_TOP make the tapped intent start in its own task and drop any
        // activities stacked above an existing instance of the target.
        if ("inc_call".equals(type)) {
            Intent intent = new Intent();
            intent.setClass(context, SplashAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_TOCALL");
            // Only this branch and inc_vcall forward num.
            intent.putExtra("NOTIFACTION_NUMBER", pushMsg.num);
            UIUtils.showPushNotification(context, intent, pushMsg, context.getResources()
                    .getString(R.string.off_call));
            // Incoming calls use the long ringtone and loop it until the caller stops the player;
            // every other listed type plays the message sound once.
            soundId = R.raw.ringtone_long;
            isLoop = true;
        } else if ("missed_inc_call".equals(type)) {
            Intent intent = new Intent(context, SplashAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // missed_inc_vcall sends the same NOTIFACTION_LOSE_VIDEO marker, so this extra alone
            // does not separate missed voice calls from missed video calls.
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_LOSE_VIDEO");
            UIUtils.showPushNotification(context, intent, pushMsg, context.getResources()
                    .getString(R.string.miss_call));
            soundId = R.raw.message;
        } else if ("fr_join".equals(type)) {
            Intent intent = new Intent(context, SplashAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_FRIEND_ADD");
            UIUtils.showPushNotification(context, intent, pushMsg, context.getResources()
                    .getString(R.string.fre_join));
            soundId = R.raw.message;
        } else if ("offline_msg".equals(type)) {
            Intent intent = new Intent(context, SplashAcitivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_OFFLINE_MSG");
            UIUtils.showPushNotification(context, intent, pushMsg, context.getResources()
                    .getString(R.string.off_msg));
            soundId = R.raw.message;
        } else if ("ver_update".equals(type)) {
            Intent intent = new Intent(context, DalveRixActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_VERSION_UPDATE");
            UIUtils.showPushNotification(context, intent, pushMsg, context.getResources()
                    .getString(R.string.ver_update));
            soundId = R.raw.message;
        } else if ("inc_vcall".equals(type)) {
            Intent intent = new Intent(context, DalveRixActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_TOVIDEO");
            intent.putExtra("NOTIFACTION_NUMBER", pushMsg.num);
            UIUtils.showPushNotification(context, intent, pushMsg, context.getResources()
                    .getString(R.string.off_vedio));
            soundId = R.raw.ringtone_long;
            isLoop = true;
        } else if ("missed_inc_vcall".equals(type)) {
            Intent intent = new Intent(context, DalveRixActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_LOSE_VIDEO");
            UIUtils.showPushNotification(context, intent, pushMsg, context.getResources()
                    .getString(R.string.miss_vedio));
            soundId = R.raw.message;
        } else if ("other_msg".equals(type)) {
            Intent intent = new Intent(context, DalveRixActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NOTIFACTION_TYPE", "NOTIFACTION_OTHRE_MSG");
            UIUtils.showPushNotification(context, intent, pushMsg, context.getResources()
                    .getString(R.string.other_msg));
            soundId = R.raw.message;
        }
        // Looping is set only after create, so it applies to the returned player. Other types
        // have no sound and get no player.
        MediaPlayer mediaPlayer = soundId == 0 ? null : MediaPlayer.create(context, soundId);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(isLoop);
        }
        return mediaPlayer;
    }
}
