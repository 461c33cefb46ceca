/*
 * Wraps one card application, addressed by AID and/or TAR, so that callers can send APDUs to it
 * through a SIMController tunnel, optionally under a GlobalPlatform SCP01, SCP02 or SCP03 secure
 * channel. Every card access happens inside a session. runSession claims the instance for the
 * current thread, opens the controller and tunnel, runs the caller's code, then closes both and
 * resets the channel state. The public exchange, createSecureChannel and runScript methods join a
 * session the calling thread already holds, or start a one-off session of their own. Results are
 * either lengths or int codes whose high flag bits tell card, controller and fatal errors apart.
 */
package com.lanbemex.simgap;

import com.lanbemex.simgap.apps.CardManager;
import com.lanbemex.simgap.apps.OnCardOTIHub;
import com.lanbemex.simgap.ui.UI;
import com.lanbemex.simgap.utils.QCrypto;
import com.lanbemex.simgap.utils.Util;

import java.io.IOException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * This class represents application on SmartCard, and provides unified interfaces of accessing application on SmartCard. 
 *
 */
public class OnCardApplication {
	/**
	 * Caller code that runSession runs while the tunnel is open; its return value becomes
	 * runSession's result, and runSession turns any exception it throws into an error code.
	 */
	public interface ApplicationSession {
		public int inSession() throws Throwable;
	}

	/**
	 * Fatal flags sit above the 20-bit code area given by ERROR_CODE_MASK; runSession returns them
	 * on their own, without a code.
	 */
	public static final int ERROR_FLAG_FATAL_IO=	0x00200000;
	public static final int ERROR_FLAG_FATAL_UNKNOWN=	0x00100000;
	public static final int ERROR_CODE_MASK= 0x000FFFFF;

	public static final int ERR_SESSION_BUSY= 0x8001;
	
	public static final int	RES_SUCCESS= 0;
	public static final int	RES_ERR_NOT_READY= 0x00020000;
	public static final int	RES_ERR_INVALID_PARAMETER= 0x00020001;
	public static final int	RES_ERR_SECURE_CHANNEL= 0x00020002;
	public static final int	RES_ERR_UNSUPPORTED= 0x00020003;
	/**
	 * A card status word is reported as this flag ORed with the 16-bit SW; for example, status
	 * 6A82 becomes 0x00046A82.
	 */
	public static final int	RES_FLAG_CARD_ERROR= 0x00040000;
	public static final int	MASK_RES_CARD_SW= 0x0000FFFF;
	
	/**
	 * Controller failures are reported as this flag ORed with the reason; the mask keeps 17 bits,
	 * so reasons up to 0x1FFFF fit.
	 */
	public static final int	RES_FLAG_CONTROLLER= 0x00080000;
	public static final int	MASK_RES_CONTROLLER_CODE= 0x0001FFFF;

	public static final int SCP01=   1;
	public static final int SCP02=   2;
	public static final int SCP03=   3;
	
	/**
	 * Option values that _createSC accepts: SCP01 takes 0x05 or 0x15, SCP02 takes 0x05, 0x0A,
	 * 0x15, 0x1A or 0x55, and SCP03 takes 0x00 or 0x10.
	 */
	public static final int SCPi_00= 0x00;
	public static final int SCPi_10= 0x10;
	public static final int SCPi_15= 0x15;
	public static final int SCPi_55= 0x55;
	public static final int SCPi_1A= 0x1A;

	public static final int SEC_LEVEL_UNKNOWN       = -1;
	public static final int SEC_LEVEL_NO_SECURITY   = 0x0;
	public static final int SEC_LEVEL_C_MAC         = 0x1;
	public static final int SEC_LEVEL_ENC_C_MAC     = 0x3;

	/**
	 * After a successful setup the channel level is this bit ORed with the requested level, giving
	 * 0x80, 0x81 or 0x83; zero means not authenticated.
	 */
	public static final int SEC_AUTHENTICATED       = 0x80;

	private static final String _TT = "-_-_-_-_- OnCardApplication >>";
	private static final String _EE = "_x_x_x_x_ OnCardApplication >>";
	
	
	/**
	 * Drops an AID equal to one of the three listed values and a TAR of 000000, then returns null
	 * if neither is left to address the application. The kept arrays are cloned, so later changes
	 * by the caller do not reach the instance.
	 */
	public static OnCardApplication getInstance(byte[] aid, byte[] tar, UI ui, Object p1, Object p2) {
		String sAID = Util.a2hex(aid);
		String sTAR = Util.a2hex(tar);
		if (sAID != null) {
			if (sAID.equals("A000000701000104000601")) aid = null;
			if (sAID.equals("A000000003000000"))       aid = null;
			if (sAID.equals("A0000001510000"))         aid = null;
		}
		if (sTAR != null) {
			if (sTAR.equals("000000")) tar = null;
		}
		if ((aid == null) && (tar == null)) {
			return null;
		} else {
			OnCardApplication app = new OnCardApplication(ui, p1, p2);
			if (aid != null) app._aid = aid.clone();
			if (tar != null) app._tar = tar.clone();
			return app;
		}
	}

