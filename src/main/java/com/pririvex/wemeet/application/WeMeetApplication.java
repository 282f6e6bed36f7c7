/*
 * Holds process-wide state in static fields that activities read and write directly. For example,
 * MainActivity hands mImageFetcher to its pager adapter, and CropPictureActivity passes its
 * cropped image to DynamicReleaseActivity through bitmap.
 */
package com.pririvex.wemeet.application;

import java.util.LinkedList;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.pririvex.wemeet.bitmap.ImageFetcher;
import com.pririvex.wemeet.model.Albums;
import com.pririvex.wemeet.model.Person;

/**
 * 应用全局状态：各界面之间共享的图片加载器、当前浏览的人、相册列表和若干标记
 */
public class WeMeetApplication extends Application {
	public static ImageFetcher mImageFetcher;
	public static Context mContext;
	public static Person person;
	public static LinkedList<Albums> picShowList;
	public static boolean isNeedReloadData = false;
	public static boolean isNeedNotifiyChanged = false;
	/**
	 * Holds one image at a time; each new crop replaces the previous one.
	 */
	public static Bitmap bitmap;
	public static String reported = "0";
	public static String robedInviteCode = "";
	public static String senderId;
	// 聊天界面是否在前台，在前台时不弹出新消息通知
	public boolean isInMessagePage = false;
}
