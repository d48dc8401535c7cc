/*
 * Holds one notification display rule (an on/off flag, an int text colour, an icon code from the
 * ICON_ constants and a set of package names) and converts it to a command payload and back.
 * Callers fill the fields through the setters and the package-name methods. appendPayload then
 * writes them in a fixed order, and parsePayload overwrites them from a stream in that same order.
 * The static factories each return a ready rule that pairs one DEFAULT_ package name with the icon
 * of the same name. The music, Melon and KakaoTalk rules also replace the default text colour.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DisplayNotificationSettingCommandPacket extends CommandPacket {

	/**
	 * Package-name strings used by the factory methods below, each factory adding exactly one of
	 * them to a fresh packet. They are ordinary strings, so addPackageName accepts any other name
	 * just as well.
	 */
	public static final String DEFAULT_CALL_PACKAGE_NAME     = "com.cydevia.call";
	public static final String DEFAULT_SMS_PACKAGE_NAME      = "com.cydevia.sms";
	public static final String DEFAULT_MUSIC_PACKAGE_NAME    = "com.cydevia.music";
	public static final String DEFAULT_KAKAO_TALK_PACKAGE_NAME    = "com.cydevia.kakaotalk";
	public static final String DEFAULT_FACEBOOK_PACKAGE_NAME    = "com.cydevia.facebook";
	public static final String DEFAULT_EMAIL_PACKAGE_NAME    = "com.cydevia.email";
	public static final String DEFAULT_TELEGRAM_PACKAGE_NAME = "com.cydevia.telegram";
	public static final String DEFAULT_OBD2_PACKAGE_NAME = "com.cydevia.obd2";
	public static final String DEFAULT_WHATSAPP_PACKAGE_NAME = "com.cydevia.whatsapp";
	public static final String DEFAULT_WECHAT_PACKAGE_NAME = "com.cydevia.wechat";
	public static final String DEFAULT_LINE_PACKAGE_NAME = "com.cydevia.line";
	public static final String DEFAULT_SKYPE_PACKAGE_NAME = "com.cydevia.skype";
	public static final String DEFAULT_VIBER_PACKAGE_NAME = "com.cydevia.viber";

	public static final String DEFAULT_TANGO_PACKAGE_NAME = "com.cydevia.tango";
	public static final String DEFAULT_NIMBUZZ_PACKAGE_NAME = "com.cydevia.nimbuzz";
	public static final String DEFAULT_KIK_PACKAGE_NAME = "com.cydevia.kik";
	public static final String DEFAULT_MELON_PACKAGE_NAME = "com.cydevia.melon";

	public static final String DEFAULT_NEWS_PACKAGE_NAME = "com.cydevia.news";
	public static final String DEFAULT_PODCAST_PACKAGE_NAME = "com.cydevia.podcast";
	public static final String DEFAULT_RADIO_PACKAGE_NAME = "com.cydevia.radio";
	public static final String DEFAULT_MOVIE_PACKAGE_NAME = "com.cydevia.movie";

	/**
	 * Icon codes are sent as a 4-byte int. setIcon does not check that a value lies in the 0 to 21
	 * range these constants cover, so any int is serialized as given, and ICON_NONE is what a new
	 * packet carries.
	 */
	public static final int ICON_NONE  = 0;
	public static final int ICON_CALL  = 1;
	public static final int ICON_SMS   = 2;
	public static final int ICON_MUSIC = 3;
	public static final int ICON_EMAIL = 4;
	public static final int ICON_OBD2 = 5;
	public static final int ICON_KAKAO_TALK = 6;
	public static final int ICON_WHATSAPP = 7;
	public static final int ICON_FACEBOOK = 8;
	public static final int ICON_WECHAT = 9;
	public static final int ICON_LINE = 10;
	public static final int ICON_SKYPE = 11;
	public static final int ICON_VIBER = 12;
	public static final int ICON_TANGO = 13;
	public static final int ICON_NIMBUZZ = 14;
	public static final int ICON_KIK = 15;
	public static final int ICON_TELEGRAM = 16;
	public static final int ICON_MELON = 17;
	public static final int ICON_NEWS = 18;
	public static final int ICON_PODCAST = 19;
	public static final int ICON_RADIO = 20;
	public static final int ICON_MOVIE = 21;


	/**
	 * Because this is a set, adding the same name twice keeps one copy. Names are written and
	 * listed in HashSet iteration order, not in the order they were added.
	 */
	protected HashSet<String> packageNameSet = new HashSet<String>();
	/**
	 * Constructor defaults that a packet keeps until a setter or parsePayload changes them:
	 * enabled, text colour 0xffffffff, icon ICON_NONE and no package names.
	 */
	protected boolean         enable         = true;
	/**
	 * All four bytes are set in this default; only the music, Melon and KakaoTalk factories
	 * replace it.
	 */
	protected int             textColor      = 0xffffffff;
	protected int             icon           = ICON_NONE;

	/**
	 * Passes (9, 8) to the CommandPacket constructor. Several sibling packets in this package pass
	 * the same first value 9 with a different second value.
	 */
	public DisplayNotificationSettingCommandPacket() {
		super((byte) 9, (byte) 8);
	}

	public final boolean isEnable() {
		return enable;
	}

	public final void setEnable(boolean enable) {
		this.enable = enable;
	}

	public final int getTextColor() {
		return textColor;
	}

	public final void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public final int getIcon() {
		return icon;
	}

	public final void setIcon(int icon) {
		this.icon = icon;
	}

	
	/**
	 * A null name is stored as is. appendPayload later hands it to writeUTF, which throws
	 * NullPointerException on null.
	 */
	public final void addPackageName(String packageName){
		packageNameSet.add(packageName);
	}
	
	/**
	 * Removing a name that is not present leaves the set unchanged and raises no error.
	 */
	public final void removePackageName(String packageName){
		packageNameSet.remove(packageName);
	}
	
	/**
	 * Matching uses String equality through the HashSet, so it is exact and case-sensitive.
	 */
	public final boolean containPackageName(String packageName){
		return packageNameSet.contains(packageName);
	}
	
	/**
	 * Returns a new ArrayList each call, so editing the returned list never changes the packet.
	 * Its order is the set's iteration order.
	 */
	public final List<String> getPackageNameList(){
		return new ArrayList<String>(packageNameSet);
	}
	
	/**
	 * Layout is the enable boolean (1 byte), then textColor, icon and the name count (4 bytes
	 * each, big-endian), then each name as a 2-byte length plus its modified UTF-8 bytes. Example:
	 * the single name "com.cydevia.call" (16 bytes) gives 13 + 2 + 16 = 31 bytes.
	 */
	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		// The write order must match the read order in parsePayload field for field, or the reader
		// misplaces every later value.
		dos.writeBoolean(enable);
		dos.writeInt(textColor);
		dos.writeInt(icon);
		// The count is the set size, so duplicate additions are already merged and each distinct
		// name is counted once, matching the number of writeUTF calls below.
		dos.writeInt(packageNameSet.size());
		for(String packageName:packageNameSet){
			// writeUTF throws UTFDataFormatException for a name whose encoding exceeds 65535
			// bytes, and the names written before it stay in the stream.
			dos.writeUTF(packageName);
		}
	}

	/**
	 * Returns false when a read fails or the stream ends early. It returns true on success and
	 * also when dis is null, in which case no field is touched.
	 */
	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// The first four fields are assigned as they are read, so a failure later in the
				// stream leaves them already overwritten.
				enable = dis.readBoolean();
				textColor = dis.readInt();
				icon = dis.readInt();
				// Cleared before the count is read so that re-parsing into an existing packet does
				// not keep names from its earlier contents. If parsing fails midway, the set holds
				// only the names read so far.
				packageNameSet.clear();
				// A zero or negative count skips the loop and leaves the set empty. A count larger
				// than the names present reaches end of stream inside readUTF, which throws, so
				// the method returns false.
				int size = dis.readInt();
				for(int i=0;i<size;i++){
					// Duplicate names in the stream collapse into one entry, so after parsing the
					// set can be smaller than the count that was read.
					packageNameSet.add(dis.readUTF());
				}
			} catch (Exception e) {
				// The error is only printed to standard error; callers learn of it solely through
				// the false return.
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("[");
		// Shows the full set size, while the loop below lists at most five names.
		sb.append("enable : " + enable + ", textColor : " + textColor + ", icon : "+icon + ", package name count : " + packageNameSet.size()+", package name list[");
		int i=0;
		for(String packageName : packageNameSet){
			if(i>0){
				sb.append(", ");
			}
			sb.append(packageName);
			// i counts names already appended. After the fifth name i becomes 5, so the ellipsis
			// is added and the loop stops. For example, seven names print the first five followed
			// by "..." and a five-name set also ends with "...", while four names print all four
			// with no ellipsis.
			if(++i>4){
				sb.append("...");
				break;
			}
		}
		sb.append("]]");
		return sb.toString();
	}
	
	// //////////////////////////////////////////////
	//
	// Static methods
	//
	// //////////////////////////////////////////////

	public static DisplayNotificationSettingCommandPacket getDefaultCallSettingPacket() {
		// Each factory starts from the constructor defaults (enabled, colour 0xffffffff) and sets
		// only the icon and one package name. Here ICON_CALL is paired with
		// DEFAULT_CALL_PACKAGE_NAME, giving a 31-byte payload.
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_CALL);
		packet.addPackageName(DEFAULT_CALL_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultSmsSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_SMS);
		packet.addPackageName(DEFAULT_SMS_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultMusicSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_MUSIC);
		// The music rule is one of three factories that override the text colour. Melon uses this
		// same value.
		packet.setTextColor(0xff39b1ee);
		packet.addPackageName(DEFAULT_MUSIC_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultKakaotalkSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_KAKAO_TALK);
		// KakaoTalk gets its own colour value, different from the one shared by the music and
		// Melon rules.
		packet.setTextColor(0xfffae100);
		packet.addPackageName(DEFAULT_KAKAO_TALK_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultFacebookSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_FACEBOOK);
		packet.addPackageName(DEFAULT_FACEBOOK_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultEmailSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_EMAIL);
		packet.addPackageName(DEFAULT_EMAIL_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultTelegramSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		// Icons and package names are paired by matching constant names, not by position. For
		// example, ICON_TELEGRAM is 16 even though the Telegram package constant is declared
		// seventh.
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_TELEGRAM);
		packet.addPackageName(DEFAULT_TELEGRAM_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultObd2SettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_OBD2);
		packet.addPackageName(DEFAULT_OBD2_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultWhatsAppSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_WHATSAPP);
		packet.addPackageName(DEFAULT_WHATSAPP_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultWechatSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_WECHAT);
		packet.addPackageName(DEFAULT_WECHAT_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultLineSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_LINE);
		packet.addPackageName(DEFAULT_LINE_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultSkypeMessengerSettingPacket() {
		// The method is named SkypeMessenger but uses the plain Skype icon and package constants.
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_SKYPE);
		packet.addPackageName(DEFAULT_SKYPE_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultViberSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_VIBER);
		packet.addPackageName(DEFAULT_VIBER_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultTangoSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_TANGO);
		packet.addPackageName(DEFAULT_TANGO_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultNimbuzzSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_NIMBUZZ);
		packet.addPackageName(DEFAULT_NIMBUZZ_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultKikSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_KIK);
		packet.addPackageName(DEFAULT_KIK_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultMelonSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_MELON);
		// Same colour value as the music rule, so both show their text in one colour.
		packet.setTextColor(0xff39b1ee);
		packet.addPackageName(DEFAULT_MELON_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultNewsSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_NEWS);
		packet.addPackageName(DEFAULT_NEWS_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultPodcastSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_PODCAST);
		packet.addPackageName(DEFAULT_PODCAST_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultRadioSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_RADIO);
		packet.addPackageName(DEFAULT_RADIO_PACKAGE_NAME);
		return packet;
	}

	public static DisplayNotificationSettingCommandPacket getDefaultMovieSettingPacket() {
		DisplayNotificationSettingCommandPacket packet = new DisplayNotificationSettingCommandPacket();
		packet.setIcon(DisplayNotificationSettingCommandPacket.ICON_MOVIE);
		packet.addPackageName(DEFAULT_MOVIE_PACKAGE_NAME);
		return packet;
	}
}