	/**
	 * Exact codes are matched first and then the flag bits in a fixed order, so a value carrying
	 * both the card and the controller flag is reported as a card error, using its low 16 bits as
	 * the status word.
	 */
	public static String getErrorInfo(int x) {
		switch (x) {
		case ERR_SESSION_BUSY:
			return "ERR_SESSION_BUSY: An uncompleted session is running.";
		case RES_ERR_NOT_READY:
			return "RES_ERR_NOT_READY: Application is not ready.";
		case RES_ERR_INVALID_PARAMETER:
			return "RES_ERR_INVALID_PARAMETER: Invalid parameter or card reported error.";
		case RES_ERR_SECURE_CHANNEL:
			return "RES_ERR_SECURE_CHANNEL: Secured channel is broken.";
		case RES_ERR_UNSUPPORTED:
			return "RES_ERR_UNSUPPORTED: Function is unsupported.";
		}
		if ((x & RES_FLAG_CARD_ERROR) != 0)
			return "RES_FLAG_CARD_ERROR: Card reported SW = "
			 +Util.hex((short)(x & MASK_RES_CARD_SW));
		if ((x & RES_FLAG_CONTROLLER) != 0)
			return "RES_FLAG_CONTROLLER: SIMController Error = "
			 +SIMControllerException.getReasonName(x & MASK_RES_CONTROLLER_CODE);
		if ((x & ERROR_FLAG_FATAL_IO) != 0)
			return "ERROR_FLAG_FATAL_IO: Fatal I/O Error of communication with card.";
		if ((x & ERROR_FLAG_FATAL_UNKNOWN) != 0)
			return "ERROR_FLAG_FATAL_UNKNOWN: Fatal Error, Unknown Exception was caught.";
		return "Unknown Error Code: 0x"+Util.hex(x);
	}

	private byte[] _aid = null;
	private byte[] _tar = null;
	private UI _ui;
	private Object _p1;
	private Object _p2;
	/**
	 * _ST is the thread that owns the running session, or null; every read and write of it locks
	 * on the one-element _SIG array.
	 */
	private Thread _ST = null;
	private int[] _SIG = new int[1];
	
	/**
	 * Controller and tunnel exist only while runSession is running; the secure channel object
	 * outlives sessions, but its level is reset at the end of each one.
	 */
	private SIMController _C = null;
	private SIMController.ITunnel _T = null;
	private OffCardSecureChannel _sc = null;
	
	protected OnCardApplication(UI ui, Object p1, Object p2) {
		_ui = ui;
		_p1 = p1;
		_p2 = p2;
	}

	/**
	 * Rebinds AID and TAR without cloning, and only for the two instances returned by
	 * CardManager.getMe and OnCardOTIHub.getRealme; any other instance is left unchanged and gets
	 * false.
	 */
	protected boolean setSpecial(byte[] aid, byte[] tar) {
		if ((this == CardManager.getMe()) || (this == OnCardOTIHub.getRealme())) {
			_aid = aid;
			_tar = tar;
			return true;
		} else {
			return false;
		}
	}

	protected UI getUI() {
		return _ui;
	}
	
	/**
	 * By this method callers can force OnCardApplication instance provides access APIs via a specific service type regardless the default policy, SIMController.getInstance().
	 * <br>
	 * This method only takes effect before runSession() invoked.
	 * @param type
	 */
	public void specificServiceType(int type) {
		_type = type;
	}
	/**
	 * Starts at zero; once runSession opens a tunnel it is overwritten with the controller's
	 * actual service type, which later sessions then request.
	 */
	private int _type = 0;
	
	public final byte[] getTAR() {
		return (_tar == null) ? null : _tar.clone();
	}

	public final byte[] getAID() {
		return (_aid == null) ? null : _aid.clone();
	}
	
	/**
	 * Returns SEC_LEVEL_UNKNOWN until a channel has been created, otherwise the raw level
	 * including the SEC_AUTHENTICATED bit, for example 0x83 for an encrypted and MACed channel.
	 */
	public int getSecurityLevel() {
		if (_sc == null) return SEC_LEVEL_UNKNOWN;
		return _sc._scLevel;
	}
	
	/**
	 * To shutdown any secured communication channel cooperated with card by a specified session.
	 */
	public void closeSecureChannel() {
		// Setting the level to zero stops _exchange from wrapping commands, while the keys stay so
		// the channel can be set up again.
		if (_sc != null) _sc._scLevel = 0;
	}

	/**
	 * Reruns the whole handshake with the given key version; its commands go through exchange, so
	 * they share the tunnel only when this is called from the thread that holds the session.
	 */
	public int resetSecureChannel(int keyVersion, int reqLevel) {
if (_sc == null) return RES_ERR_NOT_READY;
		return _sc.setup(keyVersion, reqLevel);
	}
	
	/**
	 * _C is non-null only while runSession is running, so this must be called from inside a
	 * session.
	 */
	public int getServiceType() {
		return _C.getServiceType();
	}
	
