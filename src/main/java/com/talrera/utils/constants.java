package com.talrera.utils;

import android.os.Environment;

import java.io.File;

public class constants {

	/**
	 * Key of the envelope the .asmx services wrap their JSON reply in, as a string.
	 */
	public static final String KEY_D = "d";

	/**
	 * When true, requests carry an Authorization header (Utils.getMD5EncryptedString()).
	 */
	public static boolean Authorization = false;

	/**
	 * Kinds of chat message. The ordinal is the chatType sent to the server and stored locally.
	 */
	public enum CHAT_MSG_TYPE {
		TEXT, IMAGE
	}

	// Keys of the push message data
	public static final String MESSAGE = "message";
	public static final String NOTIFICATION_TYPE = "notificationType";

	// Broadcast actions
	public static final String ACTION_CHAT_USER = "com.talrera.ACTION_CHAT_USER";
	public static final String ACTION_CHAT_HOME = "com.talrera.ACTION_CHAT_HOME";
	public static final String ACTION_NEW_ORDER = "com.talrera.ACTION_NEW_ORDER";

	/**
	 * Folder the cropped chat images are saved in before they are sent.
	 */
	public static final String CHAT_SENT_IMAGE_DIRECTORY = new File(
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SrAdmin/Sent").getPath();

	private static final String API_URL = "http://api.example/RestaurantAPI.asmx/";

	// Loyalty services
	public static final String getCustomerDetailByQRCode = API_URL + "getCustomerDetailByQRCode";
	public static final String earnStamp = API_URL + "earnStamp";
	public static final String stampRedeem = API_URL + "stampRedeem";
	public static final String earnAddRewardPoint = API_URL + "earnAddRewardPoint";
	public static final String redeemRewardPoint = API_URL + "redeemRewardPoint";
}
