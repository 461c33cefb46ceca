/*
 * Carries APDUs to the SIM through the ICC's SMS store. The constructor starts a background probe.
 * The probe finds the ICC message calls by reflection and sends the card's version command, and
 * its result reaches the SMSupported callback through a Handler. Each command is written as fake
 * SMS parts under a session number that advances once per command. The answer is read by listing
 * all ICC messages and passing them to SMSUtils.processMessageList with the hex of the last
 * command written. sendAPDU and sendAPDUOnly share that session and last-command state.
 */
package com.lanbemex.simgap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * SIM transport over the SMS store on the ICC: each command is stored there as fake SMS built by
 * SMSUtils.createFakeSms, and the card's answer is read back from the ICC messages.
 */
public class SMSHelper {
	/**
	 * Used as Message.what by the probe thread; handleMessage turns SMSHELPER_SUPPORTED into true
	 * and anything else into false.
	 */
	public static final int SMSHELPER_SUPPORTED = 0, SMSHELPER_NO_SUPPORT = 1;

	// Body bytes per fake SMS: the 140 octets of user data one SMS holds.
	private static final int MAX_BODY_LEN = 140;

	private String mTAR;
	private SMSupported mSMSupported;
	private SmsManager mSmsManager;
	private Method copyMessageToIccMethod;
	private Method getAllMessagesFromIccMethod;
	private CardVersionInfo mCardVersionInfo;
	/**
	 * Stamped into every part of one command; writeContent keeps it in 0..99.
	 */
	private int mSessionNumber;
	/**
	 * Hex of the last command written, set before the write so that receiveData can tell the
	 * card's answer apart from the stored copy of the command.
	 */
	private String currentApdu;

	public interface SMSupported {
		public void isSupported(boolean isSupported);
	}