    /**
     * By this method developers can get an implementation of ApplicationSession interface, and implement required APDU functions in it.
     * When callers run a session with valid application, ApplicationSession.inSession() will be invoked.
     * If there is a uncompleted session is running, the new session will not take effect, and return a ERR_SESSION_BUSY code.
     */
	public int runSession(ApplicationSession session) {
_ui.dbg(_TT,"runSession is starting.....");
		// The busy check and the claim happen under one lock, so two threads cannot both get past
		// it.
		synchronized(_SIG) {
			if (_ST != null) return ERR_SESSION_BUSY;
			// A null session returns zero before anything is claimed, opened or closed.
			if (session == null) return 0;
			_ST = Thread.currentThread();
		}
_ui.dbg(_TT,"runSession start.....");
		try {
			_C = SIMController.getInstance(_type, _ui, _p1, _p2);
_ui.dbg(_TT,"Controller is "+_C);
			_T = _C.createTunnel(_aid, _tar);
_ui.dbg(_TT,"Tunnel is "+_T);
			if (_T != null) _type = _C.getServiceType();
			return session.inSession();
		} catch(SIMControllerException e) {
			_ui.err(_EE, "Error Code (0x"+Util.hex(e.getReason())
				+"): "+SIMControllerException.getReasonName(e.getReason()), e);
			return RES_FLAG_CONTROLLER | e.getReason();
		} catch(IOException e) {
			_ui.err(_EE, "FATAL ERROR, IOException", e);
			return ERROR_FLAG_FATAL_IO;
		} catch(Throwable e) {
			_ui.err(_EE, "FATAL ERROR, Throwable", e);
			return ERROR_FLAG_FATAL_UNKNOWN;
		} finally {
			// Cleanup runs on every path. It closes the tunnel and then the controller, drops the
			// secure channel to unauthenticated with a zeroed ICV, and only then releases the
			// session to other threads.
			if (_T != null) _T.close();
			if (_C != null) _C.close();
			_T = null;
			_C = null;
			if (_sc != null) _sc.reset();
			synchronized(_SIG) { _ST = null; }
		}
	}
	
	/**
	 * Returns 1 when no session runs, 0 when the calling thread owns it, and ERR_SESSION_BUSY when
	 * another thread does; the public wrappers switch on this to join or start a session.
	 */
	protected int _inSeesion() {
		synchronized(_SIG) {
			if (_ST == null) return 1;
			return (_ST == Thread.currentThread()) ? 0
				: ERR_SESSION_BUSY;
		}
	}
	/**
	 * Needs an open tunnel, so it is only called from inside a session. The buffer is rewritten in
	 * place and must hold both the wrapped command and the response, up to 261 bytes.
	 */
	private int _exchange(final byte[] info, final int length){
		int x;
		// A command is wrapped only when its CLA has the high bit set and the level is above
		// SEC_AUTHENTICATED, so a channel at plain authenticated level sends everything unchanged.
		if ((_sc != null) && (_sc._scLevel > SEC_AUTHENTICATED) && (info[0] < 0)
			) {
			x = _sc.wrap(info, length);
		} else {
			x = length;
		}
		x = _T.exchange(info, x);
		// A response length must lie between 2 (status word only) and 261. A value outside that
		// range with no flag bits is marked as a controller code, so 1 becomes 0x00080001; values
		// that already carry flag bits pass through unchanged.
		if (((x < 0x0002) || (x > 0x0105)) && ((x & ~MASK_RES_CONTROLLER_CODE) == 0)) x |= RES_FLAG_CONTROLLER;
		return x;
	}

    /**
     * By this method callers can exchange an APDU command with card directly.
     * If there is a uncompleted session is running, the new session will not take effect, and return a ERR_SESSION_BUSY code.
     * @param info who has the APDU information to be exchange, and receive card's response to overwrite the APDU command.
     * @param length how long is the APDU command's length.
     * @return the length of card's response.
     */
	public int exchange(final byte[] info, final int length){
		// Joins the caller's own session if there is one; otherwise it runs a one-off session for
		// this single command, and that session's cleanup also resets any secure channel.
		switch (_inSeesion()) {
		case 0: return _exchange(info, length);
		case 1:
			return runSession(
				new ApplicationSession() {
					@Override
					public int inSession() throws Throwable {
						return _exchange(info, length);
					}
				}
			);
		default: return ERR_SESSION_BUSY;
		}
	}
	
	/**
	 * Host side of the secure channel. setup runs INITIALIZE UPDATE and EXTERNAL AUTHENTICATE to
	 * derive session keys and authenticate. wrap then MACs and optionally encrypts outgoing
	 * commands, chaining each MAC into the ICV used for the next command.
	 */
	private class OffCardSecureChannel {
		private int _scp = -1;
		private int _scpi;
		private int _scLevel;
		private int _keyIndex;
		private byte[] _host_rnd = new byte[8];
		/**
		 * MAC chaining value, 16 bytes for SCP03 and 8 otherwise, zeroed at both setup and reset.
		 */
		private byte[] _icv;
		private Key _kEnc;
		private Key _kMac;
		private Key _kDek;
		private Key _sEnc;
		private Key _sMac;
		/**
		 * SCP02 only: a key whose two halves both equal the first half of the C-MAC session key,
		 * used to encrypt the ICV.
		 */
		private Key _sMac8 = null;
		private Key _sDek;
		/**
		 * SCP03 command counter; setup sets it to 1, and wrap increments it after every wrapped
		 * SCP03 command, whether or not that command was encrypted.
		 */
		private int _eCnt = 0;
		/**
		 * Handshake buffer in which each response overwrites its command, so all response fields
		 * are read before the next command is built here.
		 */
		private byte[] _ba261 = new byte[261];

		private OffCardSecureChannel(int scp, int scpi, boolean SZD, Key kEnc, Key kMac, Key kDek) {
			_scp = scp;
			_scpi = scpi;
			_SCP02_SKIP_ZERO_DATA = SZD;
			_kEnc = kEnc;
			_kMac = kMac;
			_kDek = kDek;
			_scLevel = 0;
			_icv = new byte[((_scp == SCP03) ? 16 : 8)];
		}

