package com.lanbemex.simgap.drv;

import com.lanbemex.simgap.SIMController;
import com.lanbemex.simgap.SIMControllerException;
import com.lanbemex.simgap.utils.Util;

import java.io.IOException;

/**
 * OTIHub information class.<br>
 * It provides the AID for selecting OTIHub, the divider of APDU and Tunnel, and method for analyze the information elements.
 */
public class OTIHub {
	

	public static final int PURPOSE_TAR_EXIST = 0x1001;
	
	/**
	 * Currently, the SELECT command header string is {@value}.
	 */
	private static final String SELECT_APDU_HEADER = "01A40400";

	private static final String LANBEMEX_AID = 
		"A000000018475041432D31";
	

	public static final String SELECT_OK_SW = "9000";
	public static final String CLA_ERROR_SW = "6E00";
	public static final String P1P2_ERROR_SW = "6A86";
	public static final String P3_ERROR_SW = "6700";
	public static final String FMT_ERROR_SW = "6A80";
	
	public static byte[]ISSLIMDUET = {
		(byte)0x90,(byte)0xB0,(byte)0x55,(byte)0xAA,(byte)0x1A	
	};
	
	public static final String CARDFOUND = "OTI"; 
	public static final String OTIHEX = "4F5449";
	public static final String JAVAHEX = "4F54492D4A4353"; 
	public static final String AID_OTI_HUB = "A000000701000104000601";
	public static String[] mImsiForSlot=null;

	public static final int UNKNOW = 0;
	public static final int ISGSM = 1;
	public static final int ISCDMA = 2;
	private static final byte TARSTAR = (byte) 0xff;
	private static final byte[] _DEFAULT_SCPI = {0, 5, (byte)'U', 0x10 };
	private static OTIHub instance = null;
	
	public static byte[]getAID() {   
		return Util.hex2ba(AID_OTI_HUB);
	}
	
	public static byte[]getTAR() {   
		return new byte[3];
	}

	private static byte[]_version_info=null;
	private String _info = null;
	
	public static String getCheckVersion(CBDriver.CTChannel ctc) {
		String verInf = null;
		byte[]r = null;
		try {
			byte[] vif = null;
			r = ctc.transmit(Util.hex2ba("90FFAACC01B1"));
			// The GET HUB reply must be exactly 10 bytes; its last two bytes are not kept in the
			// version info.
			if (r == null || r.length != 0x0a) {
				return "OTIHub Version is too old to support GET HUB command.";
			}
			// Only the low two bits hold the SCP, and 0 is read as 2, so the index into
			// _DEFAULT_SCPI is always 1 to 3.
			r[2] &= 3;
			if (r[2] == 0) {
				r[2] = 2; 
			}
			verInf = "OS Version:[" + new String(r, 0, 1) + "] Build "
				+ Util.a2hex(r, 4, 4) + " SCP" + Util.hex(r[2]);
			// The value 0x2c is replaced by the default for this SCP, e.g. SCP 2 gives 0x55.
			if (r[3] == 0x2c) {
				r[3] = _DEFAULT_SCPI[r[2]];
			}
			verInf = verInf + "(\"i\"=" + Util.hex(r[3]) + ")";
			// A new OTIHub is built only when the version bytes differ from the stored ones;
			// otherwise vif stays null and the existing instance keeps being used.
			if (_version_info == null || _version_info.length != r.length - 2 
				|| Util.ucompare(_version_info, 0, r, 0, _version_info.length) != 0) {
				vif = new byte[r.length - 2];
				System.arraycopy(r, 0, vif, 0, vif.length);
			}
			

			r = ctc.transmit(Util.hex2ba("90B055AA00"));

			if(r==null||r.length<0x1c){
				return"Cannot get OTIHub information. "+Util.a2hex(r);
			}
			
			int i;
			// The magic word ends at the first 0xFF byte or before the last two bytes, whichever
			// comes first.
			for(i=0; i<r.length-2&&r[i]!=(byte)0xff; ++i);
			verInf="Magic Word of OTI: "+new String(r, 0, i)+"\n"+verInf;
			
			if (vif != null) {
				_version_info = vif;
				instance = new OTIHub();
			}
			
			instance._info = verInf;
			
			// A null return means success; any other return is an error text.
			return null;
		} catch (IOException ioe) {
			return "I/O error when get OTIHub version.";
		} catch (SIMControllerException sme) {
			return SIMControllerException.getReasonName(sme.getReason()) + " when get OTIHub version.";
		} catch (Throwable t) {
			return "Error when get OTIHub version: " + Util.getStackTrace(t);
		}
	}

