/*
 * Connects to the SIM through the Open Mobile API SEService, opens a logical channel to an applet
 * and reports the result to a ServiceConnected listener. The constructor starts the service, and
 * SEService then calls serviceConnected, which starts an OpenChannel thread. That thread tries the
 * hub AID first and then the requested AID. It then checks the card with isSlimduetSim and posts a
 * CONNECTED or NO_SUPPORT message to the handler, which calls the listener. After that, SendAPDU
 * uses the shared mSEObject and mAID. When duoSIM.AutoClose is set, the channel is reopened before
 * each exchange and closed after it.
 */
package com.lanbemex.simgap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class OpenMobileAPI_simalliance implements SEService.CallBack {

	public static final int SESERVICE_CONNECTED = 0;
	public static final int SESERVICE_NO_SUPPORT = 1;
    private static final String TAG = "";
    /**
     * AID used to reopen the channel in SendAPDU; it is replaced by the hub AID when that one
     * opens.
     */
    private String mAID;
	private Context mContext;
	private ServiceConnected mServiceConnected;

	/**
	 * Pairs the session with the logical channel opened on it; with AutoClose the session stays
	 * while the channel is repeatedly closed and reopened.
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
	 * Filled by isSlimduetSim from the card's reply; getCardType reads it.
	 */
	private CardVersionInfo mCardVersionInfo;

	public OpenMobileAPI_simalliance(Context context, String AID, ServiceConnected serviceConnected) {
		mContext = context;
		mServiceConnected = serviceConnected;
		mAID = AID;
		
		mSEObject = null;
		mSEService = null;
		mCardVersionInfo = new CardVersionInfo();
		initSEService();
	}

	private void initSEService() {
		SmartCardUtils.printLog("init simalliance SEService...");
		boolean hasSuppored = false;
		try {
			// Construction only binds the service; the readers become usable when serviceConnected
			// is called back, so no channel is opened here.
			mSEService = new SEService(mContext, this);
            hasSuppored = true;
		} catch (SecurityException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		if (!hasSuppored)
			serviceNoSupport();
	}

	/**
	 * Created with no looper, so it runs on the looper of the thread that built this object, and
	 * the listener is called there even though OpenChannel posts from a worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SESERVICE_CONNECTED:
				if (mServiceConnected != null)
					mServiceConnected.serviceConnected(true);
				break;

			case SESERVICE_NO_SUPPORT:
				// Releases the channel and, without AutoClose, shuts down the service before the
				// listener hears the failure.
				close();
				if (mServiceConnected != null)
					mServiceConnected.serviceConnected(false);
				break;

			default:
				break;
			}
		}
	};
	
	private void serviceNoSupport() {
		Message.obtain(handler, SESERVICE_NO_SUPPORT).sendToTarget();
	}

	private class OpenChannel extends Thread {
		private Handler handler;
		private SEService seService;
		private String aid;

		public OpenChannel(Handler handler, SEService seService, String aid) {
			this.handler = handler;
			this.seService = seService;
			this.aid = aid;
		}

		public void run() {
			// Starts as the failure message and is replaced only when a channel opened and the
			// card check passed, so every path posts exactly one message.
			Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);
			boolean simReady = false;
			// Try the fixed applet AID first, then fall back to the requested one
			mSEObject = openChannel(seService, SmartCardUtils.JAVA_OTI_HUB_AID);
			if (mSEObject == null || mSEObject.channel == null) {
				mSEObject = openChannel(seService, aid);
				if (mSEObject != null && mSEObject.channel != null) {
					simReady = isSlimduetSim();
				}
			} else {
				// Records the AID that actually opened, so SendAPDU's reopen in AutoClose mode
				// targets the same applet.
				mAID = SmartCardUtils.JAVA_OTI_HUB_AID;
				simReady = isSlimduetSim();
			}
			
			if (simReady) {
				msg = Message.obtain(handler, SESERVICE_CONNECTED);
			}
			msg.sendToTarget();
		}
	}

	public void serviceConnected(SEService seService) {
		mSEService = seService;
		if (seService != null) {
			(new OpenChannel(handler, seService, mAID)).start();
		} else {
			serviceNoSupport();
		}
	}

	private SEObject openChannel(SEService seService, String aid) {
		SmartCardUtils.printLog("OMA(simalliance) Open AID="+aid);
		SEObject seObject = null;
		Reader[] readers = null;
		try {
			readers = seService.getReaders();
		} catch (NullPointerException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		
		// Closes sessions already open on every reader before new ones are opened.
		internalClose(readers);
		
		if (readers != null && readers.length > 0) {
            // open logical channel, up to two rounds over all readers
            for (int i=0; i<2; i++) {
                SmartCardUtils.printLog("open logic channel round " + i);
                for (Reader reader : readers) {
                    seObject = new SEObject();
                    String readerName = reader.getName();
                    try {
                        SmartCardUtils.printLog(reader.getName() + " open logic channel and get session");
                        seObject.session = reader.openSession();
                        if (seObject.session != null) {
                            String ATR = SmartCardUtils.ByteArrayToHexString(seObject.session.getATR());
                            SmartCardUtils.printLog(readerName + " open logic channel use OMA ATR=" + ATR);
                            // Failure here either returns null or throws; both paths end with the
                            // session closed and checkATR called.
                            seObject.channel = seObject.session.openLogicalChannel(SmartCardUtils.HexStringToByteArray(aid));
                            if (seObject.channel != null) {
                                SmartCardUtils.printLog(readerName + " open logic channel use OMA Success");
                                // Stores the AID that succeeded in default shared preferences
                                // under "omaAid", which getAid reads back.
                                setAid(aid);
                                break;
                            }
                            SmartCardUtils.printLog(readerName + " open logic channel use OMA failed and closed!!");
                            checkATR(seObject,readerName);
                            seObject.session.close();
                        }
                    } catch (Exception e) {
                        checkATR(seObject,readerName);
                        SmartCardUtils.printLog(readerName + " open fail");
                        if (seObject.channel != null)
                            seObject.channel.close();
                        if (seObject.session != null)
                            seObject.session.close();
                        SmartCardUtils.printStackElement(e.getStackTrace());
                    }
                }
                if (seObject.channel != null) {
                    break;
                }
            }
		}
		return seObject;
	}

	/**
	 * Strips the two trailing status bytes when the status is 9000. For example, a 10-byte reply
	 * ending 90 00 gives its first 8 bytes; any other status, or a null reply, gives null.
	 */
	public byte[] procIsSlimduetSim(byte[] response) {
		byte[] result = null;
		
		if (response == null)
			return null;
		
		if (SmartCardUtils.getSWByte(response).equals("9000")) {
			int len = response.length - 2;
			byte[] resBytes = new byte[len];
			System.arraycopy(response, 0, resBytes, 0, len);
			result = resBytes;
		}
		return result;
	}

	/**
	 * Passes only when the reply parses and CardVersionInfo recognises a card type other than
	 * UNKNOW.
	 */
	private boolean isSlimduetSim() {
		byte[] response = SendAPDU(SmartCardUtils.ISSLIMDUET);
		byte[] res = procIsSlimduetSim(response);
		if (res != null) {
			mCardVersionInfo.setCardVersionInfo(res);
			if (mCardVersionInfo.getCardType() != CardVersionInfo.UNKNOW)
				return true;
		}
		return false;
	}
	
	private void setAid(String aid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		sp.edit().putString("omaAid", aid).commit();
	}
	
	public String getAid() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getString("omaAid", null);
	}
	
	public byte[] SendAPDU(byte[] APDU) {
		byte[] response = null;
		
		try {
			// In AutoClose mode the previous exchange closed the channel, so it is reopened on the
			// kept session with mAID before transmitting.
			if (duoSIM.AutoClose) {
				if ((mSEObject != null && mSEObject.channel == null)) {
					mSEObject.channel = mSEObject.session.openLogicalChannel(SmartCardUtils.HexStringToByteArray(mAID));
					if (mSEObject.channel == null) {
						return null;
					} else {
						setAid(mAID);
					}
				}
			}
			
			if (mSEObject != null && mSEObject.channel != null) {
				response = mSEObject.channel.transmit(APDU);
				if (duoSIM.AutoClose) {
					// keep the channel open while more response data is pending (0x61)
					if (response == null) {
						close();
					} else if (response != null && response[response.length - 2] != 97) {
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

	public boolean isChannelClosed() {
		if (mSEObject != null && mSEObject.channel != null)
			return mSEObject.channel.isClosed();
        else
            return true;
	}
	
	/**
	 * With AutoClose, only the channel is closed and nulled, keeping the session and service for
	 * the next SendAPDU. Without it, the session is dropped, the service is shut down and both
	 * fields are cleared.
	 */
	public void close() {
		SmartCardUtils.printLog("close OMA simalliance channel");
		try {
			if (mSEService != null && mSEService.isConnected()) {
				if (mSEObject != null) {
					if (!isChannelClosed())
						mSEObject.channel.close();
					
					if (!duoSIM.AutoClose) {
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
			mSEObject = null;
			mSEService = null;
		}
	}
	
	private void internalClose(Reader[] readers) {
		if (readers != null) {
			for (Reader reader : readers) {
				try {
					reader.closeSessions();
				} catch (Exception e) {}	
			}
		}
	}
	
	public interface ServiceConnected {
		void serviceConnected(boolean bIsConnected);
	}
	
	public int getCardType() {
		return mCardVersionInfo.getCardType();
	}

	public CardVersionInfo getCardVersionInfo() {
		return mCardVersionInfo;
	}

    /**
     * Acts only on readers whose name contains "SIM". If the ATR starts with 3B and contains none
     * of the listed patterns, it clears SmsUsed and AdnUsed while checkPrivileges is set;
     * otherwise it clears checkPrivileges.
     */
    private void checkATR(SEObject seObject,String readerName) {
        try{
            String atr = SmartCardUtils.ByteArrayToHexString(seObject.session.getATR()).toUpperCase();
            if (atr !=null && readerName.toUpperCase().indexOf("SIM")>=0) {
                SmartCardUtils.printLog(readerName + " ATR: " +atr);
                if (atr.startsWith("3B") &&
                        atr.indexOf("8031E073FA211B67")<0 &&
                        atr.indexOf("8031E073FA210067")<0 &&
                        atr.indexOf("8031E073FA211063")<0 &&
                        atr.indexOf("8031E073FA211363")<0 &&
                        atr.indexOf("8031E073FE211363")<0) {
                    if (duoSIM.checkPrivileges) {
                        duoSIM.SmsUsed = false;
                        duoSIM.AdnUsed = false;
                    }
                } else {
                    duoSIM.checkPrivileges = false;
                }
            }
        }catch(Exception e){
            SmartCardUtils.printLog(readerName + " get ATR fail");
        }
    }
}