		private void reset() {
			_scLevel = 0;
			Util.fill((byte)0, _icv);
		}

		private final static int DDC_CARD_CRYPTOGRAM= 0;
		private final static int DDC_HOST_CRYPTOGRAM= 1;
		private final static int DDC_CARD_CHALLENGE = 2;
		private final static int DDC_DERIVATE_S_ENC = 4;
		private final static int DDC_DERIVATE_S_MAC = 6;
		private final static int DDC_GEN_C_MAC      = -1;
		private final static int DDC_G_LEN_16       = 64;
		private final static int DDC_K_LEN_16       = 128;
		/**
		 * Builds the SCP03 derivation input: 16 header bytes followed by the context, then
		 * AES-CMAC under the chosen key. Example: DDC_DERIVATE_S_ENC with a 16-byte context gives
		 * 32 bytes with byte 11 = 0x04, bytes 13-14 = 0x0080 and byte 15 = 0x01, all other header
		 * bytes zero. DDC_GEN_C_MAC skips the header and MACs the data as given.
		 */
		private byte[] dds(int ddc, byte[] data) {
			byte[] dat; int L = 0; Key k;
			switch (ddc) {
			case DDC_CARD_CHALLENGE: L = DDC_G_LEN_16; k = _kEnc; break;
			// The card cryptogram case falls through into the host cryptogram case, so both use
			// S-MAC and a 64-bit length and differ only in the constant byte.
			case DDC_CARD_CRYPTOGRAM: L = DDC_G_LEN_16;
			case DDC_HOST_CRYPTOGRAM: L = DDC_G_LEN_16;
				k = _sMac; break;
			case DDC_DERIVATE_S_ENC: L = DDC_K_LEN_16; k = _kEnc; break;
			case DDC_DERIVATE_S_MAC: L = DDC_K_LEN_16; k = _kMac; break;
			case DDC_GEN_C_MAC: k = _sMac; break;
			default: return null;
			}
			dat = data;
			if (ddc != DDC_GEN_C_MAC) {
				dat = new byte[16+data.length];
				System.arraycopy(data, 0, dat, 16, data.length);
				dat[LBE2_PAD_LEN_Z]= (byte)ddc;
				setU2((short)L, dat, LBE2_L);
				dat[LBE2_i]= (byte)1;
			}
			return QCrypto.cmac("AESCMAC", k, dat);
		}
		
