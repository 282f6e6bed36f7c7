package com.pririvex.wemeet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import android.content.Intent;

/** Test helper: an incoming SMS broadcast with one SMS-DELIVER PDU (UCS-2 text). */
final class Sms {
	static Intent received(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(0x0B); // sender: 11 digits
		pdu.write(0x81);
		byte[] sender = { 0x01, 0x69, 0x00, 0x00, 0x00, (byte) 0xF0 }; // 10960000000
		pdu.write(sender, 0, sender.length);
		pdu.write(0x00); // PID
		pdu.write(0x08); // UCS-2
		byte[] time = { 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x23 };
		pdu.write(time, 0, time.length);
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 this length counts octets, two per character; the single byte limits the text
		// to 70 characters.
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}
}
