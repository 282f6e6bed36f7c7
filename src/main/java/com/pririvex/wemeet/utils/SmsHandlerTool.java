package com.pririvex.wemeet.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

/**
 * 监听收到的短信，从中取出6位验证码，以what=1230发给handler
 */
public class SmsHandlerTool {
	public static final int CODE_SMS = 1230;
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");
	private final Activity activity;
	private final Handler handler;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
			if (pdus == null) {
				return;
			}
			StringBuilder body = new StringBuilder();
			for (Object pdu : pdus) {
				body.append(SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"))
						.getMessageBody());
			}
			Matcher m = CODE.matcher(body);
			if (m.find()) {
				Message msg = handler.obtainMessage(CODE_SMS, m.group());
				handler.sendMessage(msg);
			}
		}
	};

	public SmsHandlerTool(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void registerReceiver() {
		activity.registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	public void unRegisterReceiver() {
		activity.unregisterReceiver(receiver);
	}
}
