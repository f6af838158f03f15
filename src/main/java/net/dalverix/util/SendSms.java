/*
 * Sends SMS in two ways: one method sends a fixed short text straight through SmsManager, and the
 * others open the device's messaging app, prefilled with the invitation text or a given URI,
 * leaving the sending to the user.
 */
package net.dalverix.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import net.dalverix.R;

public class SendSms {

    /**向固定号码发送一串空格的短信*/
    public static void sendCheckSms(Context context) {
        String smsContent = "   ";
        String mobile = "5550100";
        SmsManager sms = SmsManager.getDefault();
        Intent it = new Intent();
        // The sent-status PendingIntent wraps an empty broadcast that targets no receiver, and no
        // delivery-report intent is passed. Sending needs the SEND_SMS permission.
        PendingIntent mPI = PendingIntent.getBroadcast(context, 0, it, 0);
        sms.sendTextMessage(mobile, null, smsContent, mPI, null);
    }

    public static void sendInvitation(Context context) {
        Intent data = new Intent(Intent.ACTION_VIEW);
        String body = context.getResources().getString(R.string.sms_invitation);
        data.putExtra("sms_body", body);
        data.setType("vnd.android-dir/mms-sms");
        context.startActivity(data);
    }

    /**
     * 根据号码发送邀请短信
     * @param number 联系人号码
     */
    public static void sendInvitation(Context context, String number) {
        String body = context.getResources().getString(R.string.sms_invitation);
        // The smsto: URI addresses the number and sms_body prefills the text; the user still
        // confirms in the SMS app.
        Uri uri = Uri.parse("smsto:" + number);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", body);
        context.startActivity(it);
    }

    public static void sendInvitation(Context context, Uri uri) {
        Intent data = new Intent(Intent.ACTION_VIEW);
        // This overload sets no body, so only the URI shapes the message.
        data.setDataAndType(uri, "vnd.android-dir/mms-sms");
        context.startActivity(data);
    }

}