		private final int LBE2_PAD_LEN_Z= 11;
		private final int LBE2_L= 13;
		private final int LBE2_i= 15;
		/**
		 * Returns -1 for a key version outside 0..0x7F or a level other than 0, 1 or 3, and
		 * RES_ERR_SECURE_CHANNEL for any unexpected response or failed cryptogram check. The level
		 * is raised only after the card accepts EXTERNAL AUTHENTICATE.
		 */
		private int setup(int kVersion, int reqLevel) {
			if (_scp == -1) return RES_ERR_INVALID_PARAMETER;
			if ((kVersion < 0) || (kVersion > 0x7F)
				|| ((reqLevel !=SEC_LEVEL_NO_SECURITY) && (reqLevel !=SEC_LEVEL_C_MAC)
					&& (reqLevel !=SEC_LEVEL_ENC_C_MAC))) {
				return -1;
			}
			Util.fill((byte)0, _icv);
			_scLevel = 0;
			SecureRandom r = new SecureRandom();
			r.nextBytes(_host_rnd);
			byte[] cmd = _ba261; int x;
			byte[] ba16;

			_keyIndex= kVersion;
			// INITIALIZE UPDATE: 80 50, key version, P2 zero, Lc 8 and the 8-byte host challenge,
			// 13 bytes in all.
			cmd[0]= (byte)0x80; cmd[1]= (byte)0x50; cmd[2]= (byte)kVersion; cmd[3]= (byte)0x00;
			cmd[4]= (byte)0x08;
			System.arraycopy(_host_rnd, 0, cmd, 5, 8);
			// The response length, status word included, decides the outcome. 2 is a bare status
			// word, reported as a card error. 30 fits SCP01 and SCP02, 31 fits SCP03 option 00,
			// and 34 fits SCP03 option 10, whose three extra bytes are the sequence counter read
			// at offset 29.
			switch (x= exchange(cmd, 13)) {
			case 0x0002: return RES_FLAG_CARD_ERROR | getU2(cmd, 0);
			case 0x001E: if (_scp == SCP03) return RES_ERR_SECURE_CHANNEL; break;
			case 0x001F: if ((_scp != SCP03) || (_scpi != SCPi_00))     return RES_ERR_SECURE_CHANNEL; break;
			case 0x0022: if ((_scp != SCP03) || (_scpi != SCPi_10))     return RES_ERR_SECURE_CHANNEL; break;
			default: return RES_ERR_SECURE_CHANNEL;
			}
			if (getU2(cmd, x-2) != 0x9000)                                return RES_ERR_SECURE_CHANNEL;
			ba16 = new byte[16];
			// SCP01 derivation data is card challenge bytes 4-7, host bytes 0-3, card bytes 0-3
			// and host bytes 4-7, taking the card challenge from offset 12; each static key
			// encrypts this into its session key.
			if (_scp == SCP01) {
				byte[] derivation_data = ba16;
				System.arraycopy(cmd,  16, derivation_data,   0, 4);
				System.arraycopy(_host_rnd,  0, derivation_data,   4, 4);
				System.arraycopy(cmd,  12, derivation_data,   8, 4);
				System.arraycopy(_host_rnd,  4, derivation_data,  12, 4);
				_sEnc = QCrypto.mk3DES(QCrypto.encrypt("DESede/ECB/NoPadding", _kEnc, null, derivation_data));
				_sMac = QCrypto.mk3DES(QCrypto.encrypt("DESede/ECB/NoPadding", _kMac, null, derivation_data));
				_sDek = QCrypto.mk3DES(QCrypto.encrypt("DESede/ECB/NoPadding", _kDek, null, derivation_data));
			} else if (_scp == SCP02) {
				byte[] derivation_data = ba16;
				System.arraycopy(cmd,  12, derivation_data,   2, 2);
				setU2((short)0x0182, derivation_data, 0);
				_sEnc = QCrypto.mk3DES(QCrypto.encrypt("DESede/CBC/NoPadding", _kEnc, null, derivation_data));
				setU2((short)0x0101, derivation_data, 0);
				byte[] k3 = QCrypto.encrypt("DESede/CBC/NoPadding", _kMac, null, derivation_data);
				_sMac = QCrypto.mk3DES(k3);
				// Copying the first eight bytes over the last eight makes both DES keys of the
				// 3DES key equal, so it acts as single DES.
				System.arraycopy(k3, 0, k3,   8, 8);
				_sMac8 = QCrypto.mk3DES(k3);
				setU2((short)0x0181, derivation_data, 0);
				_sDek = QCrypto.mk3DES(QCrypto.encrypt("DESede/CBC/NoPadding", _kDek, null, derivation_data));
			} else if (_scp == SCP03) {
				byte[] derivation_data = ba16;
				System.arraycopy(_host_rnd,  0, derivation_data,   0, 8);
				System.arraycopy(cmd,  13, derivation_data,   8, 8);
				_sEnc = QCrypto.mkAES(dds(DDC_DERIVATE_S_ENC, derivation_data));
				_sMac = QCrypto.mkAES(dds(DDC_DERIVATE_S_MAC, derivation_data));
			} else {
				return RES_ERR_INVALID_PARAMETER;
			}
			byte[] mac;
			// The card cryptogram input is host challenge then card challenge; the result is
			// compared with 8 bytes at offset 20 for SCP01/02, or at offset 21 for SCP03.
			byte[] derivation_data = ba16;
			System.arraycopy(_host_rnd,  0, derivation_data,   0, 8);
			System.arraycopy(cmd,  (_scp == SCP03) ? 13 : 12, derivation_data,   8, 8);
			if ((_scp == SCP01) || (_scp == SCP02)) {
				x = 20;
				mac= QCrypto.mac("DESEDEMAC64WITHISO7816-4PADDING", _sEnc, null, derivation_data);
			} else if (_scp == SCP03) {
				x = 21;
				mac= dds(DDC_CARD_CRYPTOGRAM, derivation_data);
			} else {
				return RES_ERR_INVALID_PARAMETER;
			}
			if (Util.ucompare(mac, 0, cmd, x, 8) !=0) return RES_ERR_SECURE_CHANNEL;
			// With option bit 0x40 (SCP01/02) or option 10 (SCP03) and a known AID, the card
			// challenge itself must equal a MAC over the AID, or over the sequence counter and the
			// AID for SCP03.
			if (((_scp == SCP01) || (_scp == SCP02)) && (_aid != null) && (_aid.length !=0) && ((_scpi & 0x40) !=0)) {
				mac= QCrypto.mac("ISO9797ALG3WITHISO7816-4PADDING", _sMac, null, _aid);
				if (Util.ucompare(mac, 0, cmd, 14, 6) !=0) return RES_ERR_SECURE_CHANNEL;
			} else if ((_scp == SCP03) && (_aid != null) && (_aid.length !=0) && (_scpi == SCPi_10)) {
				derivation_data = new byte[3 +_aid.length];
				System.arraycopy(cmd,  29, derivation_data,   0, 3);
				System.arraycopy(_aid,  0, derivation_data,   3, _aid.length);
				mac= dds(DDC_CARD_CHALLENGE, derivation_data);
				if (Util.ucompare(mac, 0, cmd, 13, 8) !=0)        return RES_ERR_SECURE_CHANNEL;
			}
			derivation_data = ba16;

			// For SCP01/02 the host cryptogram input reverses the order, card challenge first;
			// SCP03 keeps host then card.
			if ((_scp == SCP01) || (_scp == SCP02)) {
				System.arraycopy(cmd,  12, derivation_data,   0, 8);
				System.arraycopy(_host_rnd,  0, derivation_data,   8, 8);
				mac= QCrypto.mac("DESEDEMAC64WITHISO7816-4PADDING", _sEnc, null, derivation_data);
			} else if (_scp == SCP03) {
				System.arraycopy(_host_rnd,  0, derivation_data,   0, 8);
				System.arraycopy(cmd,  13, derivation_data,   8, 8);
				mac= dds(DDC_HOST_CRYPTOGRAM, derivation_data);
			} else {
				return RES_ERR_INVALID_PARAMETER;
			}
			// Starting the counter at 1 means the first encrypted command after the handshake uses
			// counter value 1.
			_eCnt= 1;
			byte[] apdu = _ba261;
			// EXTERNAL AUTHENTICATE carries the level in P1 and the host cryptogram as data;
			// appendMac grows it from 13 to 21 bytes. The level is still zero here, so _exchange
			// does not wrap it a second time.
			setU2((short)0x8482, apdu, 0);
			apdu[2]= (byte)reqLevel;
			setU2((short)0x0008, apdu, 3);
			System.arraycopy(mac,  0, apdu,   5, 8);
			x = appendMac(apdu, 13);
			x = exchange(apdu, x);
			// Success needs a response made of the status word alone, equal to 9000.
			if ((x != 0x02) ||(getU2(apdu, 0) != 0x9000))                  return RES_ERR_SECURE_CHANNEL;
			_scLevel = SEC_AUTHENTICATED | reqLevel;
			return RES_SUCCESS;
		}
		/**
		 * Set for the name SCP02+; SCP02 commands without data are then sent unencrypted.
		 */
		private boolean _SCP02_SKIP_ZERO_DATA = false;
		/**
		 * Expects at least five bytes, with Lc in byte 4. Sets bit 0x04 in the CLA that is sent
		 * and returns the length plus 8; for example, a 13-byte command becomes 21 bytes with Lc
		 * 16.
		 */
		private int appendMac(byte[] ba261, int length) {
			byte[] apdu = new byte[length];
			System.arraycopy(ba261,  0, apdu,   0, length);
			byte[] mac = null; byte[] ba;
			int lc = length-5+8;
			byte cla = apdu[0];
			apdu[0] &= 0xF8; cla |= 0x04;
			// Unless SCP02 option bit 0x02 is set, the MAC covers the header as sent, with the
			// secure messaging bit and the new Lc. With that bit set, the MAC covers the CLA with
			// its low three bits cleared and the original Lc, and Lc is raised only afterwards.
			if ((_scp != SCP02) || ((_scpi & 0x02) ==0)) {
				apdu[0]= (byte)(cla & 0xFC);
				apdu[4]= (byte)lc;
				ba261[4]= (byte)lc;
			}
			switch (_scp) {
			case SCP01:
				mac = QCrypto.mac("DESEDEMAC64WITHISO7816-4PADDING", _sMac, _icv, apdu);
				// With option bit 0x10, the next ICV is the MAC encrypted under S-MAC (SCP01) or
				// under _sMac8 (SCP02); otherwise the MAC itself becomes the next ICV.
				_icv = ((_scpi & 0x10) ==SCPi_10) ? QCrypto.encrypt("DESede/ECB/NoPadding", _sMac, null, mac) : mac;
				break;
			case SCP02:
				mac = QCrypto.mac("ISO9797ALG3WITHISO7816-4PADDING", _sMac, _icv, apdu);
				_icv = ((_scpi & 0x10) ==SCPi_10) ? QCrypto.encrypt("DESede/ECB/NoPadding", _sMac8, null, mac) : mac;
				break;
			// SCP03 prefixes the 16-byte chaining value and keeps the whole CMAC as the next one;
			// only its first 8 bytes are appended to the command.
			case SCP03:
				ba = new byte[_icv.length+apdu.length];
				System.arraycopy(_icv,  0, ba,   0, _icv.length);
				System.arraycopy(apdu,  0, ba,   _icv.length, apdu.length);
				mac = dds(DDC_GEN_C_MAC, ba);
				_icv = mac;
				break;
			}
			System.arraycopy(mac,  0, ba261,   length, 8);
			if ((_scp == SCP02) && ((_scpi & 0x02) ==0x02)) {
				ba261[4]= (byte)lc;
			}
			ba261[0]= cla;
			return 8+length;
		}

