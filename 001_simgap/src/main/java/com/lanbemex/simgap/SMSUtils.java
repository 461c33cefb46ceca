package com.lanbemex.simgap;

import android.annotation.SuppressLint;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class SMSUtils {

	public static final String FAKE_SMS_HEADER = "0381100000048110000000";
	public static final String FAKE_SMS_HEADER_TIME = "010123";
	public static final String FAKE_SMS_CDMA_HEADER = "000002100204020068060100";

	/**
	 * Builds the layout myGetPDU parses: header, four parameter bytes, time bytes, a length byte,
	 * then the body. Returns null if any step throws.
	 */
	public static byte[] createFakeSms(byte[] body, int section, int total,
			int current, int mode) {

		byte[] pdu = null;
		try {
			byte[] fakeHeaderByte = SmartCardUtils
					.HexStringToByteArray(FAKE_SMS_HEADER);

			ByteArrayOutputStream fakebo = new ByteArrayOutputStream();
			fakebo.write(fakeHeaderByte);

			fakebo.write(SmartCardUtils.intTobcd((byte) (section % 100)));

			// Total and current keep two digits, as the session does.
			fakebo.write(SmartCardUtils.intTobcd((byte) (total % 100)));

			fakebo.write(SmartCardUtils.intTobcd((byte) (current % 100)));

			fakebo.write(SmartCardUtils.intTobcd((byte) mode));

			fakebo.write(SmartCardUtils.HexStringToByteArray(FAKE_SMS_HEADER_TIME));

			// Only the low eight bits of the length are kept; myGetPDU reads this byte back as
			// unsigned.
			fakebo.write((byte) body.length);
			fakebo.write(body);

			pdu = fakebo.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pdu;
	}

	/**
	 * Returns null for a null message, an echo of currentApdu, an unknown header, or a body
	 * shorter than its length byte says.
	 */
	public static ResponseData myGetPDU(SmsMessage smsMessage, String currentApdu) {
		if (smsMessage == null) {
			return null;
		}
		ResponseData result = null;

		byte[] userData = null;
		try {
			userData = smsMessage.getUserData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (userData == null) {
			SmartCardUtils.printLog("userData is null");
		} else {
			SmartCardUtils.printLog("userData = " + SmartCardUtils.ByteArrayToHexString(userData));
		}

		// Ignore the echo of the APDU command that was just sent
		if (userData != null
				&& SmartCardUtils.ByteArrayToHexString(userData)
						.startsWith(currentApdu)) {
			return null;
		}
		

		byte[] smsPdu = smsMessage.getPdu();
		SmartCardUtils.printLog(SmartCardUtils.ByteArrayToHexString(smsPdu));
		String pduString = null;
		if (smsPdu != null) {
			pduString = SmartCardUtils.ByteArrayToHexString(smsPdu);
		}

		if (pduString != null) {
			if (pduString.startsWith(FAKE_SMS_HEADER)
					&& pduString.length() >= FAKE_SMS_HEADER.length() + 14) {
				pduString = pduString.substring(FAKE_SMS_HEADER.length());
				// These 14 hex characters are the seven bytes after the header: session, total,
				// current, mode and three time bytes.
				byte[] paramBytes = SmartCardUtils.HexStringToByteArray(pduString.substring(0,14));
				int Session = SmartCardUtils.reByte(paramBytes[0]);
				int total = SmartCardUtils.reByte(paramBytes[1]);
				int current = SmartCardUtils.reByte(paramBytes[2]);

				pduString = pduString.substring(14);
				if (!TextUtils.isEmpty(pduString)) {
					
					// Length byte is signed; make it unsigned and count the length byte itself
					int len = (int)SmartCardUtils.HexStringToByteArray(pduString)[0];
					if(len >=0){
						len=len+1;
					}else{
						// For example, byte 0xC8 reads as -56, and -56 + 257 = 201, which is 200
						// data bytes plus the length byte.
						len=len+257;
					}
					if (len * 2 <= pduString.length()) {
						pduString = pduString.substring(2,len*2);

						result = new ResponseData();
						result.session = Session;
						result.total = total;
						result.current = current;
						result.data = SmartCardUtils.HexStringToByteArray(pduString);
					}
				}
			} else if (pduString.startsWith(FAKE_SMS_CDMA_HEADER)
					&& smsMessage.getUserData() != null) {
				
				int datalen = smsPdu.length;
				
				// Session, total and current are in the last six bytes of the PDU
				byte[] paramBytes=SmartCardUtils.HexStringToByteArray(pduString.substring((datalen*2)-12,datalen*2));
				// Unlike the GSM branch, these bytes are used as signed values without reByte.
				int Session = (int)paramBytes[0];
				int total = (int)paramBytes[1];
				int current = (int)paramBytes[2];
				result = new ResponseData();
				result.session = Session;
				result.total = total;
				result.current = current;
				result.data = userData;
			}
		}
		if (result == null) {
			SmartCardUtils.printLog("get message is null");
		}
		return result;
	}

	/**
	 * Joins payloads in list order and stops after the first one whose current reaches total.
	 * Returns null if no message yields a payload.
	 */
	public static byte[] processMessageList(List lists, String currentApdu) {
		byte[] result = null;
		if (lists != null && lists.size() > 0) {
			
			List<byte[]>  allData = new ArrayList<byte[]>();
			int allDataLen = 0;
			
			for (int i = 0; i < lists.size(); i++) {

				SmsMessage smsMessage = (SmsMessage) lists.get(i);
				if (smsMessage != null) {
					ResponseData data = myGetPDU(smsMessage, currentApdu);
					
					if (data != null) {
						allData.add(data.data);

						allDataLen += data.data.length;
						if (data.current >= data.total) {

							break;
						}
					}
				}
			}
			
			
			if (allData.size() > 0) {
				result = new byte[allDataLen];
				int pos = 0;
				for(int i = 0;i<allData.size();i++){
					byte[] bytes = allData.get(i);
					System.arraycopy(bytes, 0, result, pos, bytes.length);
					pos += bytes.length;
				}

			}
		}

		return result;
	}
	

}
