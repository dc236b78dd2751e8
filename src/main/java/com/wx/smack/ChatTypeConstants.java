/*
 * Shared constants: address suffixes built from the service name, plus integer codes for chat and
 * message kinds and key strings.
 */
package com.wx.smack;

public class ChatTypeConstants {

	/**
	 * Each suffix joins SmackImpl.serviceName once, when this class is initialized, so later
	 * changes to that field do not reach these values.
	 */
	public static final String ONZT = "@onzt." + SmackImpl.serviceName;
	
	public static final String SCHOOL = "@school." + SmackImpl.serviceName;
	
	/**
	 * Unlike the other suffixes, this value has no "@" or "." prefix.
	 */
	public static final String SOLO = SmackImpl.serviceName;
	
	public static final String FLOCK = "@flock." + SmackImpl.serviceName;
	
	public static final String HOST = "." + SmackImpl.serviceName;
		
	public final static int CHATTYPE_SOLO = 1;

	public final static int CHATTYPE_GANK = 2;

	public final static int CHATTYPE_SCHOOL = 3;
	
	public final static int CHATTYPE_ONZT = 4;
	
	/**
	 * Stored as a String, not an int like the other chat types.
	 */
	public final static String CHATTYPE_SYSMSG = "5";

	public static final int MESSAGE_TEXT = 1;
	
	public static final int MESSAGE_VOICE = 2;

	public static final int MESSAGE_IMG = 3;
	
	public static final int MESSAGE_SYSMSG = 4;
	
	public static final int MESSAGE_JSON = 5;
	
	public static final int MESSAGE_HTML = 6;
	
	public static final String BodyType = "body_type";
	
	public static final String ChatType = "chat_type";
	
	public final static	String chat_image = "chat_image";
	
	public final static	String chat_voice = "chat_voice";
}