		/**
		 * Here _sc is the enclosing instance's field. SCP03 encrypts first and then MACs; SCP01
		 * and SCP02 MAC first, then encrypt the data while the MAC stays in clear after it.
		 */
		private int wrap(byte[] ba261, int length) {
			if ((_sc == null) || (_scLevel == SEC_AUTHENTICATED)) return length;
			if (_scp == SCP03) {
				// Increase 1 each C-APDU encryption.
				if (_scLevel == (SEC_AUTHENTICATED | SEC_LEVEL_ENC_C_MAC))
					length = encryptApdu(ba261, length);
				_eCnt++;
			}
			length = appendMac(ba261, length);
			if ((_scp !=SCP03) && (_scLevel == (SEC_AUTHENTICATED | SEC_LEVEL_ENC_C_MAC)))
				length = encryptApdu(ba261, length);
			return length;
		}

		/**
		 * Returns the new total length, or the input length when there is no data to encrypt.
		 */
		private int encryptApdu(byte[] ba261, int length) {
			byte[] dat = null; int x = 5;
			switch (_scp) {
			case SCP01:
				// SCP01 starts encrypting at offset 4, so the Lc byte is encrypted along with the
				// data.
				if (length == 13) return 13; else x = 4;
				break;
			case SCP02:
				if ((length == 13) && (_SCP02_SKIP_ZERO_DATA)) return 13; else break;
			case SCP03:
				if (length <= 5) return length;
				byte[] ba16 = new byte[16];
				// The SCP03 IV is the counter, placed big-endian in the last four bytes of a zero
				// block and encrypted under S-ENC.
				setU4(_eCnt, ba16, 12);
				ba16 = QCrypto.encrypt("AES/CBC/NoPadding", _sEnc, null, ba16);
				// Data is padded with 0x80 and zeros up to the next multiple of 16, always adding
				// at least one byte: 10 data bytes become 16, and 16 become 32.
				dat = new byte[(length-5+16) & 0xFFF0 ];
				System.arraycopy(ba261, 5, dat,   0, length-5);
				dat[length-5]= (byte)0x80;
				dat = QCrypto.encrypt("AES/CBC/NoPadding", _sEnc, ba16, dat);
				ba261[4]= (byte)dat.length;
				System.arraycopy(dat,  0, ba261,   5, dat.length);
				return dat.length + 5;
			default: return RES_ERR_INVALID_PARAMETER;
			}
			// The plaintext is everything between offset x and the trailing 8-byte MAC, padded
			// with 0x80 to the next multiple of 8; for SCP02 with 10 data bytes, length 23 gives a
			// 16-byte block.
			dat = new byte[(length-x) & 0xFFF8];
			System.arraycopy(ba261, x, dat,   0, length-8-x);
			dat[length-8-x]= (byte)0x80;
			dat = QCrypto.encrypt("DESede/CBC/NoPadding", _sEnc, null, dat);
			// The MAC is moved first because the longer ciphertext would overwrite its old
			// position; the new Lc covers ciphertext plus MAC.
			System.arraycopy(ba261, length-8, ba261,   5+dat.length, 8);
			ba261[4]= (byte)(dat.length+8);
			System.arraycopy(dat,  0, ba261,   5, dat.length);
			return dat.length + 13;
		}
		
