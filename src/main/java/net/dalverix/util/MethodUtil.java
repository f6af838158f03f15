/*
 * Static helpers that start the chat, call, video and contact screens, each packing its arguments
 * into Intent extras under fixed keys that the receiving activity must read back by the same
 * names. None of them adds FLAG_ACTIVITY_NEW_TASK, so callers should pass an Activity context,
 * because Android rejects such a start from a service or application context.
 */
package net.dalverix.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.dalverix.bean.Contact;
import net.dalverix.ui.activity.CallActivity;
import net.dalverix.ui.activity.ChatRoomActivity;
import net.dalverix.ui.activity.ContactDetailActivity;
import net.dalverix.ui.activity.VideoScreenActivity;

public class MethodUtil {

    /**
     * The Contact goes in as a serializable extra, and from is stored under CALLEDSTART.
     */
    public static void goToChatRoom(Context context, Contact contact, int from) {

        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra("SELECT_ITEM", contact);
        intent.putExtra("CALLEDSTART", from);
        context.startActivity(intent);
    }

    public static void goToVedioCall(Context context, String dalveRixNumber, int state) {
        Intent vedioIntent = new Intent();
        vedioIntent.setClass(context, VideoScreenActivity.class);
        vedioIntent.putExtra("PHONESTATE", state);
        vedioIntent.putExtra("PHONNUMBER", dalveRixNumber);
        context.startActivity(vedioIntent);
    }

    /**
     * Same launch as the three-argument overload, plus type under NOTIFACTION_TYPE; with the
     * shorter overload that extra is simply absent.
     */
    public static void goToVedioCall(Context context, String dalveRixNumber, int state,
            String type) {
        Intent vedioIntent = new Intent();
        vedioIntent.setClass(context, VideoScreenActivity.class);
        vedioIntent.putExtra("PHONESTATE", state);
        vedioIntent.putExtra("PHONNUMBER", dalveRixNumber);
        vedioIntent.putExtra("NOTIFACTION_TYPE", type);
        context.startActivity(vedioIntent);
    }

    public static void goToCall(Context context, String dalveRixNumber, int callDir) {
        Intent intent = new Intent(context, CallActivity.class);
        // REORDER_TO_FRONT moves an existing CallActivity in the task to the front instead of
        // stacking a second one, so a repeated call request reuses the open screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("PHONESTATE", callDir);
        intent.putExtra("PHONNUMBER", dalveRixNumber);
        context.startActivity(intent);
    }

    public static void goToCall(Context context, String dalveRixNumber, int callDir, String type) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("PHONESTATE", callDir);
        intent.putExtra("PHONNUMBER", dalveRixNumber);
        intent.putExtra("NOTIFACTION_TYPE", type);
        context.startActivity(intent);
    }

    /**
     * Fullest call launch: like the four-argument overload, plus from under ACTION_CALL_FROM.
     */
    public static void goToCall(Context context, String dalveRixNumber, int callDir,
            String type, int from) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("PHONESTATE", callDir);
        intent.putExtra("PHONNUMBER", dalveRixNumber);
        intent.putExtra("ACTION_CALL_FROM", from);
        intent.putExtra("NOTIFACTION_TYPE", type);
        context.startActivity(intent);
    }

    public static void goToContactDetail(Context context, Contact contact) {
        Intent intent = new Intent(context, ContactDetailActivity.class);
        // The contact travels inside a nested Bundle, so the detail screen must read
        // KEY_CONTACT_BUNDLE first and then KEY_CONTACT from it.
        Bundle data = new Bundle();
        data.putSerializable("KEY_CONTACT", contact);
        intent.putExtra("KEY_CONTACT_BUNDLE", data);
        context.startActivity(intent);
    }

}
