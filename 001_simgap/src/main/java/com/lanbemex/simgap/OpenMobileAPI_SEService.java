/*
 * Reaches a card applet through the Open Mobile API in android.se.omapi. The constructor creates
 * an SEService on a single-thread executor; once it connects, onConnected starts a thread that
 * opens a session and logical channel on the first reader accepting
 * SmartCardUtils.JAVA_OTI_HUB_AID, or else the given AID. That thread then sends
 * SmartCardUtils.ISSLIMDUET, feeds the reply to CardVersionInfo and reports through a Handler to
 * the ServiceConnected callback. The session and channel live in mSEObject, shared between that
 * thread and later SendAPDU and close calls, and the opened AID is kept in the omaAid preference.
 */
package com.lanbemex.simgap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Needs API 28, where android.se.omapi first appears.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class OpenMobileAPI_SEService implements SEService.OnConnectedListener {
	public static final int SESERVICE_CONNECTED = 0;
	public static final int SESERVICE_NO_SUPPORT = 1;

	/**
	 * Starts as the constructor's AID and becomes the hub AID once that opens; SendAPDU reopens
	 * channels for it.
	 */
	private String mAID;
	private Context mContext;
	private ServiceConnected mServiceConnected;

	private static final String TAG = "";

	/**
	 * Pairs a session with the logical channel opened on it; either may be null, and openChannel
	 * can return one whose channel is null.
	 */
	private class SEObject {
		Session session = null;
		Channel channel = null;

		public SEObject() {
			session = null;
			channel = null;
		}
	}

	private SEObject mSEObject = null;
	private SEService mSEService = null;
	/**
	 * Runs the SEService callbacks; close shuts it down when AutoClose is off.
	 */
	private ExecutorService mExecutor = null;
	private CardVersionInfo mCardVersionInfo = null;

	public interface ServiceConnected {
		public abstract void serviceConnected(boolean isConnected);
	}

	/**
	 * Field initialisers, including the handler, run before this body, so a failure inside
	 * initSEService can be posted at once; the no-argument Handler binds to the constructing
	 * thread's Looper.
	 */
	public OpenMobileAPI_SEService(Context context, String AID,
								   ServiceConnected serviceConnected) {
		mContext = context;
		mServiceConnected = serviceConnected;
		mAID = AID;

		SmartCardUtils.printLog("Check OMA can be use...");
		mSEObject = null;
		mSEService = null;
		mCardVersionInfo = new CardVersionInfo();
		initSEService();
	}

	@SuppressWarnings("static-access")
	private void initSEService() {
		SmartCardUtils.printLog("init SEService...");
		boolean hasSuppored = false;
		try {
			// If the SEService constructor throws, for example a SecurityException, hasSuppored
			// stays false and no support is reported.
			mExecutor = Executors.newSingleThreadExecutor();
			mSEService = new SEService(mContext, mExecutor,
					this);
			hasSuppored = true;
		} catch (SecurityException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		if (!hasSuppored) {
			serviceNoSupport();
		}
	}

	@SuppressWarnings("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SESERVICE_NO_SUPPORT:
				// When AutoClose is off, closing here releases the service and executor before the
				// caller is told.
				close();
				if (mServiceConnected != null) {
					mServiceConnected.serviceConnected(false);
				}
				break;
			case SESERVICE_CONNECTED:
				if (mServiceConnected != null) {
					mServiceConnected.serviceConnected(true);
				}
				break;
			}
		}
	};

	/**
	 * Tries the hub AID first across all readers, then the given AID, and posts exactly one
	 * message.
	 */
	private class OpenChannel extends Thread {
		private SEService seService;
		private String aid;
		private Handler handler;

		public OpenChannel(Handler handler, SEService seService, String aid) {
			super();
			this.handler = handler;
			this.seService = seService;
			this.aid = aid;
		}

		@Override
		public void run() {
			// True means a recognised card and leads to SESERVICE_CONNECTED.
			boolean simReady = false;
			Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);

			mSEObject = openChannel(seService, SmartCardUtils.JAVA_OTI_HUB_AID);
			if (mSEObject != null && mSEObject.channel != null) {
				mAID = SmartCardUtils.JAVA_OTI_HUB_AID;
				simReady = isSlimduetSim();
			} else {
				mSEObject = openChannel(seService, aid);
				if (mSEObject != null && mSEObject.channel != null) {
					simReady = isSlimduetSim();
				}
			}
			if (simReady) {
				msg = Message.obtain(handler, SESERVICE_CONNECTED);
			}
			msg.sendToTarget();
		}
	}

	private void serviceNoSupport() {
		Message.obtain(handler, SESERVICE_NO_SUPPORT).sendToTarget();
	}

	/**
	 * SEService calls this on mExecutor once bound, and the channel work moves to its own thread;
	 * a null mSEService is reported as no support.
	 */
	public void onConnected() {
		if (mSEService != null) {
			new OpenChannel(handler, mSEService, mAID).start();
		} else {
			serviceNoSupport();
		}
	}

	/**
	 * True when there is no channel object or the platform reports the channel closed.
	 */
	public boolean isChannelClosed() {
		if (mSEObject == null || mSEObject.channel == null) {
			return true;
		} else {
			return !mSEObject.channel.isOpen();
		}
	}

	/**
	 * With AutoClose only the channel is dropped; session and service stay for SendAPDU to reopen.
	 * Otherwise the service and its executor are shut down and references cleared, after which
	 * SendAPDU returns null.
	 */
	public void close() {
		SmartCardUtils.printLog("close OMA SEService channel");
		try {
			// Nothing is closed if the service never connected or is already gone.
			if (mSEService != null && mSEService.isConnected()) {
				if (mSEObject != null) {
					if (!isChannelClosed())
						mSEObject.channel.close();
					if (!duoSIM.AutoClose) {
						// Keeping the session under AutoClose lets SendAPDU open a fresh channel
						// on it.
						mSEObject.session = null;
					}
					mSEObject.channel = null;
				}
				if (!duoSIM.AutoClose) {
					mSEService.shutdown();
				}
			}
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			mSEObject.channel = null;
			if (!duoSIM.AutoClose) {
				mSEObject.session = null;
				mSEService.shutdown();
			}
		}
		if (!duoSIM.AutoClose) {
			if (mExecutor != null)
				mExecutor.shutdown();
			mSEObject = null;
			mSEService = null;
		}
	}

	/**
	 * Closes every session on each reader, ignoring failures, so each open attempt starts from
	 * readers with no sessions left from earlier use.
	 */
	private void internalClose(Reader[] readers) {
		if (readers != null) {
			for (Reader reader : readers) {
				try {
					reader.closeSessions();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Makes up to two passes over the readers; on each reader a new SEObject gets a session, logs
	 * its ATR and opens a logical channel for the hex AID, and the first success ends both loops
	 * and stores the AID. It returns the last SEObject tried, whose channel is null if every
	 * reader failed, or null when no readers could be listed. With readers A and B, if A fails and
	 * B opens in the first pass, B's object is returned and the second pass is skipped.
	 */
	private SEObject openChannel(SEService seService, String aid) {
		SmartCardUtils.printLog("OMA(SEService) Open AID=" + aid);
		SEObject seObject = null;
		Reader[] readers = null;
		try {
			// Any failure to list readers leaves readers null, and the method then returns null.
			readers = seService.getReaders();
		} catch (java.lang.NullPointerException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			readers = null;
		} catch (IllegalArgumentException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			readers = null;
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			readers = null;
		}
		internalClose(readers);

		if (readers != null && readers.length > 0) {
			for (int round = 0; round < 2; round++) {
				SmartCardUtils.printLog("open logic channel round " + round);
				for (Reader reader : readers) {
					seObject = new SEObject();

					String readerName = reader.getName();
					try {
						SmartCardUtils.printLog(reader.getName()
								+ " open logic channel and get session");
						seObject.session = reader.openSession();

						if (seObject.session != null) {
							String ATR = SmartCardUtils
									.ByteArrayToHexString(seObject.session
											.getATR());

							SmartCardUtils
									.printLog(readerName
											+ " open logic channel use OMA ATR="
											+ ATR);
							seObject.channel = seObject.session
									.openLogicalChannel(SmartCardUtils
											.HexStringToByteArray(aid));
							if (seObject.channel != null) {
								SmartCardUtils
										.printLog(readerName
												+ " open logic channel use OMA Success");
								setAid(aid);
								break;
							} else {
								SmartCardUtils
										.printLog(readerName
												+ " open logic channel use OMA failed and closed!!");
								// On a failed open the ATR is checked, which can change the duoSIM
								// flags, before the session is closed.
								checkATR(seObject, readerName);
								seObject.session.close();
							}
						}
					} catch (Exception e) {
						// An exception during session or channel setup closes whatever was opened
						// on this reader, and the loop moves on to the next one.
						checkATR(seObject, readerName);
						SmartCardUtils.printLog(readerName + " open fail");
						if (seObject.channel != null) {
							seObject.channel.close();
						}
						if (seObject.session != null) {
							seObject.session.close();
						}
						SmartCardUtils.printStackElement(e.getStackTrace());
					}
				}
				// Only the last reader's object is checked here; it holds the success because the
				// inner loop breaks on it.
				if (seObject.channel != null) {
					break;
				}
			}
		}

		return seObject;
	}
	
	/**
	 * Same stripping as in CarrierService: the two status bytes are dropped when getSWByte gives
	 * "9000", otherwise null is returned.
	 */
	public byte[] procIsSlimduetSim(byte[] response){
		byte[] result = null;
		if (response == null) {
			return null;			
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
	 * Sets the card type as a side effect and returns true for JAVA or NATIVE only.
	 */
	private boolean isSlimduetSim(){
		boolean result = false;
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
	
	public int getCardType(){
		return mCardVersionInfo.getCardType();
	}
	
	public CardVersionInfo getCardVersionInfo(){
		return mCardVersionInfo;
	}
	
	/**
	 * Stored under omaAid, separate from CarrierService's csAid.
	 */
	private void setAid(String aid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		sp.edit().putString("omaAid", aid).commit();
	}
	
	public String getAid() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getString("omaAid", null);
	}

	/**
	 * The APDU is sent whole. With AutoClose a dropped channel is reopened on the kept session for
	 * mAID, and closed again unless SW1 of the response is 0x61. If transmit throws, the
	 * exception is logged and null is returned.
	 */
	public byte[] SendAPDU(byte[] APDU) {
		byte[] response = null;
		try {
			// Reopening needs a kept session, so it only works after an AutoClose close; after a
			// full close mSEObject is null and nothing is sent.
			if (duoSIM.AutoClose && mSEObject != null
					&& mSEObject.channel == null) {
				mSEObject.channel = mSEObject.session
						.openLogicalChannel(SmartCardUtils
								.HexStringToByteArray(mAID));
				if (mSEObject.channel == null) {
					return null;
				} else {
					setAid(mAID);
				}
			}

			if (mSEObject != null && mSEObject.channel != null) {
				response = mSEObject.channel.transmit(APDU);
				SmartCardUtils
						.printLog("response:"+ SmartCardUtils.ByteArrayToHexString(response));
				if (duoSIM.AutoClose) {
					// response[length - 2] is SW1 of the status word.
					if (response == null || response != null && response[response.length - 2] != (byte)0x61) {
						close();
					}
				}
			}

		} catch (IOException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return response;
	}

	/**
	 * Only readers whose name contains SIM are examined. An ATR that starts with 3B and contains
	 * none of the five listed sequences clears duoSIM.SmsUsed and duoSIM.AdnUsed while
	 * duoSIM.checkPrivileges is set; any other ATR clears checkPrivileges. A failure to read the
	 * ATR, such as a null session, is only logged.
	 */
	private void checkATR(SEObject seObject, String readerName) {
		try {
			String atr = SmartCardUtils.ByteArrayToHexString(
					seObject.session.getATR()).toUpperCase();
			if (atr != null) {

				if (readerName.toUpperCase().indexOf("SIM") >= 0) {
					SmartCardUtils.printLog(readerName + " ATR: " + atr);
					if (atr.startsWith("3B")
							&& atr.indexOf("8031E073FA211B67") < 0
							&& atr.indexOf("8031E073FA210067") < 0
							&& atr.indexOf("8031E073FA211063") < 0
							&& atr.indexOf("8031E073FA211363") < 0
							&& atr.indexOf("8031E073FE211363") < 0) {
						if (com.lanbemex.simgap.duoSIM.checkPrivileges) {
							com.lanbemex.simgap.duoSIM.SmsUsed = false;
							com.lanbemex.simgap.duoSIM.AdnUsed = false;
						}
					} else {
						com.lanbemex.simgap.duoSIM.checkPrivileges = false;
					}
				}
			}
		} catch (Exception e) {
			SmartCardUtils.printLog(readerName + " get ATR fail");
		}
	}
}