		/**
		 * Encrypts key data for transport: SCP01 uses the static DEK and SCP02 the session DEK,
		 * both in 3DES ECB, and SCP03 uses the static DEK in AES CBC. No padding is added, so the
		 * input must be whole blocks; 24-byte SCP03 input is filled to 32 bytes with random bytes.
		 */
		private byte[] encryptSensitiveData(byte[] data) {
			Key kmk;
			byte[] ba;
			if (_scp == SCP01) kmk = _kDek;
			else if (_scp == SCP02) kmk = _sDek;
			else if (_scp == SCP03) {
				kmk = _kDek;
				if (data.length == 24) {
					ba = new byte[32];
					new SecureRandom().nextBytes(ba);
					System.arraycopy(data, 0, ba, 0, 24);
					data = ba;
				}
			} else {
				return null;
			}
			return (_scp == SCP03) ? QCrypto.encrypt("AES/CBC/NoPadding", kmk, null, data)
				: QCrypto.encrypt("DESede/ECB/NoPadding", kmk, null, data);
		}
		
		/**
		 * Encrypts a fixed block under the key and keeps the first three bytes as the check value.
		 */
		private byte[] genKcv(byte[] k) {
			k = (_scp == SCP03)
        ? QCrypto.encrypt("AES/ECB/NoPadding", QCrypto.mkAES(k), null, Util.hex2ba("01010101010101010101010101010101"))
        : QCrypto.encrypt("DESede/ECB/NoPadding", QCrypto.mk3DES(k), null, Util.hex2ba("0000000000000000"));
			byte[] kcv = new byte[3];
			System.arraycopy(k, 0, kcv, 0, 3);
			return kcv;
		}
	}
	
	/**
	 * Returns -1 for an unknown protocol name, a disallowed option or a key that cannot be built.
	 * Otherwise it replaces any previous channel and runs setup with key version 0, since a new
	 * channel's _keyIndex starts at zero.
	 */
	private int _createSC(String sscp, int scpi, int reqLevel, byte[] kEnc, byte[] kMac, byte[] kDek) {
		int scp;
		boolean szd = false;
		     if (sscp.equalsIgnoreCase("SCP01"))  {scp = SCP01;
		} else if (sscp.equalsIgnoreCase("SCP02"))  {scp = SCP02;
		} else if (sscp.equalsIgnoreCase("SCP02+")) {scp = SCP02; szd = true;
		} else if (sscp.equalsIgnoreCase("SCP03"))  {scp = SCP03;
			if ((scpi != SCPi_00) && (scpi != SCPi_10)) return -1;
		} else                                      {return -1;}
		// Each null key falls back, on its own, to a fixed built-in value.
		if (kEnc == null) kEnc = Util.hex2ba("404142434445464748494A4B4C4D4E4F");
		if (kMac == null) kMac = Util.hex2ba("404142434445464748494A4B4C4D4E4F");
		if (kDek == null) kDek = Util.hex2ba("404142434445464748494A4B4C4D4E4F");
		{
			if (scp == SCP01) {
				if ((scpi == 0x05) || (scpi == SCPi_15)) {
				} else {
					return -1;
				}
			} else if (scp == SCP02) {
				if ((scpi == 0x05) || (scpi == 0x0A) || (scpi == SCPi_15) || (scpi == SCPi_1A) || (scpi == SCPi_55)) {
				} else {
					return -1;
				}
			} else if (scp == SCP03) {
				
			} else {
				return -1;
			}
		}
		
    // SCP03 keys are built as AES keys, the others as 3DES keys.
    Key _kEnc = (scp == SCP03) ? QCrypto.mkAES(kEnc) : QCrypto.mk3DES(kEnc);
    Key _kMac = (scp == SCP03) ? QCrypto.mkAES(kMac) : QCrypto.mk3DES(kMac);
    Key _kDek = (scp == SCP03) ? QCrypto.mkAES(kDek) : QCrypto.mk3DES(kDek);
		if ((_kEnc == null) || (_kMac == null) || (_kDek == null)) {
			return -1;
		} else {
			_sc = new OffCardSecureChannel(scp, scpi, szd, _kEnc, _kMac, _kDek);
			return _sc.setup(_sc._keyIndex, reqLevel);
		}

	}