	/**
	 * Returns the OTIHub information instance.
	 * @return the OTIHub information instance, or null if the version has not been checked yet.
	 */
	public static OTIHub getHub() {
		return instance;
	}
	
	private OTIHub() {
		
	}

	/**
	 * Prepare the command to be sent to OTI.
	 * @param serviceType the service type the command goes over.
	 * @param tar TAR.
	 * @param cmd command to be sent to SIM card.
	 * @param len the valid bytes of <code>cmd</code>.
	 * @return the command for OTI, or null if the service type is not supported or no TAR is given.
	 */
	public byte[][] convert(int serviceType, byte[] tar, byte[] cmd, int len) {
		byte[][] cmds = null;
		switch (serviceType) {
		// Only these service types accept the wrapped command; any other type gives null.
		case SIMController.SERVICE_CARRIER_SERVICES:
		case SIMController.SERVICE_OMAPI_ANDROID_BINDING:
		case SIMController.SERVICE_OMAPI_SEEK_FOR_ANDROID:
		case 512:
			if (tar == null) {
				return null;
			}
			cmds = new byte[1][];
			// Commands longer than 252 bytes leave the slot empty.
			if (len > 252) {
				return cmds;
			}
	
			// The length byte covers TAR plus command, e.g. a 3-byte TAR and a 5-byte command give
			// 08.
			cmds[0] = Util.hex2ba("90FF0301" + Util.hex((byte) (tar.length + len)) + Util.a2hex(tar) + Util.a2hex(cmd, 0, len));
			return cmds;

		default:
			return null;
		}
	}

	public static String getVersion() {
		if (_version_info == null) {
			return null;
		}
		
		// The build is bytes 4 to 7 in hex, followed by the first byte read as a character.
		return "Build-" + Util.a2hex(_version_info, 4, 4) 
			+ "-" + new String(_version_info, 0, 1);
	}
	
	public static int getSCP() {
		if (_version_info == null) {
			return -1;
		}
	
		// The SCP goes in the high byte and "i" in the low byte, e.g. SCP 2 with i 0x55 gives
		// 0x0255.
		return ((_version_info[2] & 0xff) << 8) + (_version_info[3] & 0xff); 
	}
	
	/**
	 * Get the command needed for the given purpose.
	 * @param purpose purpose of the command.
	 * @param tarBuff TAR of the target service.
	 * @param apdu command buffer.
	 * @return the size of the command, if the purpose is supported. otherwise return -1.
	 */
	public int getAPDU(int purpose, byte[]tarBuff, byte[]apdu) {
		switch(purpose) {
		case PURPOSE_TAR_EXIST:
			return Util.fetchBytes("90FF030108" + Util.a2hex(tarBuff) + "666666666666", apdu);
		}
		return -1;
	}

	/**
	 * Check the purpose of the response.
	 * @param purpose purpose of the sent command.
	 * @param rsp the response from OTIHub.
	 * @param len response size.
	 * @return {@link #PURPOSE_TAR_EXIST} if the response has 2 bytes, otherwise -1.
	 */
	public int checkPurpose(int purpose, byte[]rsp, int len) {
		// Only the length is checked; purpose and content are ignored.
		if(len==2)
			return PURPOSE_TAR_EXIST;
		return -1;
	}

	public int checkConcatenatedResponse(byte[] rsp, int len) {
		return 0;
	}
	
	/**
	 * Get the information of OTIHub.
	 * @return information.
	 */
	public String getInfo() {
		return _info;
	}

}