	public SMSHelper(Context context, String tar, SMSupported callback) {
		mTAR = tar;
		mSMSupported = callback;
		mSessionNumber = 0;
		mCardVersionInfo = new CardVersionInfo();
		// Field initialisers run before this body, so handler already exists when the probe
		// starts. The result is delivered on the looper of the thread that built this object, not
		// on the probe thread.
		new IsSupport(handler).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SmartCardUtils.printLog(msg.what == SMSHELPER_SUPPORTED ? "SMS supported" : "SMS NO supported");
			// A null callback is allowed; the result is then only logged.
			if (mSMSupported != null)
				mSMSupported.isSupported(msg.what == SMSHELPER_SUPPORTED);
		}
	};

	// The card's type from its version answer; -1 when the card did not answer the probe.
	public int getCardType() {
		return mCardVersionInfo.getCardType();
	}

	class IsSupport extends Thread {
		private Handler handler;

		public IsSupport(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Support needs the two ICC message calls and a card answering the probe.
			Message msg = Message.obtain(handler, SMSHELPER_NO_SUPPORT);
			// Short-circuits, so that without the reflected calls no command is written.
			if (openDevice() && checkCardVersion()) {
				msg = Message.obtain(handler, SMSHELPER_SUPPORTED);
			}
			msg.sendToTarget();
		}
	}

	// copyMessageToIcc is hidden, so both ICC message calls are reached by reflection.
	private boolean openDevice() {
		try {
			Class<?> mClass = Class.forName("android.telephony.SmsManager");
			copyMessageToIccMethod = mClass.getMethod("copyMessageToIcc", byte[].class, byte[].class, int.class);
			getAllMessagesFromIccMethod = mClass.getMethod("getAllMessagesFromIcc");
			mSmsManager = SmsManager.getDefault();
			return true;
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			return false;
		}
	}

	private boolean checkCardVersion() {
		byte[] cmd = SmartCardUtils.ISSLIMDUET;
		// The probe goes out without the TAR, since the card type is still unknown.
		currentApdu = SmartCardUtils.ByteArrayToHexString(cmd);
		if (writeContent(cmd)) {
			byte[] response = receiveData();
			if (response != null) {
				mCardVersionInfo.setCardVersionInfo(response);
				// An answer that leaves the type UNKNOW counts as no support, as does no answer at
				// all.
				return mCardVersionInfo.getCardType() != CardVersionInfo.UNKNOW;
			}
		}
		return false;
	}

	/**
	 * Stores the command as fake SMS of at most MAX_BODY_LEN bytes each, with session, total and
	 * current as SMSUtils.myGetPDU reads them. The session advances once per command.
	 */
	private boolean writeContent(byte[] cmd) {
		// Ceiling division: 45 bytes give one part, and 141 give two parts of 140 and 1. An empty
		// command gives zero parts, writes nothing, returns true and still advances the session.
		int total = (cmd.length + MAX_BODY_LEN - 1) / MAX_BODY_LEN;
		boolean result = true;
		for (int i = 0; i < total && result; i++) {
			byte[] body = Arrays.copyOfRange(cmd, i * MAX_BODY_LEN, Math.min(cmd.length, (i + 1) * MAX_BODY_LEN));
			byte[] pdu = SMSUtils.createFakeSms(body, mSessionNumber, total, i + 1, 0);
			// The ICC takes the service centre address, led by its length byte, apart from the TPDU.
			int scLen = pdu[0] + 1;
			try {
				// A refused write or a thrown exception both leave result false, which stops the
				// loop with the earlier parts already stored.
				result = (Boolean) copyMessageToIccMethod.invoke(mSmsManager, Arrays.copyOf(pdu, scLen),
						Arrays.copyOfRange(pdu, scLen, pdu.length), SmsManager.STATUS_ON_ICC_READ);
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
				result = false;
			}
		}
		// The session advances even after a failed write. The fake SMS carries the session as two
		// decimal digits (SimTransportRulesTest shows session 7 stored as 70), so it wraps at 100:
		// 99 is followed by 0.
		mSessionNumber = (mSessionNumber + 1) % 100;
		return result;
	}

	public byte[] receiveData() {
		try {
			// Any failure yields null. currentApdu still names the last command written, so a call
			// made after sendAPDUOnly reads that command's answer.
			List<SmsMessage> list = (List<SmsMessage>) getAllMessagesFromIccMethod.invoke(mSmsManager);
			if (list != null)
				return SMSUtils.processMessageList(list, currentApdu);
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return null;
	}

	/**
	 * synchronized keeps currentApdu, the session and one caller's write-then-read together
	 * against other sendAPDU and sendAPDUOnly calls. The method returns null when a type-1 card
	 * has no TAR, when the write fails, or when no answer is read.
	 */
	public synchronized byte[] sendAPDU(byte[] APDU) {
		// Card type 1 needs a TAR, and the APDU is wrapped with it before sending.
		if (getCardType() == CardVersionInfo.JAVA) {
			if (TextUtils.isEmpty(mTAR)) {
				SmartCardUtils.printLog("JAVA need TAR!!!!");
				return null;
			}
			APDU = SmartCardUtils.procTAR(mTAR, APDU);
		}
		// Taken after wrapping, so the echo that receiveData skips is the command as actually
		// stored.
		currentApdu = SmartCardUtils.ByteArrayToHexString(APDU);
		if (writeContent(APDU)) {
			return receiveData();
		}
		return null;
	}

	/**
	 * Writes without reading and drops the write's result; the caller reads the answer later with
	 * receiveData.
	 */
	public synchronized void sendAPDUOnly(byte[] APDU) {
		if (getCardType() == CardVersionInfo.JAVA && TextUtils.isEmpty(mTAR)) {
			SmartCardUtils.printLog("JAVA need TAR!!!!");
			return;
		}
		if (getCardType() == CardVersionInfo.JAVA)
			APDU = SmartCardUtils.procTAR(mTAR, APDU);
		currentApdu = SmartCardUtils.ByteArrayToHexString(APDU);
		writeContent(APDU);
	}
}