	/**
	 * When this starts its own session, that session's cleanup resets the new channel on return,
	 * so the authenticated level lasts only inside a session the caller keeps open.
	 */
	public int createSecureChannel(final String scp, final int scpi, final int scLevel, final byte[] kEnc, final byte[] kMac, final byte[] kDek) {
		switch (_inSeesion()) {
		case 0: return _createSC(scp, scpi, scLevel, kEnc, kMac, kDek);
		case 1:
			return runSession(
				new ApplicationSession() {
					@Override
					public int inSession() throws Throwable {
_ui.dbg(_TT,"inSession for CreateSC");
						return _createSC(scp, scpi, scLevel, kEnc, kMac, kDek);
					}
				}
			);
		default: return ERR_SESSION_BUSY;
		}
	}

	/**
	 * Reruns setup with the last key version only when the current level differs from the
	 * requested one.
	 */
	public int checkSC(int reqLevel) {
		if (_sc == null) return RES_ERR_NOT_READY;

		if (getSecurityLevel() != (SEC_AUTHENTICATED | reqLevel)) {
			return _sc.setup(_sc._keyIndex, reqLevel);
		} else {
			return RES_SUCCESS;
		}
	}
	
	/**
	 * Needs a previously created channel for its protocol and option. The rebuilt name is SCP01,
	 * SCP02 or SCP03, so the SCP02+ setting is not carried over.
	 */
	public int checkSC(int reqLevel, byte[] ke, byte[] km, byte[] kk) {
		if (getSecurityLevel() == SEC_LEVEL_UNKNOWN) return RES_ERR_UNSUPPORTED;
		if (getSecurityLevel() !=(SEC_AUTHENTICATED | reqLevel)) {
			return createSecureChannel(("SCP0"+_sc._scp), _sc._scpi, reqLevel, ke, km, kk);
		} else {
			return RES_SUCCESS;
		}
	}
	
	private byte[] _apdu = new byte[261];
	/**
	 * Must run inside a session, since it calls _exchange directly, and skips null and empty
	 * commands. The list holds each command's hex followed by its response hex, or by ERRCODE= and
	 * the code, which ends the run.
	 */
	private String[] _runScript(byte[][] cmds, final boolean stopWhenError, final UI.IUIEntity uiEntity) {
		int i = 0;
		Vector<String> v = new Vector<String>();
		String SW=null;
		for (i=0; i<cmds.length; i++) {
			if ((cmds[i] != null) && (cmds[i].length !=0)) {
				int x=cmds[i].length;
				System.arraycopy(cmds[i],  0, _apdu,   0, x);
				v.addElement(Util.a2hex(_apdu, 0, x));
				x =_exchange(_apdu, x);
				if (uiEntity != null) {
					uiEntity.task(UI.IUIEntity.TASK_ID_CMD_PREPARE, i+1, cmds.length);
				}
				// Lengths outside 2..258, meaning more than 256 data bytes plus SW or a non-length
				// code, stop the script.
				if ((x < 0x0002) || (x > 0x0102)) {
					v.addElement("ERRCODE="+(SW=Util.hex(x)));
					break;
				}
				v.addElement(Util.a2hex(_apdu, 0, x));
				// A status other than 9000 is remembered, and it stops the run only when
				// stopWhenError is set.
				if ((x = getU2(_apdu, x-2)) != 0x9000) {
					SW=Util.hex((short)x);
					if (stopWhenError)
						break;
				}
			}
		}
		// Element 0 is the last failing status or error code, and stays null when every command
		// returned 9000.
		String[] ss= new String[v.size()+1];
		ss[0] =SW;
		i = 1;
		for (String a : v) {
			ss[i++] =a;
		}
		return ss;
	}

	/**
	 * Returns null when another thread holds the session; res carries the result out of the
	 * anonymous session and stays null if that session fails before the script runs.
	 */
	public String[] runScript(final byte[][] cmds, final boolean stopWhenError, final UI.IUIEntity uiEntity) {
		final String[][] res = new String[1][];
		switch (_inSeesion()) {
			case 0: return _runScript(cmds, stopWhenError, uiEntity);
			case 1:
				runSession(
					new ApplicationSession() {
						@Override
						public int inSession() throws Throwable {
							res[0] = _runScript(cmds, stopWhenError, uiEntity); return RES_SUCCESS;
						}
					}
				);
				return res[0];
			default: return null;
		}
	}

	/**
	 * Masking undoes the sign extension of the first byte, so bytes 90 00 give 0x9000.
	 */
	private int getU2(byte[] buf, int offset) {
		return 0xFFFF & ((buf[offset]<<8)+(buf[offset+1] & 0xFF));
	}

	private void setU2(short v, byte[] buf, int offset) {
		buf[offset]  =(byte)(v >> 8);
		buf[offset+1]=(byte)v;
	}

	private void setU4(int v, byte[] buf, int offset) {
		buf[offset]  =(byte)(v >> 24);
		buf[offset+1]=(byte)(v >> 16);
		buf[offset+2]=(byte)(v >> 8);
		buf[offset+3]=(byte)v;
	}
}
