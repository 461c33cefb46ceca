/*
 * Static helpers for a smart-card channel: they build SELECT command APDUs, read status words from
 * card responses, convert between hex text, bytes, chars and BCD, and probe the device for
 * secure-element service packages and per-slot SIM state. Hex input passes through checkHexString
 * inside HexStringToByteArray, so malformed text yields null rather than an exception. Responses
 * are turned back into uppercase hex by ByteArrayToHexString and compared as strings against the
 * status-word constants. The shared mutable state is mICCID, which cardTypeVersion writes, and the
 * printLog flag, which gates all debug logging.
 */
package com.lanbemex.simgap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class SmartCardUtils {
	/**
	 * Hex text of the first four header bytes. BuildSelectApdu appends a length byte and the AID
	 * data after it.
	 */
	private static final String SELECT_APDU_HEADER = "01A40400";

	private static final String LANBEMEX_AID = "A000000018475041432D31";
	public static final String SELECT_OK_SW = "9000";
	public static final String CLA_ERROR_SW = "6E00";
	public static final String P1P2_ERROR_SW = "6A86";
	public static final String P3_ERROR_SW = "6700";
	public static final String FMT_ERROR_SW = "6A80";
	public static byte[] ISSLIMDUET = { (byte) 0x90, (byte) 0xB0, (byte) 0x55,
			(byte) 0xAA, (byte) 0x1A };
	public static final String CARDFOUND = "OTI";
	public static final String OTIHEX = "4F5449";
	public static final String JAVAHEX = "4F54492D4A4353";
	public static final String JAVA_OTI_HUB_AID = "A000000701000104000601";
	public static int mCmdSession = 0;
	public static String[] mImsiForSlot;
	public static final int UNKNOW = 0;
	public static final int ISGSM = 1;
	public static final int ISCDMA = 2;

	public static boolean printLog = true;
	/**
	 * Marker byte that procTAR places before a three-byte TAR.
	 */
	private static final byte TARSTAR = (byte) 0xFF;
	public static String mICCID = "";

	public static byte[] getSEAID() {
		return BuildSelectApdu(LANBEMEX_AID);
	}

	public static String getSEAIDWithString() {
		return ByteArrayToHexString(getSEAID());
	}

	/**
	 * Returns true when the response's hex form begins with OTIHEX. As a side effect it splits
	 * that hex text on "2D" and, when there are more than three fields, stores the fourth field in
	 * mICCID. An earlier mICCID value is kept when a response has too few fields.
	 */
	public static boolean cardTypeVersion(byte[] response) {
		printLog("Card Found=" + SmartCardUtils.ByteArrayToHexString(response));
		printLog(new String(response));
		String fields[] = ByteArrayToHexString(response).split("2D");
		if (fields.length > 3) mICCID = fields[3];

		// Support OTIxxx
		if (ByteArrayToHexString(response).startsWith(OTIHEX)) {
			return true;
		}
		return false;
	}

	/**
	 * Appends the AID length in bytes as two hex digits. The 22-character LANBEMEX_AID gives "0B",
	 * so the result is 5 header bytes plus 11 data bytes. An odd-length or non-hex AID makes
	 * HexStringToByteArray return null.
	 */
	public static byte[] BuildSelectApdu(String aid) {
		// Format: [CLASS | INSTRUCTION | PARAMETER 1 | PARAMETER 2 | LENGTH | DATA]
		return HexStringToByteArray(SELECT_APDU_HEADER
				+ String.format("%02X", aid.length() / 2) + aid);
	}

	/**
	 * Returns the last two bytes as four hex digits. It returns null for a null response and
	 * "0000" for a response shorter than two bytes.
	 */
	public static String getSWByte(byte[] response) {

		if (response == null) {
			return null;
		}

		byte[] sw = new byte[2];
		sw[0] = 0x00;
		sw[1] = 0x00;

		if (response != null && response.length >= 2) {
			sw[0] = response[response.length - 2];
			sw[1] = response[response.length - 1];
		}
		return SmartCardUtils.ByteArrayToHexString(sw);
	}

	// For Error SW by nomand APDU.
	public static boolean checkErrorSW(byte[] response) {
		// P3_ERROR_SW is not part of this set, so a response ending in it returns false.
		String[] errSW = { CLA_ERROR_SW, P1P2_ERROR_SW, FMT_ERROR_SW };

		for (int i = 0; i < errSW.length; i++) {
			if (errSW[i].equals(getSWByte(response))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isOKSW(byte[] response) {
		return SELECT_OK_SW.equals(getSWByte(response));
	}

	public static boolean checkHexString(String s) {
		// Odd lengths are rejected because every byte needs two digits. The length-zero string
		// passes.
		if (s == null || s.length() % 2 == 1) {
			return false;
		}

		s = s.toUpperCase();

		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				if (s.charAt(i) < 'A' || s.charAt(i) > 'F') {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Output uses lowercase hex, unlike ByteArrayToHexString. Values from -256 to 255 give two
	 * digits, for example -1 becomes 255 and then "ff". Values above 255 produce more digits.
	 */
	public static String IntToHexString(int n) {

		String res;
		if (n < 0)
			n = 256 + n;

		res = Integer.toString(n, 16);

		if (res.length() < 2)
			res = "0" + res;

		return res;
	}

	/**
	 * Negative shorts wrap into the unsigned range and are left-padded to four digits, for example
	 * -1 gives "ffff" and 10 gives "000a".
	 */
	public static String ShortToHexString(short n) {

		String res;
		int sn = n;
		if (sn < 0)
			sn = 65536 + sn;

		res = Integer.toString(sn, 16);

		while (res.length() < 4)
			res = "0" + res;

		return res;
	}

	public static String ByteToHexString(byte b) {

		String res;
		int n = b;
		if (n < 0)
			n = 256 + n;

		res = Integer.toString(n, 16);

		if (res.length() < 2)
			res = "0" + res;

		return res;
	}

	public static String ByteArrayToHexString(byte[] bytes) {
		if (bytes == null)
			return null;

		final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'A', 'B', 'C', 'D', 'E', 'F' };

		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF stops sign extension, so byte 0x9A gives index 9 and then index
			// 10, which produces "9A".
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(hexChars);
	}

	public static byte[] HexStringToByteArray(String s) {
		if (s == null) {
			return null;
		}

		// Spaces are removed before validation, so "90 00" is accepted and yields two bytes.
		s = s.replace(" ", "");
		if (!checkHexString(s)) {
			return null;
		}

		int len = s.length();
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static String HexStringToString(String s) {
		if (s == null) {
			return null;
		}

		s = s.replace(" ", "");
		if (!checkHexString(s)) {
			return null;
		}

		int len = s.length();
		char[] data = new char[len / 2];

		// Each byte pair becomes one char in the range 0 to 255 instead of being decoded through a
		// charset.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (char) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}

		return new String(data);
	}

	/**
	 * Swaps the nibbles of every byte in a hex string, so "1234" becomes "2143". Invalid hex gives
	 * null, because both inner calls pass null through.
	 */
	public static String strWrap(String s) {
		return ByteArrayToHexString(reBytes(HexStringToByteArray(s)));
	}

	public static byte[] reBytes(byte[] bytes) {
		byte[] result;

		if (bytes == null) {
			return null;
		}

		result = new byte[bytes.length];

		for (int i = 0; i < bytes.length; i++) {
			result[i] = reByte(bytes[i]);
		}

		return result;
	}

	public static byte reByte(byte b) {
		int v = b & 0xFF;
		// Exchanges the low and high nibble, so 0x12 becomes 0x21.
		return (byte) (((v & 0x0F) << 4) | ((v & 0xF0) >> 4));
	}

	/**
	 * Puts the ones digit in the high nibble and the tens digit in the low nibble, so 42 becomes
	 * 0x24. bcdToint reads the nibbles the other way round, so bcdToint(0x24) returns 24.
	 */
	public static byte intTobcd(byte b) {
		return (byte) ((b % 10) << 4 | (b / 10));
	}

	public static int bcdToint(byte b) {
		return (b & 0x0f) + ((b & 0xf0) >> 4) * 10;
	}

	/**
	 * Cuts at the first "FF" found anywhere in the text, even when it spans two bytes. For example
	 * "1FF2" becomes "1".
	 */
	public static String filterFF(String str) {
		int idx = str.indexOf("FF");
		if (idx > -1) {
			str = str.substring(0, idx);
		}
		return str;
	}

	/**
	 * Keeps everything before the first 'F', so "1234F5" becomes "1234". Lowercase 'f' is not
	 * matched.
	 */
	public static String filterF(String str) {
		int idx = str.indexOf("F");
		if (idx > -1) {
			str = str.substring(0, idx);
		}
		return str;
	}

	public static String filterString(String str, String fStr) {
		int idx = str.indexOf(fStr);
		if (idx > -1) {
			str = str.substring(0, idx);
		}
		return str;
	}

	/**
	 * Packs bytes in pairs into 16-bit chars, with the first byte as the high half. An odd count
	 * is padded with 0xFF, so bytes 12 34 56 give the chars 0x1234 and 0x56FF.
	 */
	public static String ByteArrayToByteString(byte[] bytes) {
		String hexString;
		hexString = ByteArrayToHexString(bytes);
		if (bytes.length % 2 > 0) {
			hexString += "FF";
		}
		byte[] hexBytes = HexStringToByteArray(hexString);
		char[] chars = new char[(hexBytes.length / 2)];
		for (int i = 0; i < hexBytes.length / 2; i++) {
			chars[i] = (char) (((hexBytes[i * 2] & 0xFF) << 8) + (hexBytes[(i * 2) + 1] & 0xFF));
		}

		return String.valueOf(chars);
	}

	public static byte[] procTAR(String mTAR, byte[] APDU) {

		byte[] mApdu;

		// A TAR is used only when it has exactly six hex characters. Otherwise the APDU is
		// returned as a plain copy.
		if (TextUtils.isEmpty(mTAR) || mTAR.length() != 6) {
			mApdu = new byte[APDU.length];
			System.arraycopy(APDU, 0, mApdu, 0, APDU.length);
		} else {
			// Process TAR
			byte[] tarByte = HexStringToByteArray(mTAR);
			// For TAR "123456" and a 5-byte APDU the result is 9 bytes: FF 12 34 56 followed by
			// the APDU.
			mApdu = new byte[APDU.length + 4];
			mApdu[0] = TARSTAR;
			mApdu[1] = tarByte[0];
			mApdu[2] = tarByte[1];
			mApdu[3] = tarByte[2];
			System.arraycopy(APDU, 0, mApdu, 4, APDU.length);
		}

		return mApdu;
	}

	/**
	 * Checks three package names in turn and returns true at the first one that is installed. It
	 * returns false only when all three lookups throw NameNotFoundException.
	 */
	public static boolean hasSEPackage(Context context) {
		try {

			printLog("check android.smartcard");
			context.getPackageManager()
					.getPackageInfo("android.smartcard", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e1) {
			try {
				printLog("check org.simalliance.openmobileapi.service");
				context.getPackageManager().getPackageInfo(
						"org.simalliance.openmobileapi.service", 0);
				return true;
			} catch (PackageManager.NameNotFoundException e2) {
				try {
					printLog("check com.sonyericsson.smartcard");
					context.getPackageManager().getPackageInfo(
							"com.sonyericsson.smartcard", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e3) {
					printLog("has no SE package");
					return false;
				}
			}
		}
	}

	public static int getSimState(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// This default-slot value is kept only if both reflective lookups for slot 0 throw.
		boolean isSIM1Ready = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		boolean isSIM2Ready = false;

		try {
			// If the slot-1 "Gemini" call fails after slot 0 succeeded, the fallback block asks
			// again about both slots.
			isSIM1Ready = getSIMStateBySlot(context, "getSimStateGemini", 0);
			isSIM2Ready = getSIMStateBySlot(context, "getSimStateGemini", 1);

		} catch (Exception e) {
			try {
				isSIM1Ready = getSIMStateBySlot(context, "getSimState", 0);
				isSIM2Ready = getSIMStateBySlot(context, "getSimState", 1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// Bitmask of ready slots: bit 0 is slot 0 and bit 1 is slot 1. Both ready gives 3 and logs
		// "SIM 3 Ready".
		int result = UNKNOW;
		if (isSIM1Ready)
			result |= (1 << 0);
		if (isSIM2Ready)
			result |= (1 << 1);

		if (result == UNKNOW)
			printLog("No SIM Ready");
		else
			printLog("SIM " + result + " Ready");
		return result;
	}

	/**
	 * Looks up an int-argument method by name on the runtime TelephonyManager class and invokes it
	 * for the slot. It is true only when the returned value parses to SIM_STATE_READY. Any
	 * failure, including a missing method, is rethrown as an Exception whose message is the method
	 * name, so callers can fall back to another name.
	 */
	private static boolean getSIMStateBySlot(Context context,
			String predictedMethodName, int slotID) throws Exception {

		boolean isReady = false;
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		Class<?> telephonyClass;
		try {
			telephonyClass = Class.forName(telephony.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getSimStateGemini = telephonyClass.getMethod(
					predictedMethodName, parameter);

			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			Object ob_phone = getSimStateGemini.invoke(telephony, obParameter);

			if (ob_phone != null) {
				int simState = Integer.parseInt(ob_phone.toString());
				if (simState == TelephonyManager.SIM_STATE_READY) {
					isReady = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(predictedMethodName);
		}

		return isReady;
	}

	/**
	 * Same reflective lookup as getSIMStateBySlot, but it returns the result's string form and
	 * null when the call returns null.
	 */
	private static String getSIMImsiBySlot(Context context,
			String predictedMethodName, int slotID) throws Exception {

		String imsi = null;
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		Class<?> telephonyClass;
		try {
			telephonyClass = Class.forName(telephony.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getImsiMethod = telephonyClass.getMethod(
					predictedMethodName, parameter);

			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			Object ob_phone = getImsiMethod.invoke(telephony, obParameter);

			if (ob_phone != null) {
				imsi = String.valueOf(ob_phone);
			}
		} catch (Exception e) {

			throw new Exception(predictedMethodName);
		}

		return imsi;

	}

	public static boolean checkIccFunction() {

		Class<?> tmClass;
		try {
			tmClass = Class.forName("android.telephony.TelephonyManager");
			Method[] methods = tmClass.getMethods();
			for (int i = 0; i < methods.length; i++) {
				printLog(methods[i].getName());
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Logs every public method name of the class, each followed by its parameter type names
	 * prefixed with "==>".
	 */
	public static void getAllClassMethod(Class<?> clazz) {
		Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			printLog(methods[i].getName());
			Class<?>[] params = methods[i].getParameterTypes();
			for (int j = 0; j < params.length; j++) {
				printLog("==>" + params[j].getName());
			}
		}
	}

	/**
	 * Returns UNKNOW when no subscriber ID is available. Otherwise the first five IMSI digits
	 * decide between ISCDMA and ISGSM.
	 */
	public static int checkMNC(Context context) {

		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telMgr.getSubscriberId();
		if (imsi == null) {
			return UNKNOW;
		} else {
			printLog("imsi: " + imsi);
		}

		if (imsi.startsWith("46003") || imsi.startsWith("46005")
				|| imsi.startsWith("46011")) {// is CDMA
			return ISCDMA;
		} else {// is GSM
			return ISGSM;
		}

	}

	public static int checkImsi(String imsi) {
		return UNKNOW;
	}

	/**
	 * Logs each frame at warning level, using CARDFOUND as the log tag.
	 */
	public static void printStackElement(StackTraceElement[] items) {
		for (StackTraceElement item : items) {
			Log.w(CARDFOUND, item.toString());
		}
	}

	/**
	 * Writes at debug level under tag "SIM_Channel" only while the static printLog flag is true.
	 */
	public static void printLog(String str) {
		if (printLog)
			Log.d("SIM_Channel", str);
	}
}
