/*
 * Reaches a SIM applet through TelephonyManager logical channels, which need carrier privileges.
 * The constructor starts a background thread that opens a channel to
 * SmartCardUtils.JAVA_OTI_HUB_AID, or else to the given AID, sends SmartCardUtils.ISSLIMDUET and
 * feeds the reply to CardVersionInfo. The outcome goes through a Handler to the CSSupported
 * callback. SendAPDU then transmits on that channel; when duoSIM.AutoClose is set it reopens the
 * channel before a command and closes it after. The open channel number and AID are kept in
 * default SharedPreferences, while mChannel holds the number used for transmit.
 */
package com.lanbemex.simgap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class CarrierService {
	private static final int CS_SUPPORTED = 1;
	private static final int CS_NO_SUPPORT = 0;
	private TelephonyManager mTelephonyManager = null;
	private Context mContext = null;
	/**
	 * Set by openChannel and used by SendAPDU; close() resets only the stored preference value,
	 * not this field.
	 */
	private int mChannel = -1; //open/close using
	private CSSupported mCSupported = null;
	private String mAid = null;
	/**
	 * Filled by isSlimduetSim; its type stays UNKNOW until a reply with a recognised prefix
	 * arrives.
	 */
	private CardVersionInfo mCardVersionInfo = null;

	/**
	 * Receives true only when a channel opened and the card's version reply was recognised; it is
	 * called on the Looper of the thread that built this object.
	 */
	public interface CSSupported {
		public abstract void isSupported(boolean isSupported);
	}

	/**
	 * The handler field is initialised before this body runs, so checkSupported can post to it at
	 * once; the no-argument Handler constructor needs the building thread to have a Looper.
	 */
	public CarrierService(Context context, String Aid, CSSupported csSupported) {

		mContext = context;
		mAid = Aid;
		mCSupported = csSupported;
		mChannel = -1;
		mCardVersionInfo=new CardVersionInfo();
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		checkSupported(Aid);
	}
	
	public int getCardType(){
		return mCardVersionInfo.getCardType();
	}
	
	public CardVersionInfo getCardVersionInfo(){
		return mCardVersionInfo;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CS_NO_SUPPORT:
				if (mCSupported != null) {
					mCSupported.isSupported(false);
				}
				break;
			case CS_SUPPORTED:
				if (mCSupported != null) {
					mCSupported.isSupported(true);
				}
				break;
			}
		}
	};

	/**
	 * Checks the service on a new thread; the result is posted to the handler.
	 */
	private void checkSupported(String aid) {
		// Below API 21 the logical-channel calls do not exist, so no support is reported straight
		// away, still through the handler so the callback arrives asynchronously.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Message.obtain(handler, CS_NO_SUPPORT).sendToTarget();
		} else {
			new CheckCarrierService(handler, aid).start();
		}
	}

	/**
	 * Closes the channel recorded in preferences; the stored channel and AID are cleared only when
	 * the platform reports the close succeeded, and exceptions are only logged.
	 */
	public void close() {
		SmartCardUtils.printLog("CarrierService close");
		if (getChannel() != -1) {
			try {
				if (mTelephonyManager.iccCloseLogicalChannel(getChannel())) {
					setChannel(-1);
					setAid(null);
				}
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
	}

	/**
	 * Runs the open-and-probe sequence off the constructing thread and posts exactly one message,
	 * CS_SUPPORTED or CS_NO_SUPPORT, to the handler.
	 */
	private class CheckCarrierService extends Thread {
		private String Aid;
		private Handler handler;

		public CheckCarrierService(Handler handler, String aid) {
			super();
			this.handler = handler;
			Aid = aid;
		}

		@Override
		public void run() {
			// True means the card answered as a known type and leads to
			// CS_SUPPORTED.
			boolean simReady = false;
			Message msg = Message.obtain(handler, CS_NO_SUPPORT);
			// From API 22 carrier privileges are checked first; without them no channel is
			// attempted and the default CS_NO_SUPPORT message is sent. On API 21 the check is
			// skipped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
					&& !mTelephonyManager.hasCarrierPrivileges()) {
				mChannel = -1;
			} else {
				mChannel = openChannel(SmartCardUtils.JAVA_OTI_HUB_AID);
				if (mChannel >= 0) {
					// Recording the hub AID makes later reopens in SendAPDU target the hub rather
					// than the constructor's AID.
					mAid = SmartCardUtils.JAVA_OTI_HUB_AID;
					simReady = isSlimduetSim();
				} else {
					mChannel = openChannel(Aid);
					if (mChannel >= 0) {
						simReady = isSlimduetSim();
					}
				}
			}

			if (simReady) {
				msg = Message.obtain(handler, CS_SUPPORTED);
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Looks up checkCarrierPrivilegesForPackage, then hasCarrierPrivileges(String), by reflection
	 * and calls it with this app's package name; -99 means neither method exists or the call
	 * failed, and other values are logged by name, for example 1 as HAS_ACCESS.
	 */
	private int checkCarrierPrivileges() {
		int CarrierPrivilegesStatus;
		try {
			Class<?> tmClass = Class
					.forName("android.telephony.TelephonyManager");

			Method checkCarrierPrivilegesMethod = null;
			try {
				checkCarrierPrivilegesMethod = tmClass.getMethod(
						"checkCarrierPrivilegesForPackage", String.class);
			} catch (NoSuchMethodException nosuchmethod) {
				try {
					checkCarrierPrivilegesMethod = tmClass.getMethod(
							"hasCarrierPrivileges", String.class);
				} catch (NoSuchMethodException e) {
					checkCarrierPrivilegesMethod = null;
				}
			}

			if (checkCarrierPrivilegesMethod == null) {
				return -99;
			}

			CarrierPrivilegesStatus = (Integer) checkCarrierPrivilegesMethod
					.invoke(mTelephonyManager, mContext.getPackageName());

			SmartCardUtils
					.printLog("Check Carrier Privilege status : "+ CarrierPrivilegesStatus);

			switch (CarrierPrivilegesStatus) {
			case 0:
				SmartCardUtils
						.printLog("CARRIER_PRIVILEGE_STATUS_NO_ACCESS");
				break;
			case -1:
				SmartCardUtils
						.printLog("CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED");
				break;
			case -2:
				SmartCardUtils
						.printLog("CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES");
				break;
			case 1:
				SmartCardUtils
						.printLog("CARRIER_PRIVILEGE_STATUS_HAS_ACCESS");
				break;
			default:
				SmartCardUtils
						.printLog("CARRIER_PRIVILEGE_STATUS_UNKNOW_ERROR");
				break;
			}

		} catch (ClassNotFoundException e) {
			CarrierPrivilegesStatus = -99;
		} catch (IllegalAccessException e) {
			CarrierPrivilegesStatus = -99;
		} catch (IllegalArgumentException e) {
			CarrierPrivilegesStatus = -99;
		} catch (InvocationTargetException e) {
			CarrierPrivilegesStatus = -99;
		}

		return CarrierPrivilegesStatus;
	}

	/**
	 * Logs the name of a known IccOpenLogicalChannelResponse status; other values are not logged.
	 */
	private void logStatus(int status) {
		switch (status) {
		case IccOpenLogicalChannelResponse.INVALID_CHANNEL:
			SmartCardUtils.printLog("INVALID_CHANNEL");
			break;
		case IccOpenLogicalChannelResponse.STATUS_NO_ERROR:
			SmartCardUtils.printLog("STATUS_NO_ERROR");
			break;
		case IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE:
			SmartCardUtils.printLog("STATUS_MISSING_RESOURCE");
			break;
		case IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT:
			SmartCardUtils.printLog("STATUS_NO_SUCH_ELEMENT");
			break;
		case IccOpenLogicalChannelResponse.STATUS_UNKNOWN_ERROR:
			SmartCardUtils.printLog("STATUS_UNKNOWN_ERROR");
			break;
		}
	}

	/**
	 * Opens a logical channel for the hex AID and returns its number, or -1 on any failure or
	 * exception. Whatever the outcome, the result is written to the csChannel and csAid
	 * preferences at the end, so after a failed open getChannel returns -1.
	 */
	private int openChannel(String aid) {
		SmartCardUtils.printLog("Carrier Service Open AID=" + aid);
		int Channel = -1;
		String Aid = null;
		IccOpenLogicalChannelResponse response = null;
		try {
			// Only one channel is tracked, so a channel still recorded from an earlier open is
			// closed before a new one is requested.
			mChannel = getChannel();
			if (mChannel >= 0) {
				SmartCardUtils.printLog("Find Carrier Service no close channel=" + mChannel + " and close it.");
				mTelephonyManager.iccCloseLogicalChannel(mChannel);
				setChannel(-1);
				setAid(null);
			}

			// From API 26 the overload taking P2 is used, with 0 as the SELECT P2 value.
			if (Build.VERSION.SDK_INT >= 26) {
				response = mTelephonyManager.iccOpenLogicalChannel(aid, 0);
			} else {
				response = mTelephonyManager.iccOpenLogicalChannel(aid);
			}

			if (response != null) {
				SmartCardUtils
						.printLog("Carrier Service Response Status : "+ response.getStatus());
				logStatus(response.getStatus());
				SmartCardUtils
						.printLog("Carrier Service select response : "
								+ SmartCardUtils
										.ByteArrayToHexString(response
												.getSelectResponse()));
				if (response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
					Channel = response.getChannel();
					Aid = aid;
					SmartCardUtils.printLog("Carrier Service Channel : "
							+ Channel);
				} else {
					// STATUS_NO_SUCH_ELEMENT means the AID was not found on the card; while
					// duoSIM.checkPrivileges is set this clears duoSIM.SmsUsed and duoSIM.AdnUsed.
					if (response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT) {
						if (com.lanbemex.simgap.duoSIM.checkPrivileges) {
							com.lanbemex.simgap.duoSIM.SmsUsed = false;
							com.lanbemex.simgap.duoSIM.AdnUsed = false;
						}
					}
					// The channel carried by a failed response is closed so it is not left open.
					mTelephonyManager.iccCloseLogicalChannel(response
							.getChannel());
					Channel = -1;
					Aid = null;
				}
			} else {
				SmartCardUtils.printLog("Carrier Service Response Status is NULL");
				Channel = -1;
				Aid = null;
			}

			// A successful open clears duoSIM.checkPrivileges, so later failed opens stop clearing
			// the SmsUsed and AdnUsed flags.
			if (Channel >= 0) {
				com.lanbemex.simgap.duoSIM.checkPrivileges = false;
			}
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			Channel = -1;
			Aid = null;
		}
		setChannel(Channel);
		setAid(Aid);
		return Channel;
	}
	
	/**
	 * commit() writes synchronously, so getChannel sees the value as soon as this returns.
	 */
	private void setChannel(int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		sp.edit().putInt("csChannel", value).commit();
	}
	
	/**
	 * The default -1 means no channel has been recorded.
	 */
	public int getChannel() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getInt("csChannel", -1);
	}
	
	private void setAid(String aid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		sp.edit().putString("csAid", aid).commit();
	}
	
	public String getAid() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getString("csAid", null);
	}
	
	/**
	 * Returns the reply with its last two bytes removed when SmartCardUtils.getSWByte gives
	 * "9000", otherwise null; a 7-byte reply ending 90 00 yields its first 5 bytes, and a reply of
	 * just 90 00 yields an empty array.
	 */
	public byte[] procIsSlimduetSim(byte[] response){
		byte[] result = null;
		if (response == null) {
			return null;			
		}else {
			SmartCardUtils.printLog("Carrier Service Slimduet:"+SmartCardUtils.ByteArrayToHexString(response));
		}
		
		if (SmartCardUtils.getSWByte(response).equals("9000")) {
			
			int len = response.length - 2;
			byte[] resBytes = new byte[len];
			System.arraycopy(response, 0, resBytes, 0, len);
			result = resBytes;
		}
		return result;
	}
	
	/**
	 * True only when the stripped reply gives CardVersionInfo a JAVA or NATIVE type.
	 */
	private boolean isSlimduetSim(){
		boolean result = false;
		SmartCardUtils.printLog("Carrier Service Send Apdu="+SmartCardUtils.ByteArrayToHexString(SmartCardUtils.ISSLIMDUET));
		byte[] response = SendAPDU(SmartCardUtils.ISSLIMDUET);
		byte[] res = procIsSlimduetSim(response);
		if (res != null) {
			mCardVersionInfo.setCardVersionInfo(res);
			if (mCardVersionInfo.getCardType() != CardVersionInfo.UNKNOW) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Takes CLA, INS, P1, P2 and P3 from the first five bytes, each as 0-255, and passes any
	 * further bytes as a hex data string: a 7-byte command gives two data bytes, a 5-byte one
	 * passes null data. Commands under five bytes return null. The reply string is converted back
	 * to bytes; a null reply or an exception gives null.
	 */
	public byte[] SendAPDU(byte[] Apdu) {
		if (Apdu.length < 5)
			return null;
		
		int cla = Apdu[0] & 0xFF;
		int ins = Apdu[1] & 0xFF;
		int p1 = Apdu[2] & 0xFF;
		int p2 = Apdu[3] & 0xFF;
		int p3 = Apdu[4] & 0xFF;
		String dataString = null;

		if (Apdu.length > 5) {
			byte[] data = new byte[Apdu.length - 5];
			System.arraycopy(Apdu, 5, data, 0, data.length);
			dataString = SmartCardUtils.ByteArrayToHexString(data);
		}

		// With AutoClose, a missing recorded channel is reopened for mAid before sending; if that
		// fails nothing is transmitted.
		if (duoSIM.AutoClose && getChannel() < 0) {
			close();
			mChannel = openChannel(mAid);
			if (mChannel < 0) {
				return null;
			}
		}

		String reString = null;
		try {
			reString = mTelephonyManager.iccTransmitApduLogicalChannel(
					mChannel, cla, ins, p1, p2, p3, dataString);
			if (duoSIM.AutoClose) {
				// The last four hex digits are the status word; when SW1 is 61 the card has more
				// response data, so the channel stays open for the next command, otherwise it is
				// closed. A reply under four digits throws here and ends as null.
				if (reString == null || reString != null && !reString.substring(reString.length() - 4).startsWith("61")) 
					close();
			}
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			reString = null;
		}

		if (reString != null) {
			return SmartCardUtils.HexStringToByteArray(reString);
		} else {
			return null;
		}
	}
}
