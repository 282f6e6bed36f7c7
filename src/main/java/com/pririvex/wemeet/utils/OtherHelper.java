package com.pririvex.wemeet.utils;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

public class OtherHelper {
	/**
	 * 昵称允许的字符：字母、数字、下划线和中文
	 */
	public static boolean isInputType(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '_' || (c >= '\u4e00' && c <= '\u9fa5');
	}

	/**
	 * 两段文字分别以两种字号显示
	 */
	public static SpannableStringBuilder HandlerTextSizeMethod(String first, String second,
			int firstSize, int secondSize) {
		SpannableStringBuilder builder = new SpannableStringBuilder(first + second);
		builder.setSpan(new AbsoluteSizeSpan(firstSize), 0, first.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new AbsoluteSizeSpan(secondSize), first.length(), builder.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/**
	 * 由成对的名称和值组成的multipart请求体（UTF-8），空值不发送
	 */
	public static MultipartEntity multipart(String... parts) throws Exception {
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (int i = 0; i < parts.length; i += 2) {
			if (!TextUtils.isEmpty(parts[i + 1])) {
				reqEntity.addPart(parts[i], new StringBody(parts[i + 1], Charset.forName("UTF-8")));
			}
		}
		return reqEntity;
	}
}
