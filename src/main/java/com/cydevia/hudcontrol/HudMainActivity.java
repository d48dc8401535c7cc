/*
 * Drives the main screen of the HUD control app. It connects to a head-up display over Bluetooth
 * GATT, pushes stored settings and mode changes to it as command packets, and relays navigation
 * guidance and screen casting to it. HUD packets arrive in onPacketReceived, which finds a handler
 * by packet class in hudPacketHandler. The UART connection event is where applyHUDSettings sends
 * the full configuration, the keep-alive timeout is armed and the hotspot is brought up. Several
 * main-thread Handlers run timed Runnables for heartbeat timeout, cast shutdown, navigation
 * polling and alive checks, and they share state such as mCydeviaMode, mNaviMode and mTmapStatus.
 * Casting waits for a screen-capture grant stored in intentResultData, while DiscoveryTask asks
 * the HUD over UDP for the receiver description used to stream.
 */
package com.cydevia.hudcontrol;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cydevia.ble_uart_test.DeviceListActivity;
import com.cydevia.cast.CydeviaCastService;
import com.cydevia.cast.MirroringService;
import com.cydevia.cast.NetworkInfo;
import com.cydevia.network.HudError;
import com.cydevia.network.HudNetworkManager;
import com.cydevia.network.packet.HudNetwork;
import com.cydevia.network.packet.HudPacket;
import com.cydevia.network.packet.HudPacketFilter;
import com.cydevia.network.packet.command.BrightnessModeCommandPacket;
import com.cydevia.network.packet.command.DayTimeBrightnessCommandPacket;
import com.cydevia.network.packet.command.DisplayBrightnessCommandPacket;
import com.cydevia.network.packet.command.DisplayNotificationCommandPacket;
import com.cydevia.network.packet.command.DisplayNotificationInitSettingCommandPacket;
import com.cydevia.network.packet.command.DisplayNotificationSettingCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedColorCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedGaugeCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedUintsCommandPacket;
import com.cydevia.network.packet.command.DisplaySpeedWarningCommandPacket;
import com.cydevia.network.packet.command.DisplayThemeCommandPacket;
import com.cydevia.network.packet.command.DisplayTimeAmPmCommandPacket;
import com.cydevia.network.packet.command.DisplayTimeCommandPacket;
import com.cydevia.network.packet.command.FullScreenCommandPacket;
import com.cydevia.network.packet.command.GpsSignalWeekCommandPacket;
import com.cydevia.network.packet.command.HudDisconnectCommandPacket;
import com.cydevia.network.packet.command.HudResetCommandPacket;
import com.cydevia.network.packet.command.KeepAliveCommandPacket;
import com.cydevia.network.packet.command.KeyStoneCommandPacket;
import com.cydevia.network.packet.command.CydeviaCastMinBrightnessCommandPacket;
import com.cydevia.network.packet.command.CydeviaModeCommandPacket;
import com.cydevia.network.packet.command.LayoutSizeCommandPacket;
import com.cydevia.network.packet.command.ManualBrightnessCommandPacket;
import com.cydevia.network.packet.command.MinBrightnessCommandPacket;
import com.cydevia.network.packet.command.NightTimeBrightnessCommandPacket;
import com.cydevia.network.packet.command.NotiTimeoutCommandPacket;
import com.cydevia.network.packet.command.OBDIICommandPacket;
import com.cydevia.network.packet.command.OBDIICustomItemCommandPacket;
import com.cydevia.network.packet.command.SoftMinBrightnessCommandPacket;
import com.cydevia.network.packet.command.SpeedCorrectionCommandPacket;
import com.cydevia.network.packet.command.SpeedDemoCommandPacket;
import com.cydevia.network.packet.command.SystemTimeCommandPacket;
import com.cydevia.network.packet.command.TBTOneNaviDataCommandPacket;
import com.cydevia.network.packet.command.TBTTmapDataCommandPacket;
import com.cydevia.network.packet.command.UartConnectionCheckCommandPacket;
import com.cydevia.network.packet.command.WifiSTAModeCommandPacket;
import com.cydevia.network.packet.event.HudVersionEventPacket;
import com.cydevia.network.packet.event.CydeviaAppConnectionEventPacket;
import com.cydevia.network.packet.event.CydeviaAppStartEventPacket;
import com.cydevia.network.packet.event.OBDIIStatusEventPacket;
import com.cydevia.network.packet.event.OBDIIVersionEventPacket;
import com.cydevia.network.packet.event.UartConnectionEventPacket;
import com.cydevia.network.packet.event.WifiSTAStatusEventPacket;
import com.cydevia.packet.internal.LcdModePacket;
import com.cydevia.packet.internal.SoundTestPacket;
import com.cydevia.receiver.MusicBroadcastReceiver;
import com.cydevia.tbt.oneNaviService;
import com.cydevia.tmap.SaxHandler;
import com.cydevia.tmap.TmapData;
import com.cydevia.utils.HudDialog;
import com.cydevia.utils.LogWrapper;
import com.cydevia.utils.NotificationService;
import com.cydevia.utils.SoundReceiver;
import com.cydevia.utils.WiFiApManager;
import com.skt.tmap.standard.interlock.IRemoteTmapInterlockCallback;
import com.skt.tmap.standard.interlock.IRemoteTmapInterlockParcelMsgService;
import com.skt.tmap.standard.interlock.TmapAudioData;
import com.skt.tmap.standard.interlock.TmapAuthorization;
import com.skt.tmap.standard.interlock.TmapEDCApi;
import com.skt.tmap.standard.network.Requester;
import com.pritabex.smarthud.NaviHUDData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HudMainActivity extends Activity implements OnClickListener,
		HudNetworkManager.OnGattStateChangeListener,
		HudNetwork.OnPacketReceiveListener {
	/**
	 * Product name that makes the navigation button visible when mIsTBTAllDevice is false. It is
	 * compared with the first '&'-separated field of the HUD version string.
	 */
	private static final String CYDEVIA_PRITABEX_MTR = "CYDEVIA-PRITABEX-MTR";

	/**
	 * Product names compared with the first field of the HUD version string. For these two,
	 * CydeviaCast and one-navi guidance depend on the firmware version in the second field; other
	 * products skip those checks.
	 */
	private static final String CYDEVIA_HUD = "CYDEVIA-HUD";
	private static final String CYDEVIA_CAMERA = "CYDEVIA-CAMERA";
	protected static final String TAG = "hud Main";
	/**
	 * Request codes that onActivityResult switches on. Each must be distinct, because one switch
	 * dispatches all of them.
	 */
	private static final int REQUEST_OBD2_SELECT_DEVICE = 4;
	private static final int REQUEST_MEDIA_PROJECTION = 5;
	private static final int TAG_CODE_PERMISSION_LOCATION = 111;
	/**
	 * Used instead of REQUEST_MEDIA_PROJECTION when the capture prompt is raised while
	 * isBackground is true. Its result first moves the task back and then falls through to the
	 * normal grant handling.
	 */
	private static final int REQUEST_MEDIA_PROJECTION_UNDER_BACKGROUND = 6;
	/**
	 * Values sent in LcdModePacket by setLcdMode: the switch turned on sends LCD_MODE_CAMERA and
	 * turned off sends LCD_MODE_HUD.
	 */
	public final int LCD_MODE_HUD = 0;
	public final int LCD_MODE_CAMERA = 1;
	private static final int NOTIFICATION_ID = 100100100;
	/**
	 * Package names of the two builds of the navigation app. startTmapSevice binds the interlock
	 * service inside whichever package mTmapKind selects.
	 */
	private static final String TMAP_NAME_ONESTORE = "com.skt.skaf.l001mtm091";
	private static final String TMAP_NAME_GOOGLE = "com.skt.tmap.ku";

	/**
	 * Stored under "cydevia_tmap_kind_pref", which defaults to TMAP_KIND_GOOGLE. Changing the kind
	 * only affects the next bind.
	 */
	private static final int TMAP_KIND_ONESTORE = 0;
	private static final int TMAP_KIND_GOOGLE = 1;
	/**
	 * Selects which guidance source is forwarded to the HUD. TMAP uses the bound interlock
	 * service, through polling and callbacks. ONE_NAVI uses messages delivered to
	 * mNaviHandlerCallback. Each path ignores its input while the other mode is selected.
	 */
	private static final int NAVIGATION_MODE_TMAP = 0;
	private static final int NAVIGATION_MODE_ONE_NAVI = 1;
	/**
	 * mTmapStatus moves to CONNECTING in startTmapSevice and to CONNECTED in the authorization
	 * callback. It returns to DISCONNECTED from the alive check, a service disconnect, the
	 * Bluetooth switch being turned off, or onDestroy.
	 */
	private static final int TMAP_STATUS_DISCONNECTED = 0;
	private static final int TMAP_STATUS_CONNECTING = 1;
	private static final int TMAP_STATUS_CONNECTED = 2;

	/**
	 * Broadcast action sent by sendTBTVisibleMsg with the HUD's Wi-Fi address in the "id" extra,
	 * once the HUD joins Wi-Fi while in mode 0x6.
	 */
	private static final String TBT_ACTION_HUD_ID = "tbt.intent.action.id";

	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_ENABLE_GPS = 3;
	private static final int WIFI_EGG_MODE = 2;
	private static final int WIFI_AP_MODE = 1;
	/**
	 * Message codes for this class's Handlers. WHAT_RECONNECT_CAST and WHAT_RESET_WIFIAP share a
	 * switch with MirroringService response codes in handler, so their values must differ from
	 * those codes or the switch will not compile.
	 */
	private static final int WHAT_WIFIAP_REQUEST_DIALOG = 0;
	private static final int WHAT_RECONNECT_CAST = 50000;
	private static final int WHAT_RESET_WIFIAP = 50001;
	private static final int WHAT_WIFIAP_ENABLED = 1;

	/**
	 * Guidance most recently parsed by parseTmapInfo. A parse that fails leaves the previous value
	 * here.
	 */
	TmapData tmapData;
	private CheckBox dontShowAgain;

	private HudApplication hudApplication = null;

	private TextView mHudConnect_txt = null;

	private RadioButton mCydeviaCastBtn;
	private RadioButton mTbtBtn;
	private RadioButton mHudBtn;
	private Button mNavigationBtn;

	private Button mGuideInfo_btn;
	private Button mbBright_Soundbtn;
	private Button mbNotification_btn;
	private Button mbkeyStone_btn;
	private Button mbObd2_btn;
	private Button mbHidden_btn;
	private Button mbUpgrade_btn;
	private Button mSendEmailBtn;

	private RadioGroup mRGCydeviaMode;
	private RadioGroup mNaviModeRG;
	private RadioGroup mTmapKindRG;
	private RadioGroup mRGTimeType;

	private RelativeLayout mHudMainLayout;
	private RelativeLayout mHudTimeLayout;
	private RelativeLayout mHudModeLayout;
	private RelativeLayout mDemo_layout;
	private RelativeLayout mHotspotLayout;

	private TextView mModeSelectTxt;
	private TextView mModeStatusTxt;
	private TextView mHud_enable_txt;
	private ToggleButton mBT_sw;

	private TextView mCydeviaScreenTxt;
	private ToggleButton mCydeviaScreen_sw;
	private TextView mHudTimeTxt;
	private ToggleButton mHudTime_sw;
	private TextView mHudCydeviaCastTxt;
	private ToggleButton mHudCydeviaCast_sw;
	private TextView mHudSoundTestTxt;
	private ToggleButton mHudSoundTest_sw;
	private TextView mHudLcdModeTxt;
	private ToggleButton mHudLcdMode_sw;
	private TextView mHotspotContentTxt;
	private EditText mHotspotSsidEtx;
	private EditText mHotspotPWEtx;
	private TextView mDemo_enable_txt;
	private ToggleButton mDemo_sw;
	private ImageView mConnectImage;
	private ImageView mAniConnectImage;
	private Animation mHudConnectAni;

	/**
	 * Counts taps on the hidden button. mHiddenMenuTask resets it to 0 after 3 s without a tap.
	 */
	private int mHiddenCount = 0;
	/**
	 * Chooses 12-hour (true) or 24-hour display on the HUD. It is loaded from and saved to
	 * "cydevia_display_ampm_pref" and sent on every connect by applyHUDSettings.
	 */
	private boolean mIsAmpm;
	/**
	 * Current HUD mode code, loaded from prefs, mirrored to HudApplication.setHUDMode and sent to
	 * the HUD in CydeviaModeCommandPacket. Most decisions about casting, the hotspot and guidance
	 * forwarding branch on it.
	 */
	private int mCydeviaMode;
	private int mTmapKind;
	/**
	 * Each Handler is created in initView on the main thread and carries one kind of Runnable, so
	 * removeCallbacks on one cannot cancel another's work.
	 */
	private Handler mHUDCheckHandler;
	private Handler mBleDisconnectHandler;
	private Handler mCloseCydeviaCastHandler;
	private Handler mHiddenMenuHandler;
	private Handler mAnimationHandler;
	/**
	 * Posts mWifiApTask for delayed hotspot starts. It is a different object from mWifiApHandler,
	 * which WiFiApManager uses to ask for the credentials dialog.
	 */
	private Handler mWiFiApHandler;
	private Handler mTmapAliveCheckHandler;
	private Handler mTmapDrawHandler;

	private String mManufacturer = null;
	private MusicBroadcastReceiver mMusicReceiver;
	private SoundReceiver mSoundReceiver;

	/**
	 * OkListener branches on this value. It is set only here, so the hotspot branch is the one
	 * taken.
	 */
	private int mWifiMode = WIFI_AP_MODE;

	private HudDialog mNotiCheckDialog;
	private HudDialog mEditWifiApDialog;
	private HudDialog mExitDialog;
	private boolean mIsTmapStarted;
	/**
	 * Connection state of the navigation app's interlock service. startTmapSevice only binds from
	 * TMAP_STATUS_DISCONNECTED, so this also keeps two binds from overlapping.
	 */
	private int mTmapStatus = TMAP_STATUS_DISCONNECTED;

	/**
	 * When true, choosing HUD or navigation mode starts the hotspot. When false, those modes stop
	 * it and only CydeviaCast mode starts it. It is not reassigned in this class.
	 */
	private boolean mIsHotspotAuto = true;

	/******** Package MTR 사용을 위한 추가사항 *************/
	private boolean mIsTBTAllDevice = true; // one navi 와 TBT 모두 지원 하는 device

	/**
	 * Handlers keyed by the exact runtime class of a packet, filled by setupPacketReceiver. A
	 * subclass of a registered packet class would not match in onPacketReceived.
	 */
	private HashMap<Class, IPacketHandle> hudPacketHandler = new HashMap<Class, IPacketHandle>();

	/**
	 * Loaded from "cydevia_noti_popup_pref". When true, onCreate skips the hotspot notice dialog.
	 */
	private boolean mIsHideNotiPopup;

	private WiFiApManager mWifiApManager = null;

	/**
	 * Defaults to NAVIGATION_MODE_ONE_NAVI until "cydevia_navigation_mode_pref" says otherwise.
	 */
	private int mNaviMode = NAVIGATION_MODE_ONE_NAVI;
	/**
	 * Last guidance string read by mTmapDataTask. A poll returning the same string is not parsed
	 * again and the next poll comes after 1 s instead of 100 ms.
	 */
	private String mPreTmapData;
	/**
	 * Hotspot name and password used on API 26 and later. They come from the edit fields or the
	 * dialog and are kept in the "cydevia_oreo_hotspot_*" prefs.
	 */
	private String mOreoHotspotSSID = null;
	private String mOreoHotspotPW = null;
	/**
	 * Remote interface of the navigation app. It is non-null only from onServiceConnected until
	 * one of the unbind paths clears it, and several paths test it to decide whether to bind or
	 * unbind.
	 */
	private IRemoteTmapInterlockParcelMsgService tmapService = null;
	/**
	 * Set once guidance has been received. When a poll later returns null data, one disconnect
	 * packet goes to the HUD and the flag is cleared, so the packet is not repeated on every poll.
	 */
	private boolean mIsRequestTmapData = false;
	/**
	 * One AsyncTask instance for the activity's lifetime. An AsyncTask can run only once, and its
	 * loop starts paused until resume() or stopBroadCasting() wakes it.
	 */
	private DiscoveryTask discoveryTask = new DiscoveryTask();
	/**
	 * Receiver found by the discovery loop; it stays null until a matching reply arrives.
	 * setStreamingEnable(true) only builds a connect request while this is set.
	 */
	private DiscoveryItem discoveryItem;

	/**
	 * Set in onResume and onPause. ensureMediaProjectionPermission uses it to choose the request
	 * code that sends the task back after the capture prompt.
	 */
	private boolean isBackground;

	protected NotificationService mRCService;

	/**
	 * Messenger to the bound MirroringService. While it is null, setStreamingEnable returns false
	 * without sending anything.
	 */
	private Messenger mirroringMessenger = null;
	private ServiceConnection mirroringServiceConnection;

	private ServiceConnection castServiceConnection = null;
	/**
	 * Last status reported by the mirroring service. WHAT_RECONNECT_CAST skips a reconnect while
	 * this is CONNECTED_STATUS.
	 */
	private int connectionStatus = MirroringService.DISCONNECTED_STATUS;
	/**
	 * Screen-capture grant from the system prompt. It is kept for the activity's lifetime, so
	 * later casts reuse it and ensureMediaProjectionPermission only prompts while it is null.
	 */
	private Intent intentResultData;
	private int intentResultCode;

	/**
	 * Delay in milliseconds before WHAT_RECONNECT_CAST runs after a mirroring disconnect.
	 */
	private int reconnectionTimeout = 1000;

	/**
	 * Runs on the main thread. It receives MirroringService replies, because messenger is passed
	 * as replyTo, and also this class's own reconnect and hotspot-reset messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Status codes from the mirroring service, named by the log lines: 0 connecting, 1
			// connected, 2 disconnected, 3 disconnected by timeout, 4 cancelled. A plain
			// disconnect during a firmware download is ignored. In CydeviaCast mode (0x4) with GATT
			// up, a reconnect is scheduled after reconnectionTimeout ms; otherwise discovery is
			// paused.
			case MirroringService.RESPONSE_CONNECTION_STATUS: {
				Bundle bundle = msg.getData();
				connectionStatus = bundle.getInt("connection_status");
				switch (connectionStatus) {
				case MirroringService.CONNECTING_STATUS:
					LogWrapper.d(TAG, "Got CONNECTING_STATUS");
					break;
				case MirroringService.CONNECTED_STATUS:
					LogWrapper.d(TAG, "Got CONNECTED_STATUS");
					break;
				case MirroringService.DISCONNECTED_STATUS:
					LogWrapper.d(TAG, "Got DISCONNECTED_STATUS");
					if (hudApplication.getIsDownload()) {
						return;
					}
					if (mCydeviaMode == 0x4) {
						if (hudApplication.hudNetworkManager.isGattConnected()) {
							handler.removeMessages(WHAT_RECONNECT_CAST);
							handler.sendEmptyMessageDelayed(WHAT_RECONNECT_CAST, reconnectionTimeout);
						}
					} else {
						discoveryTask.pause();
					}
					break;
				case MirroringService.DISCONNECTED_BY_TIMEOUT_STATUS:
					LogWrapper.d(TAG, "Got DISCONNECTED_BY_TIMEOUT_STATUS");
					if (mCydeviaMode == 0x4 && hudApplication.hudNetworkManager.isGattConnected()) {
						handler.removeMessages(WHAT_RECONNECT_CAST);
						handler.sendEmptyMessageDelayed(WHAT_RECONNECT_CAST, reconnectionTimeout);
					}
					break;
				case MirroringService.CONNECTION_CANCEL_STATUS:
					LogWrapper.d(TAG, "Got CONNECTION_CANCEL_STATUS");
					break;
				default:
					break;
				}
				break;
			}
			// Error code 3 is only logged and codes other than 2 and 4 are logged as generic
			// errors. Codes 2 and 4 trigger an immediate reconnect, but only in CydeviaCast mode
			// with GATT connected.
			case MirroringService.RESPONSE_ERROR_STATUS: {
				Bundle bundle = msg.getData();
				int errorCode = bundle.getInt("error_code");
				if (errorCode == MirroringService.CANT_INIT_PROJECTION_ERROR) {
					LogWrapper.d(TAG, bundle.getString("error_msg"));
					return;
				}
				if (errorCode != MirroringService.ALREADY_RECORDING_ERROR && errorCode != MirroringService.CODEC_CONFIGURE_ERROR) {
					LogWrapper.d(TAG, "Got some error : " + bundle.getString("error_msg"));
					return;
				}
				LogWrapper.d(TAG, "Got ALREADY_RECORDING_ERROR : " + errorCode);
				if (hudApplication.hudNetworkManager.isGattConnected() && mCydeviaMode == 0x4) {
					handler.removeMessages(WHAT_RECONNECT_CAST);
					handler.sendEmptyMessage(WHAT_RECONNECT_CAST);
				}
				break;
			}
			// Restarts streaming only when the HUD is in CydeviaCast mode, GATT is up, Wi-Fi STA is
			// joined, and the service has not reported connected (1). Without STA the stream is
			// stopped instead. Any pending copy of this message is removed before each reschedule,
			// so at most one is queued.
			case WHAT_RECONNECT_CAST:
				LogWrapper.d(TAG, "Got WHAT_RECONNECT_CAST");
				if (hudApplication.hudNetworkManager.isGattConnected() && mCydeviaMode == 0x4) {
					if (hudApplication.isWifiSTAConnected()) {
						if (connectionStatus != MirroringService.CONNECTED_STATUS) {
							setStreamingEnable(true);
						}
					} else {
						LogWrapper.d(TAG, "wifi STA disconncet");
						setStreamingEnable(false);
					}
				}
				break;
			// Resets CydeviaCast, stops the hotspot and starts it again 100 ms later.
			case WHAT_RESET_WIFIAP:
				Log.e(TAG, "WHAT_RESET_WIFIAP");
				resetCydeviaCast();
				stoptWifiApMode();
				// Dropping any pending start first means only one delayed start is queued and the
				// 100 ms counts from this reset.
				mWiFiApHandler.removeCallbacks(mWifiApTask);
				mWiFiApHandler.postDelayed(mWifiApTask, 100);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Wraps handler so the mirroring service can send status and error replies back through
	 * msg.replyTo.
	 */
	private Messenger messenger = new Messenger(handler);

	/**
	 * Passed to WiFiApManager, which can post WHAT_WIFIAP_REQUEST_DIALOG to ask the user for
	 * hotspot credentials. Other message codes are ignored.
	 */
	private Handler mWifiApHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_WIFIAP_REQUEST_DIALOG:
				requestHotspotDialog();
				break;

			}
		}
	};

	/**
	 * Hotspot start posted with a delay through mWiFiApHandler, for example 100 ms after
	 * WHAT_RESET_WIFIAP stops the hotspot.
	 */
	private Runnable mWifiApTask = new Runnable() {
		@Override
		public void run() {
			startWifiApMode();
		}
	};

	/**
	 * Runs only when no UART event re-armed it in time: 10 s after updateHudStatus(true), or 12 s
	 * after each keep-alive event. It marks the HUD disconnected and gives it 20 s to come back
	 * before casting and the hotspot are shut down.
	 */
	private Runnable mHudHeartBeatTask = new Runnable() {
		@Override
		public void run() {
			updateHudStatus(false);
			mCloseCydeviaCastHandler.removeCallbacks(mCloseCydeviaCastTask);
			mCloseCydeviaCastHandler
					.postDelayed(mCloseCydeviaCastTask, 20 * 1000);

		}
	};

	/**
	 * Stops casting and the hotspot and clears the Wi-Fi STA flag. The UART handler cancels it
	 * when the HUD reconnects and its settings are applied again.
	 */
	private Runnable mCloseCydeviaCastTask = new Runnable() {
		@Override
		public void run() {
			setCast(false);
			stoptWifiApMode();
			hudApplication.setWifiSTAConnected(false);

		}
	};

	/**
	 * Restarts the rotating Wi-Fi indicator. onResume posts it 500 ms late when the HUD is already
	 * on Wi-Fi.
	 */
	private Runnable mConnectAnimationTask = new Runnable() {
		@Override
		public void run() {
			mAniConnectImage.startAnimation(mHudConnectAni);
		}
	};

	/**
	 * Resets the tap count so that only quick successive taps on the hidden button add up.
	 */
	private Runnable mHiddenMenuTask = new Runnable() {
		@Override
		public void run() {
			mHiddenCount = 0;
		}
	};

	/**
	 * Polls the navigation app for guidance data. It reschedules after 100 ms when a new string
	 * was parsed, and after 1 s otherwise. It stops rescheduling itself when the service is gone,
	 * not connected, in OneNavi mode, or in CydeviaCast mode; it is restarted from the authorization
	 * and data callbacks.
	 */
	private Runnable mTmapDataTask = new Runnable() {
		@Override
		public void run() {
			if (tmapService == null || mTmapStatus != TMAP_STATUS_CONNECTED)
				return;
			if (mNaviMode == NAVIGATION_MODE_ONE_NAVI)
				return;

			if (mCydeviaMode == 4) {

				// CydeviaCast 상태
				mModeStatusTxt.setVisibility(View.INVISIBLE);
				return;

			} else {
				mModeStatusTxt.setVisibility(View.VISIBLE);
				mModeStatusTxt.setText(R.string.connected_navigation);

				// If the status call throws, the HUD is told navigation is gone and tmapStatus
				// stays false, so no data is read and the poll is rescheduled after 1 s.
				boolean tmapStatus = false;
				try {
					tmapStatus = tmapService
							.getTmapStatus(0);
				} catch (RemoteException e) {
					TBTTmapDataCommandPacket tbtPacket = new TBTTmapDataCommandPacket();
					tbtPacket.setIsConnected(false);
					tbtPacket.setNaviDisplayStatus(0);
					if (hudApplication.isHudConnect()) {
						hudApplication.hudNetworkManager.sendPacket(tbtPacket);
					}
					mIsRequestTmapData = false;
					e.printStackTrace();
				}
				if (tmapStatus) {
					try {
						tmapService.setTmapStauts(6);

						String tmaoString = tmapService
								.getTmapInfo(0);
						if (tmaoString != null) {
							mIsRequestTmapData = true;
							// First data after a reset: it is parsed and stored, and the next poll
							// comes after 100 ms. For example, the strings A, A, B are handled as
							// parse, 1 s wait, then parse.
							if (mPreTmapData == null) {
								parseTmapInfo(tmaoString);
								mPreTmapData = tmaoString;
								mTmapDrawHandler.postDelayed(mTmapDataTask, 100);
								return;
							}
							if (mPreTmapData != null
									&& !mPreTmapData.equals(tmaoString)) {
								parseTmapInfo(tmaoString);
								mPreTmapData = tmaoString;
								mTmapDrawHandler.postDelayed(mTmapDataTask, 100);
								return;

							}
						} else {
							// Data went from present to null. The disconnect packet is sent once,
							// and mIsRequestTmapData stays false until data arrives again.
							if (mIsRequestTmapData) {
								TBTTmapDataCommandPacket tbtPacket = new TBTTmapDataCommandPacket();
								tbtPacket.setIsConnected(false);
								tbtPacket.setNaviDisplayStatus(0);
								if (hudApplication.isHudConnect()) {
									hudApplication.hudNetworkManager
											.sendPacket(tbtPacket);
								}
								mIsRequestTmapData = false;

							}

						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}

			// Reached when the data is unchanged, the app reports no status, or an exception
			// occurred; polling continues every second.
			mTmapDrawHandler.postDelayed(mTmapDataTask, 1 * 1000);

		}
	};

	/**
	 * Alive check that re-posts itself every 2 s until a removeCallbacks stops it. A
	 * RemoteException leaves tmapStatus false, so a failing service is treated the same as one
	 * that reports itself stopped.
	 */
	private Runnable mOreoTmapCheckTask = new Runnable() {
		@Override
		public void run() {
			if (tmapService == null) {

			} else {
				boolean tmapStatus = false;
				try {
					tmapStatus = tmapService
							.getTmapStatus(0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (!tmapStatus) {

					mModeStatusTxt.setVisibility(View.INVISIBLE);
					hudApplication.setTBTConnected(false);
					// Only a session that was connecting or connected notifies the HUD, shows the
					// toast and unbinds. Later checks find tmapService null and do nothing more.
					if (mTmapStatus != TMAP_STATUS_DISCONNECTED) {

						TBTTmapDataCommandPacket tbtPacket = new TBTTmapDataCommandPacket();
						tbtPacket.setIsConnected(false);
						tbtPacket.setNaviDisplayStatus(0);
						if (hudApplication.isHudConnect()) {
							hudApplication.hudNetworkManager.sendPacket(tbtPacket);
						}
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.tmap_disconnected),
								Toast.LENGTH_SHORT).show();
						unbindService(TmapConnection);
						tmapService = null;
					}
					mTmapStatus = TMAP_STATUS_DISCONNECTED;

				} else {
					// The service answers but the state says disconnected. Unbinding and calling
					// startTmapSevice runs the whole bind and authorization sequence again,
					// because startTmapSevice only proceeds from DISCONNECTED.
					if (tmapService != null
							&& mTmapStatus == TMAP_STATUS_DISCONNECTED) {
						unbindService(TmapConnection);
						tmapService = null;
						startTmapSevice();

					}

				}

			}
			mTmapAliveCheckHandler.postDelayed(mOreoTmapCheckTask, 2 * 1000);

		}
	};
	/**
	 * Forgets the stored device so onResume will not reconnect, then disconnects and closes GATT.
	 * The UI is switched to disconnected only when closeGatt reports success.
	 */
	private Runnable mHudDisconnectTask = new Runnable() {
		@Override
		public void run() {
			hudApplication.setGattInfo(null, null);
			hudApplication.hudNetworkManager.disconnectGatt();
			HudError hudError = hudApplication.hudNetworkManager.closeGatt();
			if (hudError == HudError.SUCCESS) {
				updateHudStatus(false);
			}
			LogWrapper.d(TAG, "invoked disconnectGatt() result : " + hudError);
		}
	};

	/**
	 * One video encoder preset. name is its display label; for example 640x360, 3145728 bit/s, 25
	 * fps formats as "640x360(25 fps) 3.00M", since 3145728 / 1048576 = 3.
	 */
	class VideoEncodingParam {
		final String name;
		String videoCodec;
		int videoWidth;
		int videoHeight;
		int videoBitrate;
		int videoFPS;
		int videoiframeInterval;

		VideoEncodingParam() {
			this("video/avc", 1280, 720, 2048000, 30, 30);
		}

		VideoEncodingParam(int width, int height, int bitrate, int fps, int interval) {
			this("video/avc", width, height, bitrate, fps, interval);

		}

		VideoEncodingParam(String videoCodec, int videoWidth, int videoHeight, int videoBitrate, int videoFPS, int interval) {

			this.videoCodec = videoCodec;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			this.videoBitrate = videoBitrate;
			this.videoFPS = videoFPS;
			this.videoiframeInterval = interval;

			//noinspection DefaultLocale
			name = String.format("%dx%d(%d fps) %.2fM", videoWidth, videoHeight, videoFPS,
					((double) videoBitrate) / (1024 * 1024));
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Receiver description used to stream to the HUD. Width and height always come from the
	 * default encoding preset; the other stream fields come from the discovery reply or defaults.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	class DiscoveryItem {
		static final String NAME_TAG = "name";
		static final String IP_TAG = "ip";
		static final String WIDTH_TAG = "width";
		static final String HEIGHT_TAG = "height";
		static final String PORT_TAG = "port";
		static final String VIDEO_CODEC_TAG = "videoCodec";
		static final String VIDEO_BITRATE_TAG = "videoBitrate";
		static final String VIDEO_FPS_TAG = "videoFPS";
		static final String VIDEO_COLOR_FORMAT_TAG = "videoColorFormat";
		static final String VIDEO_IFRAME_INTERVAL_TAG = "videoIframeInterval";
		static final String AUDIO_CHANNEL_COUNT_TAG = "audioChannelCount";
		static final String HEARTBEAT_INTERVAL_MS_TAG = "heartbeatIntervalMS";
		static final String HEARTBEAT_LENGTH_TAG = "heartbeatLength";
		static final String NO_RESPONSE_TIMEOUT_TAG = "noResponseTimeout";

		final String name; // name of device
		final String ipAddr; // address of device
		final int width; // video width
		final int height; // video height
		final int port; // port for streaming
		final String videoCodec; // video codec
		final int videoBitrate; // video bitrate
		final int videoFPS; // video fps
		final int videoiframeInterval; // iframe internval
		final int videoColorFormat; // video colorformat
		final int audioChannelCount; // audio channel count
		final int heartbeatIntervalMS; // heartbeat interval in milliseconds
		final int heartbeatLength; // heartbeat packet length in bytes
		final int noResponseTimeout; // heartbeat timeout in seconds;

		/**
		 * Defaults used when no reply is parsed. The heartbeat interval here is 1000 ms and the
		 * length 25000, while the JSON constructor falls back to 5000 ms and 32.
		 */
		DiscoveryItem() {
			name = "CYDEVIA";
			ipAddr = "";
			width = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoWidth;
			height = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoHeight;
			port = DiscoveryTask.DISCOVER_PORT;
			videoCodec = "video/avc";
			videoBitrate = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoBitrate;
			videoFPS = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoFPS;
			videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
			videoiframeInterval = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoiframeInterval;
			audioChannelCount = 1;
			heartbeatIntervalMS = 1000;
			heartbeatLength = 25 * 1000;
			noResponseTimeout = 30;

		}

		/**
		 * Each key is optional and falls back to a default. A key that is present with the wrong
		 * type makes getInt or getString throw JSONException. For example
		 * {"name":"CYDEVIA","port":17200} gives an empty ipAddr, port 17200, bitrate 3145728, 25
		 * fps, heartbeat 5000 ms, length 32 and timeout 30.
		 */
		DiscoveryItem(JSONObject jsonObject) throws JSONException {
			if (jsonObject.has(NAME_TAG)) {
				name = jsonObject.getString(NAME_TAG);
			} else {
				name = "CYDEVIA";
			}
			if (jsonObject.has(IP_TAG)) {
				ipAddr = jsonObject.getString(IP_TAG);
			} else {
				ipAddr = "";
			}
			width = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoWidth;
			height = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoHeight;
			if (jsonObject.has(PORT_TAG)) {
				port = jsonObject.getInt(PORT_TAG);
			} else {
				port = DiscoveryTask.DISCOVER_PORT;
			}
			if (jsonObject.has(VIDEO_CODEC_TAG)) {
				videoCodec = jsonObject.getString(VIDEO_CODEC_TAG);
			} else {
				videoCodec = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoCodec;
			}
			if (jsonObject.has(VIDEO_BITRATE_TAG)) {
				videoBitrate = jsonObject.getInt(VIDEO_BITRATE_TAG);
			} else {
				videoBitrate = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoBitrate;
			}
			if (jsonObject.has(VIDEO_FPS_TAG)) {
				videoFPS = jsonObject.getInt(VIDEO_FPS_TAG);
			} else {
				videoFPS = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoFPS;
			}
			if (jsonObject.has(VIDEO_COLOR_FORMAT_TAG)) {
				videoColorFormat = jsonObject.getInt(VIDEO_COLOR_FORMAT_TAG);
			} else {
				videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
			}

			if (jsonObject.has(VIDEO_IFRAME_INTERVAL_TAG)) {
				videoiframeInterval = jsonObject.getInt(VIDEO_IFRAME_INTERVAL_TAG);
			} else {
				videoiframeInterval = defaultVideoEncodingParam[defaultVideoEncodingIndex].videoiframeInterval;
			}
			if (jsonObject.has(AUDIO_CHANNEL_COUNT_TAG)) {
				audioChannelCount = jsonObject.getInt(AUDIO_CHANNEL_COUNT_TAG);
			} else {
				audioChannelCount = 1;
			}
			if (jsonObject.has(HEARTBEAT_INTERVAL_MS_TAG)) {
				heartbeatIntervalMS = jsonObject.getInt(HEARTBEAT_INTERVAL_MS_TAG);
			} else {
				heartbeatIntervalMS = 1000 * 5;
			}
			if (jsonObject.has(HEARTBEAT_LENGTH_TAG)) {
				heartbeatLength = jsonObject.getInt(HEARTBEAT_LENGTH_TAG);
			} else {
				heartbeatLength = 32;
			}
			if (jsonObject.has(NO_RESPONSE_TIMEOUT_TAG)) {
				noResponseTimeout = jsonObject.getInt(NO_RESPONSE_TIMEOUT_TAG);
			} else {
				noResponseTimeout = 30;
			}
		}

		@Override
		public boolean equals(Object object) {
			boolean res = false;
			if (object instanceof DiscoveryItem) {
				DiscoveryItem item = (DiscoveryItem) object;
				if (name.equals(item.name) && ipAddr.equals(item.ipAddr) && port == item.port) {
					res = true;
				}
			}
			return res;
		}

		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "%s[%s:%d]", name, ipAddr, port);
		}
	}

	/**
	 * Only one preset is defined, so defaultVideoEncodingIndex must stay 0 for the array lookups
	 * in DiscoveryItem.
	 */
	final VideoEncodingParam[] defaultVideoEncodingParam = new VideoEncodingParam[] {
			new VideoEncodingParam(640, 360, (1024 * 1024) * 3, 25, 25), };

	int defaultVideoEncodingIndex = 0; // 640x360 3M 25fps

	/**
	 * Background loop that sends "KVCAST/1.0" over UDP to port 17100 at the HUD's Wi-Fi STA
	 * address and waits 100 ms for each reply. JSON replies from that address are published to
	 * onProgressUpdate on the main thread. The loop blocks on this object's monitor while paused.
	 */
	class DiscoveryTask extends AsyncTask<Void, JSONObject, Void> {
		static final String DISCOVER_MESSAGE = "KVCAST/1.0";
		static final int DISCOVER_PORT = 17100;

		/**
		 * isPaused and stopBroadCast are read and written only under this object's monitor, so the
		 * main thread and the loop thread see each other's changes.
		 */
		private boolean isPaused = true;
		private boolean stopBroadCast = false;
		private ArrayList<String> broadAddr = new ArrayList<String>();

		/**
		 * Returns the broadcast address of the first interface whose name starts with "p2p", from
		 * the native interface list, or null when there is none or the list is null.
		 */
		InetAddress getBroadcastAddress(Context context) throws IOException {

			ArrayList<NetworkInfo> networkInfoArray = getNetworkInfoList();
			if (networkInfoArray != null) {
				for (NetworkInfo networkInfo : networkInfoArray) {
					if (networkInfo.ifName.startsWith("p2p")) {
						return InetAddress.getByName(networkInfo.broadCastAddress);
					}
				}
			}
			return null;
		}

		/**
		 * Collects the broadcast address of every non-loopback interface into broadAddr and
		 * returns the last one found, or null. Setting java.net.preferIPv4Stack here changes a
		 * process-wide system property.
		 */
		public String getBroadcast() {
			String result = null;
			broadAddr.clear();
			System.setProperty("java.net.preferIPv4Stack", "true");
			Enumeration<NetworkInterface> niEnum;
			try {
				niEnum = NetworkInterface.getNetworkInterfaces();
				while (niEnum.hasMoreElements()) {
					NetworkInterface ni = niEnum.nextElement();
					if (!ni.isLoopback()) {
						for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
							if (interfaceAddress.getBroadcast() != null) {
								result = interfaceAddress.getBroadcast().toString();
								// An address without a host name prints as "/a.b.c.d", and
								// substring(1) drops the slash.
								result = result.substring(1);
								broadAddr.add(result);
							}
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
			return result;

		}

		/**
		 * Despite the name, this sends to the single HUD address from getWifiSTAAddress. It
		 * returns false when that address is unknown or the send throws, and the caller then skips
		 * the receive. The length passed is the char count, which equals the byte count for this
		 * ASCII message: 10 for "KVCAST/1.0".
		 */
		boolean sendBroadcastMessage(Context context, DatagramSocket socket, int port, String message) {
			try {
				String ipAddress = hudApplication.getWifiSTAAddress();
				if (ipAddress != null) {
					socket.setBroadcast(true);
					socket.send(new DatagramPacket(message.getBytes(), message.length(), InetAddress.getByName(ipAddress),
							port));

				} else {
					return false;
				}

				return true;

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Only sets the flag. The loop checks it at the top of its next pass, so one more send and
		 * receive can still happen.
		 */
		synchronized void pause() {
			this.isPaused = true;
		}

		/**
		 * Wakes the waiting loop only if it was paused. Calling this while the loop is already
		 * running changes nothing.
		 */
		synchronized void resume() {
			if (this.isPaused) {
				this.isPaused = false;
				this.notify();
			}
		}

		/**
		 * Wakes a paused loop so it can see stopBroadCast and leave. A running loop exits at its
		 * next check.
		 */
		synchronized void stopBroadCasting() {
			stopBroadCast = true;
			if (this.isPaused) {
				this.isPaused = false;
				this.notify();
			}

		}

		/**
		 * Runs on the UI thread with each JSON reply published by the loop. Only a device named
		 * "CYDEVIA" is kept and streamed to. A malformed reply is logged and ignored, and the
		 * previous discoveryItem stays.
		 */
		@Override
		protected void onProgressUpdate(JSONObject... values) {
			// Any exception stops the rest of values from being processed, but a single reply is
			// published at a time, so in practice that one reply is dropped.
			try {
				for (JSONObject jsonObject : values) {
					DiscoveryItem discoveryItem = new DiscoveryItem(jsonObject);
					if (discoveryItem.name.equals("CYDEVIA")) {
						HudMainActivity.this.discoveryItem = discoveryItem;
						setStreamingEnable(true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			DatagramSocket socket = null;

			DatagramPacket packet;
			byte[] lmessage = new byte[1024];
			while (true) {
				// The pause check and the stop check run under the monitor. A stop that arrives
				// while the loop is paused is therefore seen right after notify wakes it.
				synchronized (this) {
					if (this.isPaused) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
					if (stopBroadCast) {
						break;
					}
				}

				try {
					// The socket is created lazily with a 100 ms receive timeout. It is reused
					// across timeouts and closed after a reply from the HUD, so the next round
					// binds a fresh local port.
					if (socket == null) {
						socket = new DatagramSocket();
						socket.setSoTimeout(100);
						LogWrapper.d(TAG, "Bind local port: " + socket.getLocalPort());
					}
					if (sendBroadcastMessage(HudMainActivity.this, socket, DISCOVER_PORT,
							DISCOVER_MESSAGE) == true) {
						// The whole 1024-byte array becomes the String below, so clearing it keeps
						// bytes from an earlier, longer reply out of this one.
						Arrays.fill(lmessage, (byte) 0);
						packet = new DatagramPacket(lmessage, lmessage.length);
						socket.receive(packet);
						String ipAddress = packet.getAddress().getHostAddress();
						// Replies from any other address are ignored, and the socket is kept for
						// the next attempt.
						if (hudApplication.getWifiSTAAddress().equals(ipAddress)) {
						Log.d(TAG, "Receive discover response from " + ipAddress + ", length: "
								+ packet.getLength());
						// Replies of 9 bytes or fewer are skipped without parsing.
						if (packet.getLength() > 9) {
							String mess = new String(packet.getData());
							JSONObject jsonObj = new JSONObject(mess);

							publishProgress(jsonObj);
						}
						socket.close();
						socket = null;
						}
					}
					Thread.sleep(100);
				} catch (SocketTimeoutException e) {
					LogWrapper.w(TAG,"Timeout socket for discovery");
					continue;
				} catch (Exception e) {
					LogWrapper.w(TAG,"Failed to create socket for discovery");
					e.printStackTrace();
					continue;
				}
			}

			return null;
		}
	}

	public HudMainActivity() {

	}


	/**
	 * Order matters here. hudApplication must be set before initView reads it, and loadSetting
	 * needs the views initView found. Restarting the network service at the end triggers
	 * hudNetworkServiceChanged, which registers packet handlers and may reconnect.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hudApplication = (HudApplication) this.getApplication();

		overridePendingTransition(0, 0);

		initView();

		loadSetting();
		startNotification();

		if (!hudApplication.isGpsEnabled()) {
			hudApplication.showGpsEnableDialog(this, REQUEST_ENABLE_GPS);
		}

		if (hudApplication.isSupportingCydeviaCast() == true) {
			// initialize CydeviaCast
			startNewCydeviaCast();
		} else {
			mCydeviaCastBtn.setVisibility(View.GONE);
		}

		mManufacturer = android.os.Build.MANUFACTURER;
		// Register Music Broadcast Receiver

		mMusicReceiver = new MusicBroadcastReceiver(this);
		mMusicReceiver.registerReceiver();

		mWifiApManager = new WiFiApManager(getApplicationContext(),
				mWifiApHandler);
		// The manager is created once here with mWifiApHandler. startWifiApMode only builds
		// another one if this field is null.
		mWifiApManager.setWifiApConfiguration(null);

		hudApplication.registerTBTCallback(mNaviHandlerCallback);

		// On devices with that exact manufacturer string, the hotspot notice appears on each start
		// until the user ticks never-ask-again.
		if (mManufacturer.equals("samsung") && !mIsHideNotiPopup) {
			notiPopup();
		}

		hudApplication.setOnHudNetworkServiceChanged(hudNetworkServiceChanged);
		hudApplication.restartHudNetworkService();

	}

	private void notiPopup() {
		mNotiCheckDialog = new HudDialog(this,
				HudDialog.DIALOG_TYPE_NOTI_CHECK,
				getString(R.string.noti_hotspot_device_msg),
				getString(R.string.never_ask_again),
				"Ok", this.OkNotiListener);
		mNotiCheckDialog.show();
	}

	/**
	 * When the service comes up, packet handlers and listeners are rebuilt and a stored device
	 * with GATT down is reconnected. When it goes down, it is closed and restarted, which calls
	 * back here again.
	 */
	private HudApplication.OnHudNetworkServiceChanged hudNetworkServiceChanged = new HudApplication.OnHudNetworkServiceChanged() {
		@Override
		public void onHudNetworkServiceChanged(boolean isHudNetworkServiceEnabled) {
			Log.e(TAG, "onHudNetworkServiceChanged : " + isHudNetworkServiceEnabled);
			if (isHudNetworkServiceEnabled) {
				setupPacketReceiver();
				hudApplication.hudNetworkManager.registerActionStateChange();
				if (hudApplication.getDeviceAddress() != null && hudApplication.hudNetworkManager.isGattDisconnectedOrDisconnecting() ) {
					mHud_enable_txt.setEnabled(true);
					mBT_sw.setChecked(true);
					connectBLE(false);
				}
			} else {
				hudApplication.closeHudNetworkService();
				hudApplication.restartHudNetworkService();
			}
		}
	};

	private OnClickListener OkNotiListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// Storing the flag takes effect from the next loadSetting; the dialog still shows for
			// the rest of this run.
			if (mNotiCheckDialog.mCheckbox.isChecked() == true) {

				SharedPreferences.Editor editor = hudApplication.editor;
				editor.putBoolean("cydevia_noti_popup_pref", true);
				editor.commit();
			}
			mNotiCheckDialog.dismiss();
		}
	};

	/**
	 * The reconnect here covers a return from the device picker. onActivityResult stores the
	 * chosen address and onResume runs next, so connectBLE(false) starts the connection. Both this
	 * path and hudNetworkServiceChanged check that GATT is down first, so they do not connect
	 * twice.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isBackground = false;
		if (hudApplication.isWifiSTAConnected() == true) {
			mAnimationHandler.postDelayed(mConnectAnimationTask, 500);
		}

		mHudMainLayout.setVisibility(View.VISIBLE);
		mHudModeLayout.setVisibility(View.GONE);
		mHudTimeLayout.setVisibility(View.GONE);

		LogWrapper.d(TAG, "onResume ");

		/*
		 * Bluetooth 사용을 위한 코드
		 */
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Asking to enable Bluetooth happens on every resume while the adapter is off; a refusal
		// finishes the activity in onActivityResult.
		if (!bluetoothAdapter.isEnabled()) {
			LogWrapper.d(TAG, "Bluetooth Enable Request");

			Intent enableBleIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBleIntent, REQUEST_ENABLE_BT);

		}

		// The network service may not be ready yet. The reconnect then happens later in
		// hudNetworkServiceChanged.
		if (hudApplication.hudNetworkManager == null) {
			return;
		}

		if (hudApplication.getDeviceAddress() != null && hudApplication.hudNetworkManager.isGattDisconnectedOrDisconnecting()) {

			mHud_enable_txt.setEnabled(true);
			mBT_sw.setChecked(true);
			connectBLE(false);
		}

	}

	@Override
	protected void onPause() {
		isBackground = true;

		Log.i(TAG, "onPause()");
		Log.e(TAG, "hudApplication.isWifiSTAConnected() : " + hudApplication.isWifiSTAConnected());
		if (hudApplication.isWifiSTAConnected() == true) {
			mAniConnectImage.clearAnimation();
		}
		// Settings are saved on every pause, so a process killed in the background keeps the mode
		// and switch states.
		saveSetting();
		super.onPause();

	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");

		// Teardown order: stop streaming and discovery, clear application flags, unbind services,
		// stop the hotspot and cancel pending runnables, then close GATT and release the network
		// manager last. Later code that checks hudNetworkManager for null sees the released
		// manager.
		hudApplication.unregisterTBTCallback();

		setStreamingEnable(false);
		discoveryTask.stopBroadCasting();

		hudApplication.setHudConnect(false);

		hudApplication.setGpsEnable(false);

		// mConnection is unbound without a check, because startNotification binds it in every
		// onCreate.
		unbindService(mConnection);

		// The mirroring connection is unbound only if the service actually connected; the cast
		// service, below, is unbound whenever startNewCydeviaCast created its connection.
		if (mirroringMessenger != null) {
			unbindService(mirroringServiceConnection);
		}

		stoptWifiApMode();

		mHiddenMenuHandler.removeCallbacks(mHiddenMenuTask);
		mCloseCydeviaCastHandler.removeCallbacks(mCloseCydeviaCastTask);
		mHUDCheckHandler.removeCallbacks(mHudHeartBeatTask);

		mTmapAliveCheckHandler.removeCallbacks(mOreoTmapCheckTask);
		mTmapStatus = TMAP_STATUS_DISCONNECTED;
		mTmapDrawHandler.removeCallbacks(mTmapDataTask);

		setCast(false);

		// The cast service is unbound whenever it was bound, connected or not; TMAP's only when its
		// connection reported in.
		if(castServiceConnection != null) {
			unbindService(castServiceConnection);
		}

		if (tmapService != null) {
			unbindService(TmapConnection);
			tmapService = null;
		}

		mTmapDrawHandler.postDelayed(mTmapDataTask, 3 * 1000);

		// UnRegister Music Broadcast Receiver
		mMusicReceiver.unregisterReceiver();

		if(hudApplication.hudNetworkManager != null){
            hudApplication.hudNetworkManager.closeGatt();
            hudApplication.hudNetworkManager.unregisterGattStateChangeListener(this);
            hudApplication.hudNetworkManager.unregisterOnPacketReceiveListener(this);
            hudApplication.hudNetworkManager.unregisterActionStateChange();
            hudApplication.closeHudNetworkService();
            // Clearing the shared reference makes onClick and onResume take their not-ready paths
            // if they run afterwards.
            hudApplication.hudNetworkManager = null;
        }

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		switch (requestCode) {
			case REQUEST_SELECT_DEVICE: {

				// The address is only stored here. The connection itself starts in onResume, which
				// runs after this result is delivered. A cancel or an empty result turns the
				// Bluetooth switch back off.
				if (resultCode == Activity.RESULT_OK && data != null) {
					String deviceAddress = data
							.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
					final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
					BluetoothDevice remoteDevice = bluetoothAdapter
							.getRemoteDevice(deviceAddress);
					hudApplication.setGattInfo(deviceAddress,
							remoteDevice.getName());
				} else {
					mHud_enable_txt.setEnabled(false);
					mBT_sw.setChecked(false);

				}
			}
				break;

			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode != Activity.RESULT_OK) {
					finish();
					return;
				}
				break;
			case REQUEST_OBD2_SELECT_DEVICE:
				break;
			// The GPS prompt repeats until location is on and setGpsEnable succeeds.
			case REQUEST_ENABLE_GPS:

				if (hudApplication.isGpsEnabled() == true) {
					if (hudApplication.setGpsEnable(true) == false) {
						hudApplication.showGpsEnableDialog(this,
								REQUEST_ENABLE_GPS);
					}

				} else {

					hudApplication.showGpsEnableDialog(this, REQUEST_ENABLE_GPS);

				}
				break;
			// No break: the task is sent back first and then the grant is handled exactly like
			// REQUEST_MEDIA_PROJECTION.
			case REQUEST_MEDIA_PROJECTION_UNDER_BACKGROUND:
				moveTaskToBack(true);
			case REQUEST_MEDIA_PROJECTION:
				// A refused prompt only unchecks the cast switch; intentResultData stays null, so
				// the next attempt prompts again.
				if (resultCode != Activity.RESULT_OK) {
					mHudCydeviaCast_sw.setChecked(false);
					break;
				} else {
					intentResultCode = resultCode;
					intentResultData = data;
					setCast(true);

				}
				break;
		}
	}

	private void initView() {
		setContentView(R.layout.activity_hud_main);

		// The locale country is stored as the national code. Other code compares it with "KR" to
		// show the guide button and the navigation button.
		String loc = getResources().getConfiguration().locale.getCountry();
		hudApplication.setNationalCode(loc);

		mHudMainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		mHudModeLayout = (RelativeLayout) findViewById(R.id.mode_layout);
		mHudTimeLayout = (RelativeLayout) findViewById(R.id.time_layout);
		mModeStatusTxt = (TextView) findViewById(R.id.mode_status_txt);

		Button modeBack_btn = (Button) findViewById(R.id.mode_back_btn);
		modeBack_btn.setOnClickListener(this);
		Button timeBack_btn = (Button) findViewById(R.id.time_back_btn);
		timeBack_btn.setOnClickListener(this);

		mRGCydeviaMode = (RadioGroup) findViewById(R.id.cydevia_mode_group);

        mAniConnectImage = (ImageView) findViewById(R.id.hud_connect_rotate_img);
		mConnectImage = (ImageView) findViewById(R.id.hud_connect_img);

		mbHidden_btn = (Button) findViewById(R.id.hidden_btn);
		mbHidden_btn.setOnClickListener(this);

		mGuideInfo_btn = (Button) findViewById(R.id.guide_info_btn);
		mGuideInfo_btn.setOnClickListener(this);

		if (!loc.equals("KR")) {
			mGuideInfo_btn.setVisibility(View.GONE);
		}

		RelativeLayout hudSettings = (RelativeLayout) findViewById(R.id.hud_mode_layout);
		hudSettings.setOnClickListener(this);
		RelativeLayout hudTimeSettings = (RelativeLayout) findViewById(R.id.hud_time_settings_layout);
		hudTimeSettings.setOnClickListener(this);
		mModeSelectTxt = (TextView) findViewById(R.id.mode_select_txt);
		mCydeviaCastBtn = (RadioButton) findViewById(R.id.android_cydevia_cast);
		mCydeviaCastBtn.setOnClickListener(this);
		mTbtBtn = (RadioButton) findViewById(R.id.android_tbt);
		mTbtBtn.setOnClickListener(this);
		mHudBtn = (RadioButton) findViewById(R.id.android_hud);
		mHudBtn.setOnClickListener(this);
		mNaviModeRG = (RadioGroup) findViewById(R.id.navi_mode_group);
		RadioButton tmapRB = (RadioButton) findViewById(R.id.navi_tmap_rb);
		tmapRB.setOnClickListener(this);
		RadioButton navionaviRB = (RadioButton) findViewById(R.id.navi_onenavi_rb);
		navionaviRB.setOnClickListener(this);
		mRGTimeType = (RadioGroup) findViewById(R.id.time_type_group);
		RadioButton amPmRB = (RadioButton) findViewById(R.id.am_pm_rb);
		amPmRB.setOnClickListener(this);
		RadioButton hourRB = (RadioButton) findViewById(R.id.hour_rb);
		hourRB.setOnClickListener(this);
		mTmapKindRG = (RadioGroup) findViewById(R.id.tmap_kind_group);
		RadioButton onestoreRB = (RadioButton) findViewById(R.id.onestore_tmap_rb);
		onestoreRB.setOnClickListener(this);
		RadioButton googleRB = (RadioButton) findViewById(R.id.google_tmap_rb);
		googleRB.setOnClickListener(this);

		mbBright_Soundbtn = (Button) findViewById(R.id.bright_sound_btn);
		mbBright_Soundbtn.setOnClickListener(this);
		mbNotification_btn = (Button) findViewById(R.id.notification_btn);
		mbNotification_btn.setOnClickListener(this);
		mbObd2_btn = (Button) findViewById(R.id.obd2_btn);
		mbObd2_btn.setOnClickListener(this);
		mbkeyStone_btn = (Button) findViewById(R.id.key_stone_btn);
		mbkeyStone_btn.setOnClickListener(this);
		mbUpgrade_btn = (Button) findViewById(R.id.software_upgrade_btn);
		mbUpgrade_btn.setOnClickListener(this);
		mHud_enable_txt = (TextView) findViewById(R.id.hud_enable_txt);
		mBT_sw = (ToggleButton) findViewById(R.id.hud_sw);
		mBT_sw.setOnClickListener(this);
		mCydeviaScreenTxt = (TextView) findViewById(R.id.cydevia_screen_txt);
		mCydeviaScreen_sw = (ToggleButton) findViewById(R.id.cydevia_screen_sw);
		mCydeviaScreen_sw.setOnClickListener(this);
		mHudTimeTxt = (TextView) findViewById(R.id.hud_time_txt);
		mHudTime_sw = (ToggleButton) findViewById(R.id.hud_time_sw);
		mHudTime_sw.setOnClickListener(this);

		mHotspotLayout = (RelativeLayout) findViewById(R.id.hotspot_layout);
		mHotspotContentTxt = (TextView) findViewById(R.id.hotspot_content_txt);
		mHotspotSsidEtx = (EditText) findViewById(R.id.hotspot_ssid_etx);
		mHotspotPWEtx = (EditText) findViewById(R.id.hotspot_password_etx);
		// The hotspot name and password fields appear only on API 26 and later, where the stored
		// credentials are used instead of configuring the hotspot directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mHotspotLayout.setVisibility(View.VISIBLE);
		}

		mHudCydeviaCastTxt = (TextView) findViewById(R.id.cydevia_cast_txt);
		mHudCydeviaCast_sw = (ToggleButton) findViewById(R.id.cydevia_cast_sw);
		// Without CydeviaCast support the cast row is hidden and its switch forced off, so later
		// checks of mHudCydeviaCast_sw.isChecked() read false.
		if (hudApplication.isSupportingCydeviaCast() == true) {
			mHudCydeviaCast_sw.setOnClickListener(this);
		} else {
			findViewById(R.id.hud_line06).setVisibility(View.GONE);
			mHudCydeviaCastTxt.setVisibility(View.GONE);
			mHudCydeviaCast_sw.setVisibility(View.GONE);
			mHudCydeviaCast_sw.setChecked(false);
		}

		mHudSoundTestTxt = (TextView) findViewById(R.id.sound_test_enable_txt);
		mHudSoundTest_sw = (ToggleButton) findViewById(R.id.sound_test_sw);
		mHudSoundTest_sw.setOnClickListener(this);

		mHudLcdModeTxt = (TextView) findViewById(R.id.lcd_mode_enable_txt);
		mHudLcdMode_sw = (ToggleButton) findViewById(R.id.lcd_mode_sw);
		mHudLcdMode_sw.setOnClickListener(this);

		mHudConnect_txt = (TextView) findViewById(R.id.hud_connect_txt);

		mDemo_enable_txt = (TextView) findViewById(R.id.demo_enable_txt);
		mDemo_sw = (ToggleButton) findViewById(R.id.demo_sw);
		mDemo_sw.setOnClickListener(this);

		mSendEmailBtn = (Button) findViewById(R.id.email_btn);
		mSendEmailBtn.setOnClickListener(this);
		mSendEmailBtn.setVisibility(View.GONE);

		mHUDCheckHandler = new Handler();
		mBleDisconnectHandler = new Handler();
		mCloseCydeviaCastHandler = new Handler();
		mHiddenMenuHandler = new Handler();
		mAnimationHandler = new Handler();
		mWiFiApHandler = new Handler();
		mTmapAliveCheckHandler = new Handler();
		mTmapDrawHandler = new Handler();

		mHudConnectAni = AnimationUtils.loadAnimation(this,
				R.anim.ani_hud_connect);

	}

	private void loadSetting() {
		SharedPreferences settings = hudApplication.settings;

		// Mode codes used in this class: 0x4 CydeviaCast, 0x6 camera, 0x7 HUD (the default), 0x9
		// navigation.
		mCydeviaMode = settings.getInt("cydevia_mode_pref", 0x7);
		hudApplication.setHUDMode(mCydeviaMode);

		// A stored code other than 0x4 or 0x9, including 0x6, shows the HUD radio button, while
		// mCydeviaMode keeps the stored value.
		if (mCydeviaMode == 0x4) {
			// CydeviaCast Mode
			mRGCydeviaMode.check(R.id.android_cydevia_cast);
			mHudCydeviaCast_sw.setChecked(true);
			mHudCydeviaCastTxt.setEnabled(true);
			mModeSelectTxt.setText(R.string.cydevia_cast_title);
		} else if (mCydeviaMode == 0x9) {
			// Navigation Mode

			mRGCydeviaMode.check(R.id.android_tbt);
			mModeSelectTxt.setText(R.string.navigation_name);
		} else {
			mRGCydeviaMode.check(R.id.android_hud);
			mHudCydeviaCast_sw.setChecked(false);
			mHudCydeviaCastTxt.setEnabled(false);
			mModeSelectTxt.setText(R.string.cydevia_hud_title);
		}

		// Pref defaults: demo off, full screen off, time shown, 12-hour clock, one-navi guidance,
		// and the Google-build package for the navigation app.
		if (settings.getBoolean("cydevia_demo_pref", false)) {
			mDemo_enable_txt.setEnabled(true);
			mDemo_sw.setChecked(true);
		} else {
			mDemo_enable_txt.setEnabled(false);
			mDemo_sw.setChecked(false);
		}

		if (settings.getBoolean("cydevia_full_screen_pref", false)) {
			mCydeviaScreenTxt.setEnabled(true);
			mCydeviaScreen_sw.setChecked(true);
		} else {
			mCydeviaScreenTxt.setEnabled(false);
			mCydeviaScreen_sw.setChecked(false);
		}

		if (settings.getBoolean("cydevia_display_time_pref", true)) {
			mHudTimeTxt.setEnabled(true);
			mHudTime_sw.setChecked(true);
		} else {
			mHudTimeTxt.setEnabled(false);
			mHudTime_sw.setChecked(false);
		}
		mIsHideNotiPopup = settings.getBoolean("cydevia_noti_popup_pref", false);

		// mIsTBTAllDevice is initialised to true, so the navigation button is visible here; the
		// version handler may hide it again by region once the HUD reports in.
		if (mIsTBTAllDevice) {
			mTbtBtn.setVisibility(View.VISIBLE);
		}
		mIsAmpm = settings.getBoolean("cydevia_display_ampm_pref", true);
		if (mIsAmpm) {
			mRGTimeType.check(R.id.am_pm_rb);
		} else {
			mRGTimeType.check(R.id.hour_rb);
		}
		mNaviMode = settings.getInt("cydevia_navigation_mode_pref",
				NAVIGATION_MODE_ONE_NAVI);
		if (mNaviMode == NAVIGATION_MODE_TMAP) {
			mNaviModeRG.check(R.id.navi_tmap_rb);
		} else {

			mNaviModeRG.check(R.id.navi_onenavi_rb);
		}

		mTmapKind = settings.getInt("cydevia_tmap_kind_pref", TMAP_KIND_GOOGLE);
		if (mTmapKind == TMAP_KIND_ONESTORE) {
			mTmapKindRG.check(R.id.onestore_tmap_rb);
		} else {

			mTmapKindRG.check(R.id.google_tmap_rb);
		}

		mOreoHotspotSSID = settings.getString("cydevia_oreo_hotspot_ssid_pref",
				null);
		mOreoHotspotPW = settings.getString("cydevia_oreo_hotspot_password_pref",
				null);

		mHotspotSsidEtx.setText(mOreoHotspotSSID);
		mHotspotPWEtx.setText(mOreoHotspotPW);
	}

	private OnClickListener CancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes the dialog without changing credentials or the hotspot.
			mEditWifiApDialog.dismiss();

		}
	};

	private OnClickListener OkListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both fields are required. On an empty field a toast explains this and the dialog
			// stays open for correction.
			if (mWifiMode == WIFI_AP_MODE) {
				if (TextUtils.isEmpty(mEditWifiApDialog.getSSID())
						|| TextUtils.isEmpty(mEditWifiApDialog.getPW())) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.hotspot_content),
							Toast.LENGTH_SHORT).show();

					return;
				}
				// On API 26 and later the credentials are only stored and shown in the fields,
				// then applied by startWifiApMode. Older versions write them into the hotspot
				// configuration directly.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					mOreoHotspotSSID = mEditWifiApDialog.getSSID();
					mOreoHotspotPW = mEditWifiApDialog.getPW();
					mHotspotSsidEtx.setText(mOreoHotspotSSID);
					mHotspotPWEtx.setText(mOreoHotspotPW);

					SharedPreferences.Editor editor = hudApplication.editor;
					editor.putString("cydevia_oreo_hotspot_ssid_pref", mOreoHotspotSSID);
					editor.putString("cydevia_oreo_hotspot_password_pref", mOreoHotspotPW);
					editor.commit();

				} else {
					mWifiApManager.setSsid(mEditWifiApDialog.getSSID());
					mWifiApManager.setPassword(mEditWifiApDialog.getPW());
					mWifiApManager.setConfiguration();
				}

				// The hotspot is restarted with the new credentials under the same rule used for
				// mode changes: always when automatic, otherwise only in CydeviaCast mode.
				if (mIsHotspotAuto) {
					startWifiApMode();
				} else {
					if (mCydeviaMode == 0x4) {
						startWifiApMode();
					}
				}

			} else {
				// Non-hotspot branch: the HUD gets the manager's current SSID and password so it
				// can join that network as a station.
				WifiSTAModeCommandPacket wifiSTAModeCommandPacket = new WifiSTAModeCommandPacket();
				wifiSTAModeCommandPacket.setSsid(mWifiApManager.getSsid());
				wifiSTAModeCommandPacket.setPassword(mWifiApManager
						.getPassword());
				hudApplication.hudNetworkManager
						.sendPacket(wifiSTAModeCommandPacket);

			}
			mEditWifiApDialog.dismiss();

		}
	};

	/**
	 * Non-empty edit fields are copied into the manager first, so the dialog opens with the SSID
	 * the user last typed.
	 */
	private void requestHotspotDialog() {
		if (!mHotspotSsidEtx.getText().toString().isEmpty()) {
			mOreoHotspotSSID = mHotspotSsidEtx.getText().toString();
			mWifiApManager.setSsid(mOreoHotspotSSID);
		}
		if (!mHotspotPWEtx.getText().toString().isEmpty()) {
			mOreoHotspotPW = mHotspotPWEtx.getText().toString();
			mWifiApManager.setPassword(mOreoHotspotPW);
		}
		mEditWifiApDialog = new HudDialog(
				this,
				HudDialog.DIALOG_TYPE_HOTSPOT,
				getString(R.string.wifiap_title),
				getString(R.string.hotspot_content),
				getString(R.string.name), mWifiApManager.getSsid(),
				getString(R.string.password), "Cancel",
				"Ok", CancelListener, OkListener);
		mEditWifiApDialog.show();

	}

	/**
	 * When the Wi-Fi mode pref is on, the phone's hotspot is not used. The HUD is instead sent the
	 * station credentials stored under "cydevia_wifi_mode_*".
	 */
	private boolean isWifiMode() {
		SharedPreferences settings = hudApplication.settings;
		return settings.getBoolean("cydevia_wifi_mode_enable_pref", false);

	}

	/**
	 * Sends the stored station credentials for the four known mode codes. Security defaults to 2,
	 * and SSID and password are null if never saved.
	 */
	private void startWifiMode() {
		if (mCydeviaMode == 0x4 || mCydeviaMode == 0x6 || mCydeviaMode == 0x9
				|| mCydeviaMode == 0x7) {
			SharedPreferences settings = hudApplication.settings;
			String ssid = settings.getString("cydevia_wifi_mode_ssid_pref", null);
			String password = settings.getString(
					"cydevia_wifi_mode_password_pref", null);
			int security = settings.getInt("cydevia_wifi_mode_security_pref", 2);
			WifiSTAModeCommandPacket wifiSTAModeCommandPacket = new WifiSTAModeCommandPacket();
			wifiSTAModeCommandPacket.setSsid(ssid);
			wifiSTAModeCommandPacket.setPassword(password);
			wifiSTAModeCommandPacket.setSecurity(security);
			hudApplication.hudNetworkManager.sendPacket(wifiSTAModeCommandPacket);

		}
	}

	/**
	 * The empty branches only accept the four known mode codes; any other code returns without
	 * touching the hotspot. If the hotspot is already on, only the HUD is told the credentials.
	 * Otherwise the hotspot is configured with the HUD's device name and enabled. On API 26 and
	 * later, missing credentials open the dialog instead.
	 */
	private void startWifiApMode() {
		if (isWifiMode()) {
			LogWrapper.e(TAG, "startWifiApMode() isWifiMode enabled");
			return;
		}

		LogWrapper.e(TAG, "startWifiApMode mCydeviaMode : " + mCydeviaMode);

		if (mCydeviaMode == 0x4) { // WHUD Mode ( CydeviaCast )

		} else if (mCydeviaMode == 0x6) { // Camera

		} else if (mCydeviaMode == 0x9) { // Navigation

		} else if (mCydeviaMode == 0x7) { // HUD

		} else {

			return;
		}

		if (mWifiApManager == null) {
			mWifiApManager = new WiFiApManager(getApplicationContext(), mWifiApHandler);
		} else {

			if (mWifiApManager.isWifiApEnabled()) {
				Log.e(TAG, "already ap enabled");
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					if (mOreoHotspotSSID != null && mOreoHotspotPW != null) {
						mWifiApManager.setSsid(mOreoHotspotSSID);
						mWifiApManager.setPassword(mOreoHotspotPW);
					} else {
						if (mHotspotSsidEtx.getText().toString().isEmpty()
								|| mHotspotPWEtx.getText().toString().isEmpty()) {
							requestHotspotDialog();
							return;
						}
						mOreoHotspotSSID = mHotspotSsidEtx.getText().toString();
						mOreoHotspotPW = mHotspotPWEtx.getText().toString();
						mWifiApManager.setSsid(mOreoHotspotSSID);
						mWifiApManager.setPassword(mOreoHotspotPW);
					}
				}
				// A single non-null value is enough to send the packet; the other field may then
				// go out as null.
				if (mWifiApManager.getSsid() != null
						|| mWifiApManager.getPassword() != null) {
					Log.e(TAG, "already ap enabled mWifiApManager.getSsid() : "
							+ mWifiApManager.getSsid());
					WifiSTAModeCommandPacket wifiSTAModeCommandPacket = new WifiSTAModeCommandPacket();
					wifiSTAModeCommandPacket.setSsid(mWifiApManager.getSsid());
					wifiSTAModeCommandPacket.setPassword(mWifiApManager
							.getPassword());
					wifiSTAModeCommandPacket.setSecurity(2);
					hudApplication.hudNetworkManager
							.sendPacket(wifiSTAModeCommandPacket);
					return;
				}

			}
		}
		// The hotspot is enabled and the HUD informed only if the configuration call returns true;
		// on false nothing else happens.
		if (mWifiApManager.setWifiApConfiguration(hudApplication.getDeviceName())) {

			mWifiApManager.setWifiApEnabled(true);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (mOreoHotspotSSID != null && mOreoHotspotPW != null) {
					mWifiApManager.setSsid(mOreoHotspotSSID);
					mWifiApManager.setPassword(mOreoHotspotPW);
				} else {
					// Returning here leaves the hotspot enabled but the HUD uninformed until the
					// dialog's Ok runs startWifiApMode again.
					if (mHotspotSsidEtx.getText().toString().isEmpty()
							|| mHotspotPWEtx.getText().toString().isEmpty()) {
						requestHotspotDialog();
						return;
					}
					mOreoHotspotSSID = mHotspotSsidEtx.getText().toString();
					mOreoHotspotPW = mHotspotPWEtx.getText().toString();
					mWifiApManager.setSsid(mOreoHotspotSSID);
					mWifiApManager.setPassword(mOreoHotspotPW);
				}

			}
			WifiSTAModeCommandPacket wifiSTAModeCommandPacket = new WifiSTAModeCommandPacket();
			wifiSTAModeCommandPacket.setSsid(mWifiApManager.getSsid());
			wifiSTAModeCommandPacket.setPassword(mWifiApManager.getPassword());
			wifiSTAModeCommandPacket.setSecurity(2);
			hudApplication.hudNetworkManager.sendPacket(wifiSTAModeCommandPacket);
		}


	}

	private void stoptWifiApMode() {
		if (mWifiApManager != null) {
			mWifiApManager.setWifiApEnabled(false);
		}
	}

	/**
	 * Binds CydeviaCastService and stores its Messenger in HudApplication, where setCast reads it.
	 * Until onServiceConnected runs, setCast does nothing.
	 */
	private void startNewCydeviaCast() {
		castServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				hudApplication.castMessenger = new Messenger(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				hudApplication.castMessenger = null;
			}
		};

		Intent intent = new Intent(getApplicationContext(), CydeviaCastService.class);
		bindService(intent, castServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Default 50, which setCast sends as the float 50.0 under "portraitScale".
	 */
	private int getMirroringScale() {
		SharedPreferences settings = hudApplication.settings;
		return settings.getInt("cydevia_mirroring_scale_pref", 50);
	}

	/**
	 * Both the bound messenger and a capture grant are required, so even a disconnect request is
	 * skipped before the first grant. The connect message carries the grant, a notification intent
	 * that reopens this activity, and the mirroring scale.
	 */
	private void setCast(boolean status) {
		if (hudApplication.castMessenger == null) {
			return;
		}

		if(intentResultData == null) {
			return;
		}

		Message msg = Message.obtain();
		if (status) {
			Bundle bundle = new Bundle();
			bundle.putInt("resultCode", intentResultCode);
			bundle.putParcelable("resultData", intentResultData);
			bundle.putParcelable("notificationHandlingIntent", new Intent(this, HudMainActivity.class));
			bundle.putString("notificationContentsTitle", "CydeviaCast is running");
			bundle.putInt("notificationIcon", R.drawable.ic_launcher);
			bundle.putFloat("portraitScale", getMirroringScale());
			msg.what = CydeviaCastService.REQUEST_CONNECT_CAST;
			msg.setData(bundle);
		} else {
			msg.what = CydeviaCastService.REQUEST_DISCONNECT_CAST;
		}

		try {
			hudApplication.castMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns without sending while the cast service is not bound.
	 */
	private void setPortraitScale(float value) {
		if (hudApplication.castMessenger == null) {
			return;
		}

		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putFloat("portraitScale", (float) 0.0);

		msg.what = CydeviaCastService.REQUEST_PORTRAIT_SCALE_SETTING;
		msg.setData(bundle);
		try {
			hudApplication.castMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the discovery loop on the thread pool so that it cannot hold up other AsyncTasks on the
	 * default serial executor. Because discoveryTask can execute only once, a second call would
	 * throw IllegalStateException. It then binds MirroringService for streaming.
	 */
	private void startCydeviaCast() {
		this.discoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		mirroringServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mirroringMessenger = new Messenger(service);
				LogWrapper.i(TAG, "Mirror Service Connected");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				LogWrapper.i(TAG, "Mirror Service Disonnected");
				mirroringMessenger = null;
			}
		};

		Intent intent = new Intent(this.getApplicationContext(), MirroringService.class);
		bindService(intent, mirroringServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Writes through HudApplication's shared editor; commit() writes synchronously on the calling
	 * thread.
	 */
	private void saveSetting() {
		SharedPreferences.Editor editor = hudApplication.editor;

		editor.putInt("cydevia_mode_pref", mCydeviaMode);
		editor.putBoolean("cydevia_demo_pref", mDemo_sw.isChecked());
		editor.putBoolean("cydevia_full_screen_pref", mCydeviaScreen_sw.isChecked());
		editor.putBoolean("cydevia_display_time_pref", mHudTime_sw.isChecked());
		editor.putBoolean("cydevia_cydevia_cast_enable_pref", mHudCydeviaCast_sw.isChecked());
		editor.putInt("cydevia_navigation_mode_pref", mNaviMode);
		editor.putInt("cydevia_tmap_kind_pref", mTmapKind);
		editor.putBoolean("cydevia_display_ampm_pref", mIsAmpm);
		editor.commit();
	}

	/**
	 * The full-screen packet is sent only when the user accepts. Dismissing unchecks the switch so
	 * it matches the HUD.
	 */
	public void showFullScreenAlert() {
		// Create the alert construction
		AlertDialog.Builder caution = new AlertDialog.Builder(this);
		caution.setTitle(R.string.warning);
		caution.setIcon(android.R.drawable.ic_dialog_alert);
		caution.setMessage(R.string.full_mode_noti);

		// Define the yes button
		caution.setPositiveButton(R.string.accept,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {
						HudNetworkManager hudNetworkManager = hudApplication.hudNetworkManager.hudNetworkManager;
						FullScreenCommandPacket fullScreenCommandPacket = new FullScreenCommandPacket();
						fullScreenCommandPacket.setFullScreen(true);
						mCydeviaScreenTxt.setEnabled(true);
						hudNetworkManager.sendPacket(fullScreenCommandPacket);
					}
				});
		caution.setNegativeButton(R.string.dismiss,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.cancel();
						mCydeviaScreen_sw.setChecked(false);
					}
				});
		caution.show();

	}

	/**
	 * Returns whether connectGatt accepted the request; the connection result itself arrives later
	 * in onConnectionStateChange. The device lookup used for logging sits in a try so that a bad
	 * stored address cannot throw out of here.
	 */
	private boolean connectBLE(boolean isReconnect) {
		LogWrapper.d(TAG, "connectBLE ");

		HudError hudError = hudApplication.hudNetworkManager.connectGatt(hudApplication.getDeviceAddress(), isReconnect);

		if (hudError != HudError.SUCCESS) {
			try {
				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(hudApplication.getDeviceAddress());
				LogWrapper.w(TAG, "Can't connect to bluetooth gatt. deviceName[" + remoteDevice.getName() + "], deviceAddress[" + hudApplication.getDeviceAddress() + "] hudError : " + hudError);
			} catch (Exception e) {

			}

			return false;
		}

		return true;
	}

	/**
	 * Runs on every network-service restart. Clearing first keeps one handler per class, and the
	 * filter is built from the same keys, so the packets delivered match the handlers present.
	 */
	private void setupPacketReceiver() {
		// clear current packet handlers
		hudPacketHandler.clear();

		//registry packet handlers
		hudPacketHandler.put(HudVersionEventPacket.class, new IPacketHandle<HudVersionEventPacket>() {
			@Override
			public void onPacketReceived(HudVersionEventPacket packet, Context context) {
				hudApplication.setHudVersion(packet.getHudVersion());
				// The version string is "product&version", for example "CYDEVIA-HUD&1.1.6" gives
				// product CYDEVIA-HUD and firmware 1.1.6. A string without '&' would make
				// versions[1] throw below.
				String[] versions = packet.getHudVersion().split("&");
				hudApplication.setProductName(versions[0]);

				if (mIsTBTAllDevice) {

					// Navigation is offered when the locale country is "KR" or the default time
					// zone is "Asia/Seoul".
					String timeZone = TimeZone.getDefault().getID();

					if (hudApplication.getNationalCode().equals("KR")
							|| timeZone.equals("Asia/Seoul") == true) {
						mTbtBtn.setVisibility(View.VISIBLE);
					} else {
						mTbtBtn.setVisibility(View.GONE);
					}
				} else {
					if (hudApplication.getProductName().equals(
							CYDEVIA_PRITABEX_MTR)) {
						mTbtBtn.setVisibility(View.VISIBLE);
					} else {
						mTbtBtn.setVisibility(View.GONE);

					}

				}

				boolean isAbleCydeviaCast;
				// CydeviaCast is allowed for these two products only when compareVer(minimum,
				// firmware) > 0; any other product always allows it.
				if(CYDEVIA_HUD.compareTo(versions[0]) == 0) {
					isAbleCydeviaCast = hudApplication.compareVer("1.1.5", versions[1]) > 0;
				} else if(CYDEVIA_CAMERA.compareTo(versions[0]) == 0) {
					isAbleCydeviaCast = hudApplication.compareVer("1.1.0", versions[1]) > 0;
				} else {
					isAbleCydeviaCast = true;
				}

				// When guidance comes from the navigation app and the mode is navigation or HUD,
				// the app's service is bound on connect if it is not bound already. This is where
				// a choice made while the HUD was away takes effect.
				if (mNaviMode == NAVIGATION_MODE_TMAP
						&& (mCydeviaMode == 0x09 || mCydeviaMode == 0x7)) {
					mNaviMode = NAVIGATION_MODE_TMAP;
					if (tmapService == null) {
						startTmapSevice();
					}
				}

				if(isAbleCydeviaCast) {
					mHudCydeviaCast_sw.setEnabled(true);
				} else {
					mHudCydeviaCast_sw.setChecked(false);
					mHudCydeviaCast_sw.setEnabled(false);
					Toast.makeText(
							getApplicationContext(),
							"CydeviaCast does not work. Please update HUD.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		hudPacketHandler.put(UartConnectionEventPacket.class, new IPacketHandle<UartConnectionEventPacket>() {
			@Override
			public void onPacketReceived(UartConnectionEventPacket packet, Context context) {

				// Already connected means this is a keep-alive: the 12 s timeout is re-armed and a
				// keep-alive is sent back.
				if (hudApplication.isHudConnect() == true) {
					// HUD Reconnect or KeepAlive
					mHUDCheckHandler.removeCallbacks(mHudHeartBeatTask);
					mHUDCheckHandler.postDelayed(mHudHeartBeatTask, 12 * 1000);

					KeepAliveCommandPacket keepAliveCommandPacket = new KeepAliveCommandPacket();
					hudApplication.hudNetworkManager.sendPacket(keepAliveCommandPacket);

				} else {
					// First event after GATT connects: the full configuration is sent. If any step
					// fails, GATT is dropped and the UI shows disconnected.
					if (applyHUDSettings() == true) {

						// A reported mode of -1 also clears the Wi-Fi STA flag and stops casting
						// before the hotspot is set up again.
						if (packet.getCydeviaMode() == -1) {
							hudApplication.setWifiSTAConnected(false);
							setCast(false);

							if(mWifiApManager == null && isWifiMode() == false) {
								mWifiApManager = new WiFiApManager(getApplicationContext(), mWifiApHandler);
							}
						}

						updateHudStatus(true);

						if (!isWifiMode()) {
							if (mIsHotspotAuto) {
								startWifiApMode();
							} else {
								if (mCydeviaMode == 0x4) {
									startWifiApMode();
								}
							}
						} else {
							startWifiMode();
						}

						mCloseCydeviaCastHandler.removeCallbacks(mCloseCydeviaCastTask);
					} else {
						hudApplication.hudNetworkManager.disconnectGatt();
						updateHudStatus(false);
					}

				}
			}
		});

		// Does nothing, but its class is still added to the filter.
		hudPacketHandler.put(CydeviaAppConnectionEventPacket.class, new IPacketHandle<CydeviaAppConnectionEventPacket>() {
			@Override
			public void onPacketReceived(CydeviaAppConnectionEventPacket packet, Context context) {
			}
		});

		hudPacketHandler.put(CydeviaAppStartEventPacket.class, new IPacketHandle<CydeviaAppStartEventPacket>() {
			@Override
			public void onPacketReceived(CydeviaAppStartEventPacket packet, Context context) {
				// A report that the HUD app is not running re-evaluates casting through
				// setCydeviaCast, which prompts for capture or stops the cast.
				if (packet.isCydeviaAppStart() == false) {
					setCydeviaCast();
				}
			}
		});

		hudPacketHandler.put(WifiSTAStatusEventPacket.class, new IPacketHandle<WifiSTAStatusEventPacket>() {
			@Override
			public void onPacketReceived(WifiSTAStatusEventPacket packet, Context context) {
				LogWrapper.e(TAG, "status : " + packet.getStatus() + ", address : " + packet.getAddress());
				// Status 1 with an address means the HUD joined Wi-Fi. The address is stored for
				// discovery, and in mode 0x6 it is also broadcast.
				if (packet.getAddress() != null && packet.getStatus() == 1) {

					mAniConnectImage.setVisibility(View.VISIBLE);
					mAniConnectImage.startAnimation(mHudConnectAni);
					hudApplication.setWifiSTAAddress(packet.getAddress());
					hudApplication.setWifiSTAConnected(true);
					if (mCydeviaMode == 0x6) {

						sendTBTVisibleMsg(TBT_ACTION_HUD_ID,
								packet.getAddress());
					} else if (mCydeviaMode == 0x9) {
						// TBT Mode

					} else if (mCydeviaMode == 0x4) {
					}

				} else {

					if (packet.getStatus() == 6) {
						/*
						 * IDLE state
						 */
					} else if (packet.getStatus() == 4) {
						/*
						 * TIMEOUT state
						 */
						Log.e(TAG, "WifiSTA timeout");
					} else {

						// Any status other than 1 with an address, 6 or 4 ends casting and clears
						// the Wi-Fi indicator and flag.
						setCast(false);

						mAniConnectImage.clearAnimation();
						mAniConnectImage.setVisibility(View.GONE);
						hudApplication.setWifiSTAConnected(false);
					}
				}

			}

		});

		hudPacketHandler.put(OBDIIVersionEventPacket.class, new IPacketHandle<OBDIIVersionEventPacket>() {
			@Override
			public void onPacketReceived(OBDIIVersionEventPacket packet, Context context) {
				Log.e(TAG, "main obd version : " + packet.getVersion());
				hudApplication.setOBDIIVersion(packet.getVersion());
			}
		});

		hudPacketHandler.put(OBDIIStatusEventPacket.class, new IPacketHandle<OBDIIStatusEventPacket>() {
			@Override
			public void onPacketReceived(OBDIIStatusEventPacket packet, Context context) {
				// Status 2 marks OBD-II connected and 1 disconnected; other values leave the flag
				// unchanged.
				if (packet.getStatus() == 2) {
					hudApplication.setOBDIIConnected(true);
				} else if (packet.getStatus() == 1) {
					hudApplication.setOBDIIConnected(false);
				}

			}

		});

		//add filter
		HudPacketFilter filter = new HudPacketFilter();
		for(Class clz : hudPacketHandler.keySet()) {
			filter.addFilter(clz);
		}

		//register listen handler for 2 kind of event (1 : GATT State Changed 2 : packet received)
		if(hudApplication.hudNetworkManager != null) {
            hudApplication.hudNetworkManager.registerGattStateChangeListener(this);
            hudApplication.hudNetworkManager.registerOnPacketReceiveListener(this, filter);
        }
	}

	/**
	 * Connecting enables GPS, updates the flags and UI, arms the 10 s heartbeat timeout and sends
	 * the first keep-alive. Disconnecting does not cancel the heartbeat task.
	 */
	private void updateHudStatus(boolean isConnect) {
		LogWrapper.i(TAG, "updateHudStatus " + isConnect);

		if (isConnect == true) {
			if (hudApplication.setGpsEnable(true) == false) {
				hudApplication.showGpsEnableDialog(this, REQUEST_ENABLE_GPS);
			}

			hudApplication.setHudConnect(true);

			mHud_enable_txt.setEnabled(true);
			mBT_sw.setChecked(true);
			mHudConnect_txt.setEnabled(true);
			mHudConnect_txt.setText(getResources().getString(
					R.string.hud_connect));
			mConnectImage.setBackgroundResource(R.drawable.ico_connect);

			mHUDCheckHandler.removeCallbacks(mHudHeartBeatTask);
			mHUDCheckHandler.postDelayed(mHudHeartBeatTask, 10 * 1000); // 10초
																		// 넘기면
																		// Disconnect
			KeepAliveCommandPacket keepAliveCommandPacket = new KeepAliveCommandPacket();
			hudApplication.hudNetworkManager.sendPacket(keepAliveCommandPacket);

		} else {

			// The Wi-Fi indicator is cleared only when the STA flag is set, but the flag itself is
			// left as it is here.
			if (hudApplication.isWifiSTAConnected() == true) {
				mAniConnectImage.clearAnimation();
				mAniConnectImage.setVisibility(View.GONE);
			}

			hudApplication.setGpsEnable(false);
			hudApplication.setHudConnect(false);
			mHudConnect_txt.setEnabled(false);
			mHudConnect_txt.setText(getResources().getString(
					R.string.hud_disconnect));
			mConnectImage.setBackgroundResource(R.drawable.ico_disconnect);

		}

	}

	private boolean applyHUDSettings() {
		// During a firmware download it returns true without sending, so the UART handler still
		// marks the HUD connected. Otherwise packets go out in order, and the first failed send
		// returns false without sending the rest.
		HudNetworkManager hudNetworkManager = hudApplication.hudNetworkManager.hudNetworkManager;

		SharedPreferences settings = hudApplication.settings;
		if(hudApplication.getIsDownload()){
			return true;
		}

		// Time Zone & system current time (초기화)
		Calendar calendar = Calendar.getInstance();
		SystemTimeCommandPacket systemTimePacket = new SystemTimeCommandPacket();
		systemTimePacket.setTimeInMillis(calendar.getTimeInMillis());
		systemTimePacket.setTimeZoneId(calendar.getTimeZone().getID());
		if (hudNetworkManager.sendPacket(systemTimePacket) == false) {
			return false;
		}

		// Display Backlight (초기화)
		DisplayBrightnessCommandPacket displayBrightnessCommandPacket = new DisplayBrightnessCommandPacket();
		displayBrightnessCommandPacket.setBacklightEnabled(settings.getBoolean("brightness_enable_pref", true));
		if (hudNetworkManager.sendPacket(displayBrightnessCommandPacket) == false) {
			return false;
		}

		// Brightness Mode (초기화) 0: Manual, 1:Auto
		BrightnessModeCommandPacket brightnessModeCommandPacket = new BrightnessModeCommandPacket();
		brightnessModeCommandPacket.setAutoMode(settings.getBoolean("brightness_auto_pref", true));
		if (hudNetworkManager.sendPacket(brightnessModeCommandPacket) == false) {
			return false;
		}

		// Auto Brightness Daytime Level (초기화)
		DayTimeBrightnessCommandPacket dayTimeBrightnessCommandPacket = new DayTimeBrightnessCommandPacket();
		// Day and night levels are sent 51 above the stored value; the defaults 208 and 47 go out
		// as 259 and 98.
		dayTimeBrightnessCommandPacket.setBrightness(settings.getInt("brightness_daytime_pref", 208) + 51);
		if (hudNetworkManager.sendPacket(dayTimeBrightnessCommandPacket) == false) {
			return false;
		}

		// Auto Brightness Nighttime Level (초기화)
		NightTimeBrightnessCommandPacket nightTimeBrightnessCommandPacket = new NightTimeBrightnessCommandPacket();
		nightTimeBrightnessCommandPacket.setBrightness(settings.getInt("brightness_nighttime_pref", 47) + 51);
		if (hudNetworkManager.sendPacket(nightTimeBrightnessCommandPacket) == false) {
			return false;
		}

		// Manual Brightness Level (초기화)
		ManualBrightnessCommandPacket manualBrightnessCommandPacket = new ManualBrightnessCommandPacket();
		manualBrightnessCommandPacket.setBrightness(settings.getInt("brightness_manual_pref", 255));
		if (hudNetworkManager.sendPacket(manualBrightnessCommandPacket) == false) {
			return false;
		}

		// Brightness Minimum Level (초기화)
		MinBrightnessCommandPacket minBrightnessCommandPacket = new MinBrightnessCommandPacket();
		minBrightnessCommandPacket.setBrightness(settings.getInt("brightness_auto_brightness_min_pref", 51));
		minBrightnessCommandPacket.setShowSetting(false);
		if (hudNetworkManager.sendPacket(minBrightnessCommandPacket) == false) {
			return false;
		}

		// Soft Brightness Minimum Level (초기화)
		SoftMinBrightnessCommandPacket softMinBrightnessCommandPacket = new SoftMinBrightnessCommandPacket();
		softMinBrightnessCommandPacket.setBrightness(settings.getInt("brightness_soft_brightness_min_pref", 100));
		softMinBrightnessCommandPacket.setShowSetting(false);
		if (hudNetworkManager.sendPacket(softMinBrightnessCommandPacket) == false) {
			return false;
		}

		// CydeviaCast Brightness Minimum Level (초기화)
		CydeviaCastMinBrightnessCommandPacket cydeviaCastMinBrightnessCommandPacket = new CydeviaCastMinBrightnessCommandPacket();
		// The CydeviaCast minimum is sent shifted down by 100, so the default 100 goes out as 0 and
		// a stored 150 goes out as 50.
		cydeviaCastMinBrightnessCommandPacket.setBrightness((settings.getInt("brightness_auto_kiviccast_brightness_min_pref", 100) - 100));
		cydeviaCastMinBrightnessCommandPacket.setShowSetting(false);
		if (hudNetworkManager.sendPacket(cydeviaCastMinBrightnessCommandPacket) == false) {
			return false;
		}

		// Display Time Option (초기화)
		DisplayTimeCommandPacket displayTimeCommandPacket = new DisplayTimeCommandPacket();
		displayTimeCommandPacket.setEnable(mHudTime_sw.isChecked());
		if (hudNetworkManager.sendPacket(displayTimeCommandPacket) == false) {
			return false;
		}

		// Display Time United (초기화)
		DisplayTimeAmPmCommandPacket displayTimeAmPmCommandPacket = new DisplayTimeAmPmCommandPacket();
		displayTimeAmPmCommandPacket.setAmPmEnable(mIsAmpm);
		if (hudNetworkManager.sendPacket(displayTimeAmPmCommandPacket) == false) {
			return false;
		}

		// Display Speed Infomation Visible Option (초기화)
		DisplaySpeedCommandPacket displaySpeedCommandPacket = new DisplaySpeedCommandPacket();
		displaySpeedCommandPacket.setSpeedInformationVisible(settings.getBoolean("cydevia_display_speed_pref", true));
		if (hudNetworkManager.sendPacket(displaySpeedCommandPacket) == false) {
			return false;
		}

		// Display Speed Unit Option (초기화)
		DisplaySpeedUintsCommandPacket displaySpeedUnitCommandPacket = new DisplaySpeedUintsCommandPacket();
		displaySpeedUnitCommandPacket.setType(settings.getInt("cydevia_display_speed_units_pref", 0));
		if (hudNetworkManager.sendPacket(displaySpeedUnitCommandPacket) == false) {
			return false;
		}

		// KeyStone Value (초기화)
		KeyStoneCommandPacket keyStoneCommandPacket = new KeyStoneCommandPacket();
		keyStoneCommandPacket.setKeyStone(settings.getFloat("cydevia_keystone_pref", 0));
		if (hudNetworkManager.sendPacket(keyStoneCommandPacket) == false) {
			return false;
		}

		// HUD Size (초기화)
		LayoutSizeCommandPacket layoutSizeCommandPacket = new LayoutSizeCommandPacket();
		layoutSizeCommandPacket.setLayoutSize(settings.getFloat("cydevia_hud_scale_pref", 0));
		if (hudNetworkManager.sendPacket(layoutSizeCommandPacket) == false) {
			return false;
		}

		// Display mode Option(Fullscreen) (초기화)
		FullScreenCommandPacket fullScreenCommandPacket = new FullScreenCommandPacket();
		fullScreenCommandPacket.setFullScreen(mCydeviaScreen_sw.isChecked());
		if (hudNetworkManager.sendPacket(fullScreenCommandPacket) == false) {
			return false;
		}

		// Notification Exposure Time (초기화)
		NotiTimeoutCommandPacket notiTimeoutCommandPacket = new NotiTimeoutCommandPacket();
		notiTimeoutCommandPacket.setTimeout(settings.getInt("cydevia_noti_exposure_time_pref", 5));
		if (hudNetworkManager.sendPacket(notiTimeoutCommandPacket) == false) {
			return false;
		}

		// Display Notification Option (초기화)
		DisplayNotificationCommandPacket displayNotificationCommandPacket = new DisplayNotificationCommandPacket();
		displayNotificationCommandPacket.setEnable(settings.getBoolean("cydevia_display_notification_pref", true));
		if (hudNetworkManager.sendPacket(displayNotificationCommandPacket) == false) {
			return false;
		}

		DisplayNotificationInitSettingCommandPacket displayNotificationInitSettingCommandPacket = new DisplayNotificationInitSettingCommandPacket();
		if (hudNetworkManager.sendPacket(displayNotificationInitSettingCommandPacket) == false) {
			return false;
		}

		/*
		 * Default 전송
		 */
		// Incoming Call Option (초기화)
		DisplayNotificationSettingCommandPacket defaultIncomeingCallPacket = DisplayNotificationSettingCommandPacket.getDefaultCallSettingPacket();
		defaultIncomeingCallPacket.setEnable(settings.getBoolean("call_pref", true));
		if (hudNetworkManager.sendPacket(defaultIncomeingCallPacket) == false) {
			return false;
		}

		// Music Option (초기화)
		DisplayNotificationSettingCommandPacket defaultMusicPacket = DisplayNotificationSettingCommandPacket.getDefaultMusicSettingPacket();
		defaultMusicPacket.setEnable(settings.getBoolean("music_pref", true));
		if (hudNetworkManager.sendPacket(defaultMusicPacket) == false) {
			return false;
		}

		// SMS Option (초기화)
		DisplayNotificationSettingCommandPacket defaultSMSPacket = DisplayNotificationSettingCommandPacket.getDefaultSmsSettingPacket();
		defaultSMSPacket.setEnable(settings.getBoolean("sms_pref", true));
		if (hudNetworkManager.sendPacket(defaultSMSPacket) == false) {
			return false;
		}

		// KakaoTalk Option (초기화)
		DisplayNotificationSettingCommandPacket defaultKakaoTalkPacket = DisplayNotificationSettingCommandPacket.getDefaultKakaotalkSettingPacket();
		defaultKakaoTalkPacket.setEnable(settings.getBoolean("kakao_pref", true));
		if (hudNetworkManager.sendPacket(defaultKakaoTalkPacket) == false) {
			return false;
		}

		// Facebook Option (초기화)
		DisplayNotificationSettingCommandPacket defaultFacebookPacket = DisplayNotificationSettingCommandPacket.getDefaultFacebookSettingPacket();
		defaultFacebookPacket.setEnable(settings.getBoolean("facebook_pref", true));
		if (hudNetworkManager.sendPacket(defaultFacebookPacket) == false) {
			return false;
		}

		// WhatsApp Option (초기화)
		DisplayNotificationSettingCommandPacket defaultWhatsAppPacket = DisplayNotificationSettingCommandPacket.getDefaultWhatsAppSettingPacket();
		defaultWhatsAppPacket.setEnable(settings.getBoolean("whatsapp_pref", true));
		if (hudNetworkManager.sendPacket(defaultWhatsAppPacket) == false) {
			return false;
		}

		// WeChat Option (초기화)
		DisplayNotificationSettingCommandPacket defaultWeChatPacket = DisplayNotificationSettingCommandPacket.getDefaultWechatSettingPacket();
		defaultWeChatPacket.setEnable(settings.getBoolean("wechat_pref", true));
		if (hudNetworkManager.sendPacket(defaultWeChatPacket) == false) {
			return false;
		}

		// Line Option (초기화)
		DisplayNotificationSettingCommandPacket defaultLinePacket = DisplayNotificationSettingCommandPacket.getDefaultLineSettingPacket();
		defaultLinePacket.setEnable(settings.getBoolean("line_pref", true));
		if (hudNetworkManager.sendPacket(defaultLinePacket) == false) {
			return false;
		}

		// Skype_pref Option (초기화)
		DisplayNotificationSettingCommandPacket defaultSkypeMessengerPacket = DisplayNotificationSettingCommandPacket.getDefaultSkypeMessengerSettingPacket();
		defaultSkypeMessengerPacket.setEnable(settings.getBoolean("skype_pref", true));
		if (hudNetworkManager.sendPacket(defaultSkypeMessengerPacket) == false) {
			return false;
		}

		// Viber_pref Option (초기화)
		DisplayNotificationSettingCommandPacket defaultViberPacket = DisplayNotificationSettingCommandPacket.getDefaultViberSettingPacket();
		defaultViberPacket.setEnable(settings.getBoolean("viber_pref", true));
		if (hudNetworkManager.sendPacket(defaultViberPacket) == false) {
			return false;
		}

		// Tango_pref Option (초기화)
		DisplayNotificationSettingCommandPacket defaultTangoPacket = DisplayNotificationSettingCommandPacket.getDefaultTangoSettingPacket();
		defaultTangoPacket.setEnable(settings.getBoolean("tango_pref", true));
		if (hudNetworkManager.sendPacket(defaultTangoPacket) == false) {
			return false;
		}

		// Nimbuzz_pref Option (초기화)
		DisplayNotificationSettingCommandPacket defaultNimbuzzPacket = DisplayNotificationSettingCommandPacket.getDefaultNimbuzzSettingPacket();
		defaultNimbuzzPacket.setEnable(settings.getBoolean("nimbuzz_pref", true));
		if (hudNetworkManager.sendPacket(defaultNimbuzzPacket) == false) {
			return false;
		}

		// Kik_pref Option (초기화)
		DisplayNotificationSettingCommandPacket defaultKikPacket = DisplayNotificationSettingCommandPacket.getDefaultKikSettingPacket();
		defaultKikPacket.setEnable(settings.getBoolean("kik_pref", true));
		if (hudNetworkManager.sendPacket(defaultKikPacket) == false) {
			return false;
		}

		// Telegram_pref Option (초기화)
		DisplayNotificationSettingCommandPacket defaultTelegramPacket = DisplayNotificationSettingCommandPacket.getDefaultTelegramSettingPacket();
		defaultTelegramPacket.setEnable(settings.getBoolean("telegram_pref", true));
		if (hudNetworkManager.sendPacket(defaultTelegramPacket) == false) {
			return false;
		}

		// Display Speed Color Option (초기화)
		DisplaySpeedColorCommandPacket displaySpeedColorCommandPacket = new DisplaySpeedColorCommandPacket();
		displaySpeedColorCommandPacket.setSpeedColor(settings.getInt("cydevia_display_speed_color_pref", 0xFFFFFFFF));
		if (hudNetworkManager.sendPacket(displaySpeedColorCommandPacket) == false) {
			return false;
		}

		// Display Theme Option (초기화)
		DisplayThemeCommandPacket displayThemeCommandPacket = new DisplayThemeCommandPacket();
		displayThemeCommandPacket.setTheme(settings.getInt("cydevia_display_theme_pref", DisplayThemeCommandPacket.HUD_THEME_AMBER));
		if (hudNetworkManager.sendPacket(displayThemeCommandPacket) == false) {
			return false;
		}

		// OBDII command 전송
		OBDIICommandPacket obdiiCommandPacket = new OBDIICommandPacket();
		obdiiCommandPacket.setConnect(settings.getBoolean("cydevia_obdii_enable_pref", false));
		if (hudNetworkManager.sendPacket(obdiiCommandPacket) == false) {
			return false;
		}

		/******
		 * speed Correction Value (초기화)
		 ******/
		SpeedCorrectionCommandPacket speedCorrectionCommandPacket = new SpeedCorrectionCommandPacket();
		speedCorrectionCommandPacket.setOBDspeedCorrection(settings.getFloat("cydevia_obd_speed_correction_pref", 1f));
		speedCorrectionCommandPacket.setGPSSpeedCorrection(settings.getFloat("cydevia_gps_speed_correction_pref", 1f));
		if (hudNetworkManager.sendPacket(speedCorrectionCommandPacket) == false) {
			return false;
		}

		// OBDII custom select (초기화)
		OBDIICustomItemCommandPacket obdiiCustomItemCommandPacket = new OBDIICustomItemCommandPacket();

		// 첫번째
		obdiiCustomItemCommandPacket.setObdPosition(0);
		obdiiCustomItemCommandPacket.setObdItemIndex(settings.getInt("cydevia_obd_one_item_pref", 0x01));
		hudApplication.hudNetworkManager.sendPacket(obdiiCustomItemCommandPacket);
		// 두번째
		obdiiCustomItemCommandPacket.setObdPosition(1);
		obdiiCustomItemCommandPacket.setObdItemIndex(settings.getInt("cydevia_obd_two_item_pref", 0x02));
		hudApplication.hudNetworkManager.sendPacket(obdiiCustomItemCommandPacket);
		// 세번째
		obdiiCustomItemCommandPacket.setObdPosition(2);
		obdiiCustomItemCommandPacket.setObdItemIndex(settings.getInt("cydevia_obd_three_item_pref", 0x03));
		hudApplication.hudNetworkManager.sendPacket(obdiiCustomItemCommandPacket);

		// speed gauge Option (초기화)
		DisplaySpeedGaugeCommandPacket displaySpeedGaugeCommandPacket = new DisplaySpeedGaugeCommandPacket();
		displaySpeedGaugeCommandPacket.setSpeedInformationVisible(settings.getBoolean("cydevia_display_speed_gauae_pref", true));
		if (hudNetworkManager.sendPacket(displaySpeedGaugeCommandPacket) == false) {
			return false;
		}

		// Display Speed WarningOption (초기화)
		DisplaySpeedWarningCommandPacket displaySpeedWarningCommandPacket = new DisplaySpeedWarningCommandPacket();
		displaySpeedWarningCommandPacket.setSpeedThreshold(settings.getInt("cydevia_display_speed_warning_pref", 100));
		if (hudNetworkManager.sendPacket(displaySpeedWarningCommandPacket) == false) {
			return false;
		}

		GpsSignalWeekCommandPacket gpsSignalWeekCommandPacket = new GpsSignalWeekCommandPacket();
		gpsSignalWeekCommandPacket.setGpsSignalWeek(hudApplication.getGpsSignalWeek());
		if (hudNetworkManager.sendPacket(gpsSignalWeekCommandPacket) == false) {
			return false;
		}

		// On API 26 and later the manager's credentials are replaced by the stored ones, which may
		// be null. The station packet below is sent only when a password is present, and its
		// result is not checked.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mWifiApManager.setSsid(mOreoHotspotSSID);
			mWifiApManager.setPassword(mOreoHotspotPW);
		}
		if (!TextUtils.isEmpty(mWifiApManager.getPassword())) {
			WifiSTAModeCommandPacket wifiSTAModeCommandPacket = new WifiSTAModeCommandPacket();
			wifiSTAModeCommandPacket.setSsid(mWifiApManager.getSsid());
			wifiSTAModeCommandPacket.setPassword(mWifiApManager.getPassword());
			wifiSTAModeCommandPacket.setSecurity(2);
			hudNetworkManager.sendPacket(wifiSTAModeCommandPacket);

		}

		// The mode goes out last, after every setting it may depend on.
		CydeviaModeCommandPacket cydeviaModeCommandPacket = new CydeviaModeCommandPacket();
		cydeviaModeCommandPacket.setMode(mCydeviaMode);
		if (hudNetworkManager.sendPacket(cydeviaModeCommandPacket) == false) {
			return false;
		}

		return true;
	}

	/**
	 * Sends a system-wide broadcast with the address in the "id" extra.
	 */
	private void sendTBTVisibleMsg(String action, String address) {
		Intent intent = new Intent(action);
		intent.putExtra("id", address);
		this.sendBroadcast(intent);
	}

	@Override
	public void onClick(View view) {

       // Clicks are refused with a toast until the network service has created the manager.
       if(hudApplication.hudNetworkManager == null) {
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.system_ready),
					Toast.LENGTH_SHORT).show();
			return;
        }

        HudNetworkManager hudNetworkManager = hudApplication.hudNetworkManager.hudNetworkManager;

		// Every control below is blocked while the bound NotificationService reports no
		// connection, including the Bluetooth switch.
		if (mRCService != null && !mRCService.getConnect()) {
			// If the user hasn't enabled our NotificationListener,
			// sic them to that page.
			showNotificationSettingsAlert();
			return;
		}

		switch (view.getId()) {
		case R.id.android_hud:
			mHudCydeviaCast_sw.setChecked(false);
			// The mode packet is sent only on a real change. setCydeviaCast still runs every time,
			// which stops a running cast.
			if (mCydeviaMode != 0x07) {
				mCydeviaMode = 0x07;
				CydeviaModeCommandPacket cydeviaModeCommandPacket = new CydeviaModeCommandPacket();
				cydeviaModeCommandPacket.setMode(mCydeviaMode);
				hudNetworkManager.sendPacket(cydeviaModeCommandPacket);

				mModeSelectTxt.setText(R.string.cydevia_hud_title);

				if (mIsHotspotAuto) {
					startWifiApMode();
				} else {
					stoptWifiApMode();
				}

			} 
			setCydeviaCast();

			hudApplication.setHUDMode(mCydeviaMode);

			break;
		case R.id.android_cydevia_cast:
			mHudCydeviaCast_sw.setChecked(true);
			// The mode packet and hotspot start happen only on a real change. Casting itself is
			// not requested here.
			if (mCydeviaMode != 0x04) {
				mCydeviaMode = 0x04;

				CydeviaModeCommandPacket cydeviaModeCommandPacket = new CydeviaModeCommandPacket();
				cydeviaModeCommandPacket.setMode(mCydeviaMode);
				hudNetworkManager.sendPacket(cydeviaModeCommandPacket);

				mModeSelectTxt.setText(R.string.cydevia_cast_title);
				// Starting CydeviaCast turns the hotspot on whatever mIsHotspotAuto says.
				startWifiApMode();

			}
			hudApplication.setHUDMode(mCydeviaMode);
			break;
		case R.id.android_tbt:
			mHudCydeviaCast_sw.setChecked(false);
			// Same pattern as the HUD button: the packet and hotspot action run only on a real
			// change, and setCydeviaCast stops any running cast because the mode is no longer 0x4.
			if (mCydeviaMode != 0x09) {
				mCydeviaMode = 0x09;

				CydeviaModeCommandPacket cydeviaModeCommandPacket = new CydeviaModeCommandPacket();
				cydeviaModeCommandPacket.setMode(mCydeviaMode);
				hudNetworkManager.sendPacket(cydeviaModeCommandPacket);

				mModeSelectTxt.setText(R.string.navigation_name);
				if (mIsHotspotAuto) {
					startWifiApMode();
				} else {
					stoptWifiApMode();
				}

			}
			setCydeviaCast();

			hudApplication.setHUDMode(mCydeviaMode);
			break;
		case R.id.time_back_btn:
			mHudMainLayout.setVisibility(View.VISIBLE);
			mHudTimeLayout.setVisibility(View.GONE);
			break;
		case R.id.mode_back_btn:
			mHudMainLayout.setVisibility(View.VISIBLE);
			mHudModeLayout.setVisibility(View.GONE);
			// Leaving the mode page saves the hotspot fields, the same way the back key does.
			saveHotspot();
			break;
		case R.id.hidden_btn:
			Log.e(TAG, "push hidden button");
			setHiddenMenu();

			break;
		case R.id.guide_info_btn:
			startActivity(new Intent(HudMainActivity.this, HudGuide.class));
			break;
		case R.id.hud_mode_layout:
			mHudMainLayout.setVisibility(View.GONE);
			mHudModeLayout.setVisibility(View.VISIBLE);

			// The fields are refilled from the stored credentials each time the page opens,
			// discarding edits that were not saved.
			mHotspotSsidEtx.setText(mOreoHotspotSSID);
			mHotspotPWEtx.setText(mOreoHotspotPW);
			if (mOreoHotspotSSID == null || mOreoHotspotPW == null) {
				mHotspotContentTxt.setText(R.string.hotspot_content);
			}

			break;
		case R.id.hud_time_settings_layout:
			mHudMainLayout.setVisibility(View.GONE);
			mHudTimeLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.bright_sound_btn:
			startActivity(new Intent(HudMainActivity.this, BrightnessControl.class));
			break;
		case R.id.notification_btn:
			startActivity(new Intent(HudMainActivity.this, NotificationControl.class));
			break;
		case R.id.key_stone_btn:
			startActivity(new Intent(HudMainActivity.this, KeyStoneControl.class));
			break;
		case R.id.obd2_btn:
			startActivity(new Intent(HudMainActivity.this, SpeedControl.class));
			break;
		case R.id.software_upgrade_btn:
			startActivity(new Intent(HudMainActivity.this,
					SoftwareUpdateActivity.class));
			break;
		case R.id.hud_sw:
			// Enables Bluetooth to communicate with the
			// remote Bluetooth device
			synchronized (this) {
				if (mBT_sw.isChecked()) {
					// Turning on only opens the device picker while GATT is down. The picked
					// address is connected in onResume after the result returns.
					if (hudApplication.hudNetworkManager.isGattDisconnectedOrDisconnecting()) {
						Intent newIntent = new Intent(HudMainActivity.this,
								DeviceListActivity.class);
						newIntent.putExtra("bluetooth_type", 0);
						startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
					}
				} else {
					// HUD Disconnect include HUD CydeviaCast
					HudDisconnectCommandPacket disconnectCommandPacket = new HudDisconnectCommandPacket();
					// The main thread sleeps 100 ms between sending the disconnect packet and
					// disconnecting GATT.
					hudApplication.hudNetworkManager.sendPacket(disconnectCommandPacket);

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					LogWrapper.d(TAG, "invoked closeGatt() result : " + hudApplication.hudNetworkManager.disconnectGatt());

					// Clearing the stored device stops onResume and hudNetworkServiceChanged from
					// reconnecting automatically.
					hudApplication.setGattInfo(null, null);
					if (hudApplication.isSupportingCydeviaCast() == true) {
						setCast(false);
					}

					updateHudStatus(false);

					if (hudApplication.isWifiSTAConnected() == true) {
						hudApplication.setWifiSTAConnected(false);
					}
					stoptWifiApMode();

					// The navigation service is unbound and its alive check cancelled, so nothing
					// tries to rebind while the HUD is off.
					mTmapAliveCheckHandler.removeCallbacks(mOreoTmapCheckTask);
					if (tmapService != null) {
						unbindService(TmapConnection);
						tmapService = null;
						mTmapStatus = TMAP_STATUS_DISCONNECTED;
					}

				}
				break;
			}
		case R.id.hud_time_sw:
			DisplayTimeCommandPacket displayTimeCommandPacket = new DisplayTimeCommandPacket();
			if (mHudTime_sw.isChecked()) {
				displayTimeCommandPacket.setEnable(true);
				mHudTimeTxt.setEnabled(true);
			} else {
				displayTimeCommandPacket.setEnable(false);
				mHudTimeTxt.setEnabled(false);
			}
			hudNetworkManager.sendPacket(displayTimeCommandPacket);
			break;
		case R.id.demo_sw:
			SpeedDemoCommandPacket speedDemoCommandPacket = new SpeedDemoCommandPacket();
			if (mDemo_sw.isChecked()) {
				speedDemoCommandPacket.setSpeedEmulating(true);
				mDemo_enable_txt.setEnabled(true);
			} else {
				speedDemoCommandPacket.setSpeedEmulating(false);
				mDemo_enable_txt.setEnabled(false);
			}
			hudNetworkManager.sendPacket(speedDemoCommandPacket);
			break;
		case R.id.cydevia_screen_sw:
			if (mCydeviaScreen_sw.isChecked()) {
				showFullScreenAlert();
			} else {
				FullScreenCommandPacket fullScreenCommandPacket = new FullScreenCommandPacket();
				fullScreenCommandPacket.setFullScreen(false);
				mCydeviaScreenTxt.setEnabled(false);
				hudNetworkManager.sendPacket(fullScreenCommandPacket);
			}
			break;
		case R.id.cydevia_cast_sw:
			// A mode packet is sent on every toggle, changed or not. Turning it on only selects
			// mode 0x4; turning it off also stops any running cast through setCydeviaCast.
			if (mHudCydeviaCast_sw.isChecked()) {
				mHudCydeviaCastTxt.setEnabled(true);
				mCydeviaMode = 0x04;
				mRGCydeviaMode.check(R.id.android_cydevia_cast);
				mModeSelectTxt.setText(R.string.cydevia_cast_title);
			} else {
				mHudCydeviaCastTxt.setEnabled(false);
				mCydeviaMode = 0x07;
				mRGCydeviaMode.check(R.id.android_hud);
				mModeSelectTxt.setText(R.string.cydevia_hud_title);
				setCydeviaCast();
			}
			hudApplication.setHUDMode(mCydeviaMode);
			// Cydevia mode Request
			CydeviaModeCommandPacket cydeviaModeCommandPacket = new CydeviaModeCommandPacket();
			cydeviaModeCommandPacket.setMode(mCydeviaMode);
			hudNetworkManager.sendPacket(cydeviaModeCommandPacket);
			break;

		case R.id.email_btn:
			sendDeveloperEmail();
			break;
		case R.id.navi_tmap_rb:
			if (mNaviMode == NAVIGATION_MODE_TMAP) {
				return;
			}
			mModeStatusTxt.setVisibility(View.INVISIBLE);
			mNaviMode = NAVIGATION_MODE_TMAP;
			saveSetting();
			// The app's service is bound now only if the HUD is connected; otherwise the version
			// handler binds it on the next connect.
			if (tmapService == null) {

				if (hudApplication.isHudConnect()) {
					startTmapSevice();
				}
			}
			break;
		case R.id.navi_onenavi_rb:
			if (mNaviMode == NAVIGATION_MODE_ONE_NAVI) {
				return;
			}
			mModeStatusTxt.setVisibility(View.INVISIBLE);
			// The service is not unbound here; mTmapDataTask stops rescheduling itself once it
			// sees ONE_NAVI.
			mNaviMode = NAVIGATION_MODE_ONE_NAVI;

			saveSetting();
			break;

		case R.id.am_pm_rb:
			setTimeType(true);
			break;
		case R.id.hour_rb:
			setTimeType(false);
			break;
		case R.id.onestore_tmap_rb:
			// The kind is saved at once but only used by the next startTmapSevice bind.
			mTmapKind = TMAP_KIND_ONESTORE;
			saveSetting();
			break;
		case R.id.google_tmap_rb:
			mTmapKind = TMAP_KIND_GOOGLE;
			saveSetting();
			break;
		case R.id.sound_test_sw:
			setSoundTest();
			break;
		case R.id.lcd_mode_sw:
			setLcdMode();
			break;
		}

	}

	/**
	 * Only on API 26 and later. Both fields must be filled, and prefs are written only when the
	 * values differ from those stored, with a toast confirming the save.
	 */
	private void saveHotspot() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		if (mHotspotSsidEtx.getText().toString().isEmpty()
				|| mHotspotPWEtx.getText().toString().isEmpty()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.hotspot_content), Toast.LENGTH_SHORT).show();

			return;
		}
		if (mOreoHotspotSSID != null && mOreoHotspotPW != null) {
			if (mOreoHotspotSSID.equals(mHotspotSsidEtx.getText().toString())
					&& mOreoHotspotPW.equals(mHotspotPWEtx.getText().toString())) {
				return;
			}

		}
		mOreoHotspotSSID = mHotspotSsidEtx.getText().toString();
		mOreoHotspotPW = mHotspotPWEtx.getText().toString();

		SharedPreferences.Editor editor = hudApplication.editor;
		editor.putString("cydevia_oreo_hotspot_ssid_pref", mOreoHotspotSSID);
		editor.putString("cydevia_oreo_hotspot_password_pref", mOreoHotspotPW);
		editor.commit();
		Toast.makeText(getApplicationContext(),
				getString(R.string.saved), Toast.LENGTH_SHORT).show();

	}

	/**
	 * Opens a share chooser for an HTML mail with the app log file attached. initView hides the
	 * button that leads here.
	 */
	private void sendDeveloperEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		String emailReciepients[] = { "developer1@mail.example",
				"developer2@mail.example" };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				emailReciepients);
		String emailSubject = "android_log";
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		String emailBody = "android log";
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(emailBody));
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri
				.parse("file:///sdcard/HudControl.log"));
		startActivity(emailIntent);

	}

	private OnClickListener settingListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the system page where the notification listener can be enabled.
			Intent settingIntent = new Intent(
					"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivity(settingIntent);
			mExitDialog.dismiss();

		}
	};

	private OnClickListener cancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mExitDialog.dismiss();

		}
	};  

	/**
	 * Each use of the network manager checks for null, because exit may be pressed before the
	 * service is ready. GATT is closed rather than just disconnected, and then the activity
	 * finishes.
	 */
	private OnClickListener exitOkListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			

			HudDisconnectCommandPacket disconnectCommandPacket = new HudDisconnectCommandPacket();
			if(hudApplication.hudNetworkManager != null) {
				hudApplication.hudNetworkManager.sendPacket(disconnectCommandPacket);
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if(hudApplication.hudNetworkManager != null) {
				LogWrapper.d(TAG, "invoked closeGatt() result : " + hudApplication.hudNetworkManager.closeGatt());
			}
			updateHudStatus(false);
			mExitDialog.dismiss();
			finish();
		}
	};

	private void exitApplicationDialog() {

		mExitDialog = new HudDialog(this, HudDialog.DIALOG_TYPE_NORMAL,
				getString(R.string.app_name),
				getString(R.string.app_exit_content), "Cancel",
				"Ok", cancelListener, exitOkListener);
		mExitDialog.show();

	}

	/**
	 * Reuses the mExitDialog field, so cancelListener and settingListener dismiss whichever of the
	 * two dialogs was shown last.
	 */
	public void showNotificationSettingsAlert() {
		mExitDialog = new HudDialog(this, HudDialog.DIALOG_TYPE_NORMAL,
				getString(R.string.permission_setting),
				getString(R.string.permission_content), "Cancel",
				"Setting", cancelListener, settingListener);
		mExitDialog.show();

	}

	// Binds NotificationService locally; mConnection then checks that the listener is enabled.
	private void startNotification() {
		Intent intent = new Intent(this, NotificationService.class);
		intent.setAction(NotificationService.ACTION_CUSTOM);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
			mRCService = binder.getService();

			if (!mRCService.getConnect()) {
				// If the user hasn't enabled our NotificationListener,
				// sic them to that page.
				showNotificationSettingsAlert();
			}
		}

		// mRCService keeps its last value after a disconnect, so onClick still checks the stale
		// instance.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	/**
	 * Handles one-navi messages on the main thread. Every path returns true, so no later callback
	 * sees the message. mTBTData keeps the last parcel across messages.
	 */
	private Handler.Callback mNaviHandlerCallback = new Handler.Callback() {
		NaviHUDData mTBTData;

		@Override
		public boolean handleMessage(Message msg) {
			// In navigation-app mode one-navi messages are dropped before any packet is built.
			if (mNaviMode == NAVIGATION_MODE_TMAP) {
				return true;
			}

			TBTOneNaviDataCommandPacket tbtPacket = new TBTOneNaviDataCommandPacket();

			switch (msg.what) {
			case oneNaviService.WHAT_ONE_NAVI_DISCONNECTED:
				hudApplication.setTBTConnected(false);
				mModeStatusTxt.setVisibility(View.INVISIBLE);
				tbtPacket.setIsConnected(false);
				tbtPacket.setNaviDisplayStatus(0);
				if (hudApplication.isHudConnect()) {
					hudApplication.hudNetworkManager.sendPacket(tbtPacket);
				}

				break;
			case oneNaviService.WHAT_ONE_NAVI_TBT_DATA:

				// The HUD version arrives in the version event; before it, guidance cannot be
				// checked against the firmware and is dropped.
				if (hudApplication.getHudVersion() == null) {
					Log.e(TAG, "WHAT_ONE_NAVI_TBT_DATA Hud Version is null");
					return true;
				}

				String[] versions = hudApplication.getHudVersion().split("&");
				hudApplication.setProductName(versions[0]);

				// For these two products the data is dropped and an update request shown while
				// compareVer("1.2.5", firmware) < 0.
				if (CYDEVIA_HUD.compareTo(versions[0]) == 0 || CYDEVIA_CAMERA.compareTo(versions[0]) == 0) {
                    if(hudApplication.compareVer("1.2.5", versions[1]) < 0) {
                        mModeStatusTxt.setVisibility(View.VISIBLE);
                        mModeStatusTxt.setText(R.string.request_hud_update);
                        return true;
                    }
				}

				Bundle bundle = msg.getData();
				// The bundle needs the parcel's class loader to rebuild NaviHUDData; without it
				// getParcelable cannot find the class.
				bundle.setClassLoader(NaviHUDData.class.getClassLoader());
				mTBTData = bundle.getParcelable("NAVIDATA_INZINIOUS");

				hudApplication.setTBTConnected(true);

				// In CydeviaCast mode the data is marked connected but not forwarded, and the status
				// text is hidden.
				if (mCydeviaMode == 0x4) {

					// CydeviaCast 상태
					mModeStatusTxt.setVisibility(View.INVISIBLE);
					break;

				}

				mModeStatusTxt.setVisibility(View.VISIBLE);
				mModeStatusTxt.setText(R.string.connected_navigation);

				// Missing data still leaves the status text showing connected but sends nothing.
				if (mTBTData == null) {
					return true;

				}

				// Guidance is forwarded only while the HUD is connected; otherwise the data is
				// parsed and discarded.
				if (hudApplication.isHudConnect()) {
					tbtPacket.setIsConnected(true);
					tbtPacket.setNaviDisplayStatus(mTBTData.getBasicData()
							.getNaviDisplayStatus());
					tbtPacket.setNaviStatus(mTBTData.getBasicData()
							.getNaviStatus());
					tbtPacket.setPosSpeed(mTBTData.getBasicData()
							.getPosSpeed());
					tbtPacket.setTotalDistance(mTBTData.getBasicData()
							.getTotalDistance());
					tbtPacket.setTotalTime(mTBTData.getBasicData()
							.getTotalTime());
					tbtPacket.setCurTbtDistance(mTBTData.getCurrentTbt()
							.getTbtDistance());
					tbtPacket.setCurTbtCode(mTBTData.getCurrentTbt()
							.getTbtCode());
					if (mTBTData.getCurrentTbt().getTbtName() == null) {
						tbtPacket.setCurTbtName("");

					} else {
						tbtPacket.setCurTbtName(mTBTData.getCurrentTbt()
								.getTbtName());

					}

					tbtPacket.setNextTbtDistance(mTBTData.getNextTbt()
							.getTbtDistance());
					tbtPacket.setNextTbtCode(mTBTData.getNextTbt().getTbtCode());
					tbtPacket.setIsSafe(mTBTData.getSafeData().getIsSafe());
					tbtPacket.setSafeCode(mTBTData.getSafeData().getSafeCode());
					tbtPacket.setSafeDistance(mTBTData.getSafeData()
							.getSafeDistance());
					tbtPacket.setSafeId(mTBTData.getSafeData().getSafeId());
					tbtPacket.setSafeSpeedLimit(mTBTData.getSafeData()
							.getSafeSpeedLimit());
					tbtPacket.setIsBlock(mTBTData.getSafeData().getIsBlock());
					tbtPacket.setBlockDistance(mTBTData.getSafeData()
							.getBlockDistance());
					tbtPacket.setBlockSpeed(mTBTData.getSafeData()
							.getBlockSpeed());

					// Lane fields are optional. Turn info is sent only for a lane count above 0,
					// and the extra and available lists send a count of 0 when absent or empty.
					if (mTBTData.getLaneData() != null) {
						tbtPacket.setIsLane(mTBTData.getLaneData().getIsLane());
						tbtPacket.setLaneDistance(mTBTData.getLaneData()
								.getLaneDistance());
						tbtPacket.setLaneCount(mTBTData.getLaneData()
								.getLaneCount());

						if (mTBTData.getLaneData().getLaneCount() > 0) {
							tbtPacket.setLaneTurnInfo(mTBTData.getLaneData()
									.getLaneTurnInfo());
						}
						if (mTBTData.getLaneData().getLaneEtcInfo() != null
								&& mTBTData.getLaneData().getLaneEtcInfo()
										.size() > 0) {
							tbtPacket.setLaneEtcCount(mTBTData.getLaneData()
									.getLaneEtcInfo().size());
							tbtPacket.setLaneEtcInfo(mTBTData.getLaneData()
									.getLaneEtcInfo());
						} else {
							tbtPacket.setLaneEtcCount(0);
						}
						if (mTBTData.getLaneData().getLaneAvailable() != null
								&& mTBTData.getLaneData().getLaneAvailable()
										.size() > 0) {
							tbtPacket.setLaneAvailableCount(mTBTData.getLaneData()
									.getLaneAvailable().size());
							tbtPacket.setLaneAvailable(mTBTData.getLaneData()
									.getLaneAvailable());
						} else {
							tbtPacket.setLaneAvailableCount(0);
						}
					}
					hudApplication.hudNetworkManager.sendPacket(tbtPacket);

				}
				break;
			default:
				break;
			}
			return true;
		}

	};

	/**
	 * Disconnect marks the HUD down, closes GATT and reconnects if the switch is still on. Connect
	 * resets packet state and sends a UART check; the HUD's UartConnectionEventPacket reply
	 * continues setup in its handler. A failed send drops GATT again.
	 */
	public void onConnectionStateChange(boolean isConnected, int status) {
		LogWrapper.d(TAG, "got onConnectionStateChange() connected : " + isConnected + ", status : " + status);

		if (isConnected == false) {

			updateHudStatus(false);
			hudApplication.hudNetworkManager.closeGatt();
			if (mBT_sw.isChecked())
				connectBLE(true);
		} else {
			hudApplication.hudNetworkManager.resetPacket();
			mHud_enable_txt.setEnabled(isConnected);
			mBT_sw.setChecked(isConnected);

			UartConnectionCheckCommandPacket uartConnectionCheckCommandPacket = new UartConnectionCheckCommandPacket();
			LogWrapper.d(TAG, "sendPacket() UartConnectionCheckCommandPacket" );
			boolean result = hudApplication.hudNetworkManager.sendPacket(uartConnectionCheckCommandPacket);
			if (result == false) {
				updateHudStatus(false);
				hudApplication.hudNetworkManager.disconnectGatt();
			}

		}
	}

	/**
	 * Called when the GATT device has no UART service: the HUD is marked down and GATT
	 * disconnected.
	 */
	public void onGattUnsupportUART() {
		LogWrapper.e(TAG, "onGattUnsupportUART");
		updateHudStatus(false);
		hudApplication.hudNetworkManager.disconnectGatt();
	}

	/**
	 * Disabled closes GATT. Enabled reconnects only when the user left the Bluetooth switch on.
	 */
	public void onActionStateChange(boolean enabled) {

		LogWrapper.e(TAG, "hud1 enable : " + enabled);
		if (!enabled) {

			hudApplication.hudNetworkManager.closeGatt();

		} else {
			if (mBT_sw.isChecked()) {
				connectBLE(true);
			}

		}
	}

	/**
	 * Lookup is by exact class; packets with no registered handler are ignored.
	 */
	public void onPacketReceived(HudPacket packet) {
		IPacketHandle handle = this.hudPacketHandler.get(packet.getClass());
		if(handle != null) {
			handle.onPacketReceived(packet, this);
		}

	}

	private void setHiddenMenu() {
		// The post-increment compares the old count, so the menu opens on the fifth tap, with each
		// tap within 3 s of the previous one: counts 0 to 3 only re-arm the reset timer, and count
		// 4 opens it.
		if (mHiddenCount++ >= 4) {
			mHiddenMenuHandler.removeCallbacks(mHiddenMenuTask);
			Log.e(TAG, "" + mHiddenCount);
			startActivity(new Intent(HudMainActivity.this, HudHiddenMenu.class));
			mHiddenCount = 0;
		} else {

			mHiddenMenuHandler.removeCallbacks(mHiddenMenuTask);
			mHiddenMenuHandler.postDelayed(mHiddenMenuTask, 3 * 1000);

		}

	}

	private void setTimeType(boolean isAmpm) {

		// The choice is sent at once but saved to prefs only by saveSetting in onPause.
		mIsAmpm = isAmpm;
		DisplayTimeAmPmCommandPacket displayTimeAmPmCommandPacket = new DisplayTimeAmPmCommandPacket();
		displayTimeAmPmCommandPacket.setAmPmEnable(mIsAmpm);
		hudApplication.hudNetworkManager.sendPacket(displayTimeAmPmCommandPacket);

	}

	private void setSoundTest() {
		SoundTestPacket soundTestPacket = new SoundTestPacket();
		// Sends a SoundTestPacket matching the switch and enables or dims its label to match.
		if (mHudSoundTest_sw.isChecked()) {
			soundTestPacket.setSoundTest(true);
			mHudSoundTestTxt.setEnabled(true);
		} else {
			soundTestPacket.setSoundTest(false);
			mHudSoundTestTxt.setEnabled(false);
		}
		hudApplication.hudNetworkManager.sendPacket(soundTestPacket);

	}

	private void setLcdMode() {
		LcdModePacket lcdModePacket = new LcdModePacket();
		// Switch on selects camera LCD mode and off selects HUD mode.
		if (mHudLcdMode_sw.isChecked()) {
			lcdModePacket.setLcdMode(LCD_MODE_CAMERA);
			mHudLcdModeTxt.setEnabled(true);
		} else {
			lcdModePacket.setLcdMode(LCD_MODE_HUD);
			mHudLcdModeTxt.setEnabled(false);
		}

		hudApplication.hudNetworkManager.sendPacket(lcdModePacket);
	}

	/**
	 * Resets CydeviaCast on the HUD and then stops the local cast.
	 */
	private void resetCydeviaCast() {
		HudResetCommandPacket hudResetPacket = new HudResetCommandPacket();
		hudResetPacket.setType(0);
		hudApplication.hudNetworkManager.sendPacket(hudResetPacket);
		setCast(false);
	}

	/**
	 * Acts only while the HUD is connected. Casting needs both the switch on and CydeviaCast mode;
	 * otherwise any running cast is stopped.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setCydeviaCast() {
		if (hudApplication.isHudConnect()) {
			if (mHudCydeviaCast_sw.isChecked() && mCydeviaMode == 0x4) {
				ensureMediaProjectionPermission();
			} else {
				setCast(false);
			}
		}
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void ensureMediaProjectionPermission() {
		// The system prompt is shown only when no grant is stored; its result arrives in
		// onActivityResult, which calls setCast(true). When a grant exists, casting starts
		// straight away with it.
		if(intentResultData == null) {
			MediaProjectionManager mediaProjectionManager =
					(MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			Intent permissionIntent =
					mediaProjectionManager.createScreenCaptureIntent();
			if (isBackground) {
				startActivityForResult(permissionIntent, REQUEST_MEDIA_PROJECTION_UNDER_BACKGROUND);
			} else {
				startActivityForResult(permissionIntent, REQUEST_MEDIA_PROJECTION);
			}
		} else {
			setCast(true);
		}

	}

	/**
	 * Enabling needs a discovered receiver: discovery is paused and a connect request carries the
	 * capture grant and the receiver's stream settings, with replies routed to handler. Disabling
	 * also cancels any pending reconnect. The result is true when the message was handed to the
	 * service.
	 */
	private boolean setStreamingEnable(boolean enable) {
		if (mirroringMessenger == null) {
			return false;
		}

		Message msg = Message.obtain();
		if (enable) {
			if(discoveryItem != null) {
				discoveryTask.pause();
				Bundle bundle = new Bundle();
				msg.what = MirroringService.REQUEST_CONNECT_CAST;
				bundle.putInt("result_code", intentResultCode);
				bundle.putParcelable("result_data", intentResultData);
				bundle.putString("receiver_ip", discoveryItem.ipAddr);
				bundle.putInt("receiver_port", discoveryItem.port);
				bundle.putInt("screen_width", discoveryItem.width);
				bundle.putInt("screen_height", discoveryItem.height);
				bundle.putString("video_format", discoveryItem.videoCodec);
				bundle.putInt("video_bitrate", discoveryItem.videoBitrate);
				bundle.putInt("video_fps", discoveryItem.videoFPS);
				bundle.putInt("video_iframe_interval", discoveryItem.videoiframeInterval);
				bundle.putInt("audio_channel_count", discoveryItem.audioChannelCount);
				bundle.putInt("heartbeat_interval", discoveryItem.heartbeatIntervalMS);
				bundle.putInt("heartbeat_length", discoveryItem.heartbeatLength);
				bundle.putInt("no_response_timeout", discoveryItem.noResponseTimeout);
				msg.setData(bundle);
				msg.replyTo = messenger;
			}

		} else {
			handler.removeMessages(WHAT_RECONNECT_CAST);
			msg.what = MirroringService.REQUEST_DISCONNECT_CAST;
		}

		try {
			mirroringMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes a sub-page, saving the hotspot fields from the mode page; only on the
		// main page does it ask to exit.
		if (mHudModeLayout.getVisibility() == View.VISIBLE) {
			mHudModeLayout.setVisibility(View.GONE);
			mHudMainLayout.setVisibility(View.VISIBLE);
			saveHotspot();
			return;
		} else if (mHudTimeLayout.getVisibility() == View.VISIBLE) {
			mHudTimeLayout.setVisibility(View.GONE);
			mHudMainLayout.setVisibility(View.VISIBLE);

			return;
		}
		exitApplicationDialog();
	}

	/**
	 * On bind, authorization is requested from the navigation app. On success the callback is
	 * registered, the alive check starts, and guidance polling starts unless the mode is
	 * CydeviaCast.
	 */
	private ServiceConnection TmapConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {

			tmapService = IRemoteTmapInterlockParcelMsgService.Stub
					.asInterface(service);

			TmapEDCApi.AuthorizationData data = new TmapEDCApi.AuthorizationData();
			data.serviceType = 1;
			data.manufacturerType = 22;
			data.modelName = "YOUR_TMAP_MODEL_NAME";
			data.serialNo = "YOUR_TMAP_SERIAL_NO";
			data.isForceLogin = true;

			Log.e(TAG, "tmap connected");
			TmapEDCApi.RequestAuthorization(getApplicationContext(), data,
					new TmapEDCApi.AuthorizationCallback() {

						@Override
						public void onStart(Requester requester) {
							Log.e(TAG, "Tmap RequestAuthorization onStart");
						}

						@Override
						public void onProgress(float progress) {
							Log.e(TAG, "Tmap RequestAuthorization onProgress");
						}

						@Override
						public void onFail(int errorCode, String errorMessage) {
							Log.e(TAG, "Tmap RequestAuthorization onFail : "
									+ errorMessage + ", error num : " + errorCode);

						}

						@Override
						public void onComplete(TmapAuthorization authorization) {
							Log.e(TAG, "Tmap RequestAuthorization onComplete : "
									+ authorization);

							if (tmapService == null) {
								Log.e(TAG,
										"Tmap RequestAuthorization onComplete : service is null");
								return;
							}
							try {
								// The state becomes CONNECTED before the authority check, so the
								// poll below is scheduled whether the check passes or fails.
								mTmapStatus = TMAP_STATUS_CONNECTED;
								if (tmapService.checkTmapAuthority(authorization)) {

									Log.e(TAG,
											"success Authorization received data "
													+ tmapService
															.getTmapVersion());

									// Up to 10 registration attempts, each failure followed by a 2
									// s sleep on the thread delivering onComplete, which adds up
									// to about 20 s at worst.
									int i = 0;
									while (i++ < 10) {
										try {
											tmapService
													.registerTmapCallback(mTmapCallback);
											break;
										} catch (NullPointerException e) {
											Log.e(TAG, "nullpointerException");
											e.printStackTrace();
											try {
												Thread.sleep(2 * 1000);
											} catch (InterruptedException ie) {
												ie.printStackTrace();
											}
										} catch (RemoteException e) {
											Log.e(TAG, "RemoteException");
											e.printStackTrace();
											try {
												Thread.sleep(2 * 1000);
											} catch (InterruptedException ie) {
												ie.printStackTrace();
											}
										}
									}
									tmapService.setTmapStauts(6);
									// The alive check is restarted so that exactly one copy runs
									// every 2 s.
									mTmapAliveCheckHandler
											.removeCallbacks(mOreoTmapCheckTask);
									mTmapAliveCheckHandler.postDelayed(
											mOreoTmapCheckTask, 2 * 1000);
									// In CydeviaCast mode the status text is hidden and the data
									// poll is not started; the alive check above still runs.
									if (mCydeviaMode == 0x4) {

										// CydeviaCast 상태
										mModeStatusTxt
												.setVisibility(View.INVISIBLE);
										return;

									} else {
										mModeStatusTxt
												.setVisibility(View.VISIBLE);
										mModeStatusTxt
												.setText(R.string.connected_navigation);
										Toast.makeText(
												getApplicationContext(),
												getResources()
														.getString(
																R.string.tmap_connected),
												Toast.LENGTH_SHORT).show();
									}
								} else {
									Log.e(TAG,
											"fail Authorization received data");

								}
								mTmapDrawHandler.removeCallbacks(mTmapDataTask);
								mTmapDrawHandler
										.postDelayed(mTmapDataTask, 1 * 1000);
							} catch (final NullPointerException e) {

							} catch (RemoteException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onCancel() {
							Log.d(TAG, "tmap service oncancel ");
						}
					});
		}

		// The unbind runs only if the service was still recorded. State is reset and the HUD is
		// told navigation is gone if it is connected.
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "tmap service onServiceDisconnected ");
			if (tmapService != null) {
				unbindService(TmapConnection);
			}

			mModeStatusTxt.setVisibility(View.INVISIBLE);
			mTmapStatus = TMAP_STATUS_DISCONNECTED;
			tmapService = null;
			hudApplication.setTBTConnected(false);

			TBTTmapDataCommandPacket tbtPacket = new TBTTmapDataCommandPacket();
			tbtPacket.setIsConnected(false);
			tbtPacket.setNaviDisplayStatus(0);
			if (hudApplication.isHudConnect()) {
				hudApplication.hudNetworkManager.sendPacket(tbtPacket);

			}

		}
	};

	private IRemoteTmapInterlockCallback mTmapCallback = new IRemoteTmapInterlockCallback.Stub() {

		// Audio from the navigation app is only logged.
		@Override
		public void onTmapAudioCallback(final TmapAudioData tmapAudioData) throws RemoteException {

			Log.d(TAG, "channel : " + tmapAudioData.channel);
			Log.d(TAG, "sample rate : " + tmapAudioData.sampleRate);
			Log.d(TAG, "output type : " + tmapAudioData.outputType);
			Log.d(TAG, "data format : " + tmapAudioData.dataFormat);
			Log.d(TAG, "buffer length : " + tmapAudioData.data.length);
		}

		// Pushed guidance data is parsed at once on the main thread (the call comes in on a
		// binder thread), then the poll is pushed back to 3 s so it does not parse the same data
		// again right away.
		@Override
		public void onTmapRGCallback(final String tmaoString) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNaviMode == NAVIGATION_MODE_ONE_NAVI) {
						return;
					}

					if (mCydeviaMode == 0x4) {

						// CydeviaCast 상태
						mModeStatusTxt.setVisibility(View.INVISIBLE);
						return;
					}

					mModeStatusTxt.setVisibility(View.VISIBLE);
					mModeStatusTxt.setText(R.string.connected_navigation);

					if (tmaoString != null) {
						parseTmapInfo(tmaoString);
					}

					mIsRequestTmapData = true;
					mTmapDrawHandler.removeCallbacks(mTmapDataTask);
					mTmapDrawHandler.postDelayed(mTmapDataTask, 3 * 1000);
				}
			});

		}
	};

	/**
	 * Binds only from DISCONNECTED, so repeated calls while connecting or connected do nothing.
	 * The explicit class name targets the interlock service in the selected package. The state
	 * stays CONNECTING until authorization completes.
	 */
	private void startTmapSevice() {
		if (mTmapStatus == TMAP_STATUS_DISCONNECTED) {
			Log.e(TAG, "startTmapSevice");
			String packageName = mTmapKind == TMAP_KIND_ONESTORE ? TMAP_NAME_ONESTORE
					: TMAP_NAME_GOOGLE;
			Intent authIntent = new Intent("tmap.interlock.intent.action.init");
			authIntent.setClassName(packageName,
					"com.skt.tmap.standard.interlock.EDCService");
			bindService(authIntent, TmapConnection,
					BIND_AUTO_CREATE);
			mTmapStatus = TMAP_STATUS_CONNECTING;
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.tmap_connecting), Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Parses the guidance XML with SaxHandler into tmapData, then sends a full guidance packet
	 * when the HUD is connected. A parse exception is only logged, and the packet then uses the
	 * previous tmapData.
	 */
	private void parseTmapInfo(String tmaoString) {

		SAXParserFactory factory = SAXParserFactory.newInstance();

		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			try {
				// Turns off external entity loading where the parser supports these features;
				// parsers that reject them keep their defaults.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support switching these features
			}
			SaxHandler xmlHandler = new SaxHandler(this);
			xmlReader.setContentHandler(xmlHandler);
			// The string is encoded as UTF-8 bytes for the parser.
			InputStream inputStream = new ByteArrayInputStream(tmaoString.getBytes("utf-8"));
			InputSource input = new InputSource(inputStream);
			xmlReader.parse(input);
			tmapData = xmlHandler.getTmapData();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (hudApplication.isHudConnect()) {
			hudApplication.setTBTConnected(true);

			TBTTmapDataCommandPacket tbtPacket = new TBTTmapDataCommandPacket();
			tbtPacket.setIsConnected(true);
			tbtPacket.setNaviDisplayStatus(tmapData.getDisplayStatus());

			tbtPacket.setNaviStatus(tmapData.getRgStatus());
			tbtPacket.setPosSpeed(tmapData.getPosSpeed());

			tbtPacket.setTotalDistance(tmapData.getTotalDist());
			tbtPacket.setTotalTime(tmapData.getTotalTime());
			tbtPacket.setCurTbtDistance(tmapData.getCurTBTDistance());
			tbtPacket.setCurTbtCode(tmapData.getCurTBTCode());
			if (tmapData.getCurTBTName() == null) {
				tbtPacket.setCurTbtName("");

			} else {
				tbtPacket.setCurTbtName(tmapData.getCurTBTName());

			}
			tbtPacket.setNextTbtDistance(tmapData.getNextTBTDistance());
			tbtPacket.setNextTbtCode(tmapData.getNextTBTCode());
			tbtPacket.setIsSafe(tmapData.isSDI());
			tbtPacket.setSafeCode(tmapData.getSdiType());
			tbtPacket.setSafeDistance(tmapData.getSdiDist());
			tbtPacket.setSafeId(tmapData.getSdiID());
			tbtPacket.setSafeSpeedLimit(tmapData.getSdiSpeedLimit());
			tbtPacket.setIsBlock(tmapData.isSdiBlockSection());
			tbtPacket.setBlockDistance(tmapData.getSdiBlockDist());
			tbtPacket.setBlockSpeed(tmapData.getSdiBlockSpeed());

			tbtPacket.setIsLane(tmapData.isLane());
			tbtPacket.setLaneDistance(tmapData.getLaneDis());
			tbtPacket.setLaneCount(tmapData.getLaneCount());
			tbtPacket.setLaneTurnInfo(tmapData.getLaneTurnInfo());
			tbtPacket.setLaneEtcCount(tmapData.getLaneEtcInfo().size());
			tbtPacket.setLaneEtcInfo(tmapData.getLaneEtcInfo());
			tbtPacket.setLaneAvailableCount(tmapData.getLaneAvailable().size());
			tbtPacket.setLaneAvailable(tmapData.getLaneAvailable());

			hudApplication.hudNetworkManager.sendPacket(tbtPacket);

		}

	}

	/**
	 * nativeInit runs when the class is first loaded, right after the library loads. A missing
	 * library fails class initialization with UnsatisfiedLinkError.
	 */
	private static native void nativeInit();

	static {
		System.loadLibrary("NetworkUtils");
		nativeInit();
	}

	/**
	 * Native list of network interfaces with name and broadcast address, read by
	 * DiscoveryTask.getBroadcastAddress.
	 */
	native private ArrayList<NetworkInfo> getNetworkInfoList();

	private void testHostpot() {
	}

}
