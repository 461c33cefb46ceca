package com.lanbemex.simgap.drv;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanbemex.simgap.SIMController;
import com.lanbemex.simgap.SIMControllerException;
import com.lanbemex.simgap.apps.CardManager;
import com.lanbemex.simgap.apps.OnCardOTIHub;
import com.lanbemex.simgap.ui.UI;
import com.lanbemex.simgap.utils.HeavyDuty;
import com.lanbemex.simgap.utils.Util;

import java.io.IOException;
import java.util.NoSuchElementException;

public class ChannelBasedSIMController extends SIMController implements UI.PermissionsRequestListener {

	private static final long TIMEOUT_EXCHANGE = (30000L);

	private static final long TIMEOUT_CHANNEL = (3000L);

	public static final long TIMEOUT_SERVICE = (8000L);

	@Override
	public void onPermissionRequestResult(int requestCode, Object permissions, Object grantResults, Object extra) {
		int[] r = (int[]) grantResults;
		String[] p = (String[]) permissions;
		// Only these two request codes are logged; results and permissions are read pairwise by
		// index.
		if (requestCode == 322 || requestCode == 323) {
			addInfo("Permission Request", "Code=" + requestCode + ", " + r.length + " Results");
			for (int i = 0; i < r.length; i++) {
				addInfo("Permission Granting", ("" + p[i] + ((r[i] == PackageManager.PERMISSION_GRANTED) ? " Accepted" : " Refused")));
			}
		}
	}

	private static ChannelBasedSIMController getInstance(int service, UI ui) {
		return (new ChannelBasedSIMController(service, ui));
	}

	public void addInfo(String title, String info) {
		addServiceInfoItem(title, info, 0);
	}

	public void throwItForMe(int reason) throws SIMControllerException {
		throwIt(reason);
	}

	public UI getUI() {
		return _ui;
	}

	private ChannelBasedSIMController(int service, UI ui) {
		super(service, ui);
		LOG_TITLE = getServiceTypeName(service);
	}

	@Override
	public void close() {
		// Sessions are closed before the service is shut down.
		_closeSessions();
		_readers = null;
		_root = null;
		_hub = null;
		if (null != _service) {
			_service.shutdown();
		}
		_service = null;
	}

	private void _closeSessions() {
		if (null == _sessions) {
			return;
		}
		for (int i = 0; i < _sessions.length; i++) {
			if (null != _sessions[i]) {
				_sessions[i].close();
				_sessions[i] = null;
			}
		}
		_sessions = null;
	}

	void log(String title, String msg) {
		if (null != _ui) {
			_ui.log(title, msg);
		}
	}

	void err(String title, String msg) {
		if (null != _ui) {
			_ui.err(title, msg);
		}
	}

	void err(String title, String msg, Throwable t) {
		if (null != _ui) {
			_ui.err(title, msg, t);
		}
	}

	public static String getServiceTypeName(int type) {
		switch (type) {
		case SERVICE_CARRIER_SERVICES:
			return ("CARRIER_SERVICES");
		case SERVICE_OMAPI_ANDROID_BINDING:
			return ("OMAPI_ANDROID_BINDING");
		case SERVICE_OMAPI_SEEK_FOR_ANDROID:
			return ("OMAPI_SEEK_FOR_ANDROID");
		case SERVICE_INTERNAL_TELEPHONY_A:
			return ("INTERNAL_TELEPHONY_A");
		case SERVICE_INTERNAL_TELEPHONY_S:
			return ("INTERNAL_TELEPHONY_S");
		case SERVICE_INTERNAL_REMOTE_READER:
			return ("INTERNAL_REMOTE_READER");
		}
		// Unknown types are shown in hex.
		return ("(Unknown) 0x" + Util.hex(type));
	}

	/**
	 * Returns null for an unknown service or before getInstance has created that instance.
	 */
	public static String[] getServiceErrorInfo(int service) {
		if (service == SERVICE_OMAPI_ANDROID_BINDING && null != _ab) {
			return (_ab.getServiceInfo());
		}
		if (service == SERVICE_CARRIER_SERVICES && null != _cs) {
			return (_cs.getServiceInfo());
		}
		if (service == SERVICE_OMAPI_SEEK_FOR_ANDROID && null != _oma) {
			return (_oma.getServiceInfo());
		}
		if (service == SERVICE_INTERNAL_REMOTE_READER && null != _rm) {
			return (_rm.getServiceInfo());
		}
		if (service == SERVICE_INTERNAL_TELEPHONY_A && null != _ita) {
			return (_ita.getServiceInfo());
		}
		if (service == SERVICE_INTERNAL_TELEPHONY_S && null != _its) {
			return (_its.getServiceInfo());
		}

		return (null);
	}

	public static String getServiceErrorInfoString(int service) {
		if (service == SERVICE_OMAPI_ANDROID_BINDING && null != _ab) {
			return (_ab.getServiceInfoString());
		}
		if (service == SERVICE_CARRIER_SERVICES && null != _cs) {
			return (_cs.getServiceInfoString());
		}
		if (service == SERVICE_OMAPI_SEEK_FOR_ANDROID && null != _oma) {
			return (_oma.getServiceInfoString());
		}
		if (service == SERVICE_INTERNAL_REMOTE_READER && null != _rm) {
			return (_rm.getServiceInfoString());
		}
		if (service == SERVICE_INTERNAL_TELEPHONY_A && null != _ita) {
			return (_ita.getServiceInfoString());
		}
		if (service == SERVICE_INTERNAL_TELEPHONY_S && null != _its) {
			return (_its.getServiceInfoString());
		}
		return (null);
	}

	private static ChannelBasedSIMController _ab = null;

	/**
	 * Every call replaces all six static instances, then tries them in a fixed order and returns
	 * the first that connects.
	 */
	public static SIMController getInstance(int services, UI ui, Object context, Object extra) throws SIMControllerException {

		_ab = getInstance(SERVICE_OMAPI_ANDROID_BINDING, ui);
		_cs = getInstance(SERVICE_CARRIER_SERVICES, ui);
		_oma = getInstance(SERVICE_OMAPI_SEEK_FOR_ANDROID, ui);
		_rm = getInstance(SERVICE_INTERNAL_REMOTE_READER, ui);
		_ita = ITASIMController.getInstance(ui);
		_its = ITSSIMController.getInstance(ui);

		// The remote reader setting overrides the requested services and tries the remote reader
		// only.
		if (_useRR) {
			services = SERVICE_INTERNAL_REMOTE_READER;
		}

		// _current_controller always names the controller being tried, so getLastController
		// reports the one that failed last.
		_current_controller = _rm;
		if ((services & SERVICE_INTERNAL_REMOTE_READER) != 0) {
			if (null != _rm && _rm.connectService(context, _rm_server + ":" + _rm_port) == SERVICE_INTERNAL_REMOTE_READER) {
				return (_rm);
			}
		}

		_current_controller = _ab;
		// A services value of 0 tries every type except the remote reader.
		if ((services & SERVICE_OMAPI_ANDROID_BINDING) != 0 || services == SERVICE_ANY) {
			if (null != _ab && _ab.connectService(context, extra) == SERVICE_OMAPI_ANDROID_BINDING) {
				return (_ab);
			}
		}

		_current_controller = _cs;
		if ((services & SERVICE_CARRIER_SERVICES) != 0 || services == SERVICE_ANY) {
			if (null != _cs && _cs.connectService(context, extra) == SERVICE_CARRIER_SERVICES) {
				return (_cs);
			}
		}

		_current_controller = _oma;
		if ((services & SERVICE_OMAPI_SEEK_FOR_ANDROID) != 0 || services == SERVICE_ANY) {
			if (null != _oma && _oma.connectService(context, extra) == SERVICE_OMAPI_SEEK_FOR_ANDROID) {
				return (_oma);
			}
		}

		_current_controller = _ita; // try A first
		if ((services & SERVICE_INTERNAL_TELEPHONY_A) != 0 || services == SERVICE_ANY) {
			if (null != _ita && _ita.connectService(context, extra) == SERVICE_INTERNAL_TELEPHONY_A) {
				return (_ita);
			}
		}

		_current_controller = _its; // then try S when A failed
		if ((services & SERVICE_INTERNAL_TELEPHONY_S) != 0 || services == SERVICE_ANY) {
			if (null != _its && _its.connectService(context, extra) == SERVICE_INTERNAL_TELEPHONY_S) {
				return (_its);
			}
		}

		// No controller connected; this throws, so the return below is not reached.
		_current_controller = null;
		throwIt(SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED);

		return (null);
	}

	private Context _mainCTX = null;

	private CBDriver.CTService _service = null;

	private CBDriver.CTReader[] _readers = null;

	private CBDriver.CTSession[] _sessions = null;
	private CBDriver.CTChannel _channel = null;

	private UI.InfoText _it = new UI.InfoText("\n");
	private OTIHub _hub = null;
	private CTunnel _root = null;
	private byte[] _cache = new byte[261];

	private String LOG_TITLE = "SEService";

	private boolean _running = false;
	private int _res = 0;

	@Override
	public int connectService(Object context, Object extra) {
		// Any previous sessions and service are released before reconnecting.
		close();
		_mainCTX = (Context) context;
		CBDriver.CTService service = null;
		CBDriver.CTReader[] readers = null;
		// em always names the current step so the catch block can report where the failure
		// happened.
		String em = "Error when creating service of ";
		initServiceInfo();

		SIMController.getServiceTypeName(getServiceType());
		// A true result means the platform lacks support for this service type.
		if (CBDriver.checkSystemSupport(getServiceType(), _mainCTX, this, _ui)) {
			return (SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED);
		}
		int res = SIMControllerException.ERROR_INTERNAL_FLAG;
		try {
			service = (new CBDriver()).getService(this, getServiceType(), _mainCTX, extra);
			if (null == service) {
				res = SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED;
				return (res);
			}
			_ui.dbg(LOG_TITLE, ("Created"));
			em = service.getVersion();
			addServiceInfoItem(LOG_TITLE, em, 0);
			em = ("Error when fetching SIM slots ");
			readers = service.getReaders();
			em = ((null == readers) ? ("null") : ("number=" + readers.length + ""));
			_ui.dbg("readers", em);
			if (null == readers || readers.length == 0) {
				res = SIMControllerException.ERROR_INTERNAL_FLAG;
				return (addServiceInfoItem("getReaders()", ("Fetch SIM slots failed. (" + em + ")"), res));
			}
			addServiceInfoItem("SIM Slots", readers.length + "", 0);
			int x = 0;
			boolean inside = false;
			for (int i = 0; i < readers.length; i++) {
				em = readers[i].getName();
				if (readers[i].isSecureElementPresent()) {
					x++;
					// The hub is probed only until one reader reports it.
					if (null == _hub) {
						inside = _checkCapability(readers[i], OTIHub.getAID(), _ui, "HUB");
						addInfo("SELECT HUB", ((inside) ? "" : "Not ") + "Supported in reader [" + i + "]");

					}
					if (null == CardManager.getMe() || null != CardManager.getMe().getTAR() || (null == CardManager.getMe().getTAR() && null == CardManager.getMe().getVersion())) {
						inside = _checkCapability(readers[i], Util.hex2ba("A000000003000000"), _ui, "ISD");
						addInfo("SELECT ISD", ((inside) ? "" : "Not ") + "Supported in reader [" + i + "]");
					}
					if (null == CardManager.getMe() || null != CardManager.getMe().getTAR() || (null == CardManager.getMe().getTAR() && null == CardManager.getMe().getVersion())) {
						inside = _checkCapability(readers[i], Util.hex2ba("A0000001510000"), _ui, "ISD");
						addInfo("SELECT ISD", ((inside) ? "" : "Not ") + "Supported in reader [" + i + "]");
					}
				} else {
					em += "(No SE Card)";
				}
				addServiceInfoItem("  Slot [" + i + "]", em, 0);
			}
			// At least one reader with a card present is required.
			if (x == 0) {
				res = SIMControllerException.ERROR_INTERNAL_FLAG;
				return (addServiceInfoItem("No Accessible Card", "No Secured Element for service", res));
			}
			_service = service;
			_readers = readers;
			// One session slot per reader, indexed like _readers.
			_sessions = new CBDriver.CTSession[readers.length];
			// Cleared so the finally block does not shut down the service now kept in _service; on
			// every other exit it is shut down.
			service = null;
			res = getServiceType();
			return res;
		} catch (Throwable t) {
			addServiceInfoItem("Exception", em, 0);
			return (addServiceInfoItem("Stack Trace", Util.getStackTrace(t), SIMControllerException.ERROR_INTERNAL_FLAG));
		} finally {
			if (null != service) {
				service.shutdown();
			}
		}
	}

	private boolean _checkCapability(CBDriver.CTReader reader, byte[] aid, UI ui, String name) {
		boolean inside = false;
		CBDriver.CTSession css = null;
		CBDriver.CTChannel c = null;
		try {
			// Each probe opens its own session and always closes it and all reader sessions
			// afterwards, so no probe channel stays open.
			css = reader.openSession();
			c = css.openLogicalChannel(aid, (byte) 0);
			int cn = c.getChannelNumber();
			log("Channel No.", "" + cn);
			byte[] resp = c.getSelectResponse();
			log(name + " Response", Util.a2hex(resp));
			// A successful SELECT counts as supported unless the hub or ISD check below overrides
			// it.
			inside = true;
			addInfo(name + " Connected", "at Channel " + cn + ", RoS=[" + Util.a2hex(resp) + "]");
			String vinf = "Not supported";
			if (name.equals("HUB")) {
				inside = OnCardOTIHub.checkOTIHub(getServiceType(), c, ui);
				if (inside) {

					_hub = OTIHub.getHub();
					vinf = _hub.getInfo();
				}
			} else if (name.equals("ISD")) {
				inside = CardManager.chackValidate(getServiceType(), c, aid, resp, _ui);
				if (inside) {
					vinf = CardManager.getMe().getVersion();
				}
			}
			addInfo(name + " Info", "" + vinf);
		} catch (SIMControllerException e) {
			err("CSReader", "Got error '" + SIMControllerException.getReasonName(e.getReason()) + "' when try openChannel for " + name);
			return (inside);
		} catch (Exception ex) {
			err("CSReader", "Got error when try openChannel for " + name, ex);
			return (inside);
		} finally {
			if (null != css) {
				css.close();
			}
			css = null;
			reader.closeSessions();
		}
		return (inside);
	}

	@Override
	public String[] getServiceInfo() {
		return (_it.getTexts("|"));
	}

	@Override
	protected void initServiceInfo() {
		_it.clear();
	}

	@Override
	protected int addServiceInfoItem(String title, String info, int exitCode) {
		_it.add(title, info);
		return (exitCode);
	}

	@Override
	public String getServiceInfoString() {
		return (_it.getText("|"));
	}

	@Override
	protected SIMController.IChannelDriver openChannel(byte[] aid) {
		CBDriver.CTChannel c = null;
		int i;
		for (i = 0; i < _readers.length; i++) {
			try {
				// Only readers with a card present get a session, and existing sessions are
				// reused.
				if (_readers[i].isSecureElementPresent() && null == _sessions[i]) {
					_sessions[i] = _readers[i].openSession();
				}
			} catch (IOException e) {
				_ui.dbg(LOG_TITLE, "IOException was thrown in openSession() of reader<" + _readers[i].getName() + ">");
			}
		}
		for (i = 0; i < _sessions.length; i++) {
			if (null == _sessions[i]) {
				continue;
			}
			try {
				c = _sessions[i].openLogicalChannel(aid, (byte) 0x00);
				break;
			} catch (IOException ioe) {
				_sessions[i].close();
				_sessions[i] = null;
				_ui.err(LOG_TITLE, "Session will be closed due to thrown IOException in openLogicChannel() of reader<" + _readers[i].getName() + ">", ioe);
			} catch (NoSuchElementException nsee) {
				_ui.log(LOG_TITLE, "AID {" + Util.a2hex(aid) + "} is not selectable in reader<" + _readers[i].getName() + ">");
			} catch (SecurityException se) {
				_ui.log(LOG_TITLE, "Application is not grant to access AID {" + Util.a2hex(aid) + "} in reader<" + _readers[i].getName() + ">");
			} catch (SIMControllerException simEx) {
				int code = simEx.getReason();
				switch (code) {
				case CBDriver.ERR_OPENCHANNEL_NO_SUCH_ELEMENT:
					_ui.log(LOG_TITLE, "STATUS_NO_SUCH_ELEMENT is reported by CSSession in reader<" + _readers[i].getName() + ">");
					break;
				case CBDriver.ERR_OPENCHANNEL_UNKNOWN_ERROR:
					_ui.log(LOG_TITLE, "STATUS_UNKNOWN_ERROR is reported by CSSession in reader<" + _readers[i].getName() + ">");
					break;
				case CBDriver.ERR_OPENCHANNEL_INVALID_CHANNEL:
					_ui.log(LOG_TITLE, "INVALID_CHANNEL is reported by CSSession in reader<" + _readers[i].getName() + ">");
					break;
				case CBDriver.ERR_OPENCHANNEL_MISSING_RESOURCE:
					_ui.log(LOG_TITLE, "STATUS_MISSING_RESOURCE is reported by CSSession in reader<" + _readers[i].getName() + ">");
					break;
				case SIMControllerException.ERROR_TUNNEL_NO_RESOURCE:
					_ui.log(LOG_TITLE, "Channel resource is out in reader<" + _readers[i].getName() + ">");
					break;
				default:
					_ui.log(LOG_TITLE, "Internal Error with code 0x" + Util.hex(code) + " is reported by CSSession in reader<" + _readers[i].getName() + ">");
					break;
				}
				// Any SIMControllerException ends the search, so later readers are not tried and
				// null is returned.
				break;
			} catch (Throwable t) {
				_ui.err(LOG_TITLE, "Exception was thrown in openLogicChannel() of reader<" + _readers[i].getName() + ">", t);
			}
		}
		// When a channel was opened, i is the index of the reader that opened it; CDriver needs it
		// to clear that session slot.
		CDriver cd = null;
		if (null != c) {
			cd = new CDriver();
			cd._c = c;
			cd._slot = i;
		}
		return (cd);
	}

	@Override
	public ITunnel createTunnel(byte[] aid, byte[] tar) throws SIMControllerException {
		CTunnel t = new CTunnel();
		SIMController.IChannelDriver drv = null;

		byte[] hubAID = OTIHub.getAID();

		// The first tunnel opened on the hub AID becomes _root and carries the hub's TAR; a fresh
		// tunnel is then used for the caller's request.
		if (null == _root && null != _hub) {
			int x = HeavyDuty.waitFor(t, TIMEOUT_CHANNEL, CTunnel.F_OPENCHANNEL, hubAID);
			if (x == 0) {
				_root = t;
				_root._tar = OTIHub.getTAR();
				_root._byHub = true;
				t = new CTunnel();
			}
		}
		if (null != _hub) {
			// Asking for the hub AID itself returns the shared root tunnel rather than a new
			// channel.
			if (aid != null && aid.length == hubAID.length && 0 == Util.ucompare(aid, 0, hubAID, 0, aid.length)) {
				return (_root);
			}
			t._tar = tar;
			if (null != _root && null != tar) {
				// The hub is asked over the root channel to route to the given TAR; only if it
				// confirms does the new tunnel reuse the root's driver.
				int x = _hub.getAPDU(OTIHub.PURPOSE_TAR_EXIST, tar, _cache);
				if (x > 0) {
					(OnCardOTIHub.getRealme()).setOverTAR(false);
					x = _root.exchange(_cache, x);
					if (_hub.checkPurpose(OTIHub.PURPOSE_TAR_EXIST, _cache, x) == OTIHub.PURPOSE_TAR_EXIST) {
						Util.append(_root, t);
						t._byHub = true;
						t._drv = _root._drv;
						return (t);
					}
				}
				// When hub routing fails the tunnel falls back to its own logical channel below,
				// with no TAR.
				t._tar = null;
			}
		}
		int x = HeavyDuty.waitFor(t, TIMEOUT_CHANNEL, CTunnel.F_OPENCHANNEL, aid);
		if (x == 0) {
			// Directly opened tunnels are also kept in the _root list so onReturn can unlink them
			// on close.
			_root = (CTunnel) Util.append(_root, t);
			return (t);
		}
		throwIt(SIMControllerException.ERROR_TUNNEL_INVALID_APPLICATION);
		return (null);
	}

	private class CTunnel implements SIMController.ITunnel, HeavyDuty.IHeavyDuty2, Util.SingleLink {
		private static final int F_EXCHANGE = 0;
		private static final int F_CLOSE = 1;
		private static final int F_OPENCHANNEL = 2;
		private int _channel = 0;
		private int _state = 0;
		private int _res = 0;
		private byte[] _tar = null;
		private CTunnel _next = null;

		private SIMController.IChannelDriver _drv = null;

		private boolean _byHub = false;

		@Override
		public int getChannelInfo() {
			return (_drv.getChannelNumber());
		}

		@Override
		public int getSIMInfo(byte[] buf) {
			return (_drv.getATR(buf));
		}

		@Override
		public int getApplicationInfo(byte[] buf) {
			return (_drv.getSelectResponse(buf));
		}

		@Override
		public int exchange(byte[] apdu, int length) {
			if (_state != 0) {
				return (SIMControllerException.ERROR_TUNNEL_TERMINATED);
			}

			// The buffer must hold at least 261 bytes whatever the length, because the response is
			// written back into it and the unused tail is padded, and a 4-byte command gets a
			// fifth byte appended below.
			if (null == apdu || apdu.length < length || apdu.length < 261 || length < 4 || length > 261) {
				return (SIMControllerException.ERROR_TUNNEL_INVALID_APDU);
			}

			// INS bytes whose high nibble is 6 or 9 are rejected, matching the ISO 7816 rule that
			// such INS values are invalid.
			switch (apdu[1] & 0xf0) {
			case 0x60:
			case 0x90:
				return (SIMControllerException.ERROR_TUNNEL_INVALID_APDU);
			default:
				break;
			}
			// SELECT and MANAGE CHANNEL are refused so a caller cannot reselect or reopen channels
			// behind this tunnel.
			if (apdu[1] == (byte) 0xA4 || apdu[1] == 0x70) { // refuse A4, 70
				return (SIMControllerException.ERROR_TUNNEL_INVALID_APDU);
			}
			// A header-only command becomes a 5-byte command with Le set to 0.
			if (length == 4) {
				apdu[4] = 0;
				length = 5;
			}
			byte[][] list = null;
			_res = length;

			if (_tar != null && Util.a2hex(_tar).equals("000000") && null != OnCardOTIHub.getRealme() && !OnCardOTIHub.getRealme().popOverTAR()) {
			} else {
				if (_byHub && null != _hub && null != _tar) {
					list = _hub.convert(getServiceType(), _tar, apdu, length);
				}
				// A null first element means the hub could not convert the command.
				if (list != null && list[0] == null) {
					return (SIMControllerException.ERROR_TUNNEL_INVALID_APDU);
				}
			}

			// The tunnel is marked busy here; onReturn sets it back to 0 when the exchange
			// completes.
			_state = -1;
			long tot = TIMEOUT_EXCHANGE;
			// The timeout scales with the number of converted commands, e.g. 3 parts give 90000
			// ms.
			if (null != list && list.length > 0)
				tot *= list.length;
			return (HeavyDuty.waitFor(this, tot, F_EXCHANGE, apdu, list));
		}

		@Override
		public int close() {
			return (close(false));
		}

		public int close(boolean force) {
			if (_state < 0) {
				return (SIMControllerException.ERROR_TUNNEL_TERMINATED);
			}
			// Marking the tunnel closed first makes any later exchange or close return ERROR_TUNNEL_TERMINATED.
			_state = -1;
			_tar = null;
			// Tunnels through the hub keep their channel unless forced
			if (!force && null != _hub && _byHub) {
				return (0);
			}
			return (HeavyDuty.waitFor(this, TIMEOUT_CHANNEL, F_CLOSE));
		}

		@Override
		public int duty(int taskID, Object... args) {
			byte[] data = null;
			switch (taskID) {
			case F_EXCHANGE:
				data = (byte[]) (args[0]);
				byte[][] list = (byte[][]) (args[1]);
				int x;
				if (null != list) {
					for (int i = 0; i < list.length; i++) {
						x = list[i].length;
						System.arraycopy(list[i], 0, data, 0, x);
						_res = _drv.xchange(data, x);
						// Each part's response is checked before the next part is sent; the first
						// failure stops the sequence with ERROR_TUNNEL_INVALID_APDU.
						x = _hub.checkConcatenatedResponse(data, _res);
						if (x != 0) {
							_res = SIMControllerException.ERROR_TUNNEL_INVALID_APDU;
							break;
						}
					}
				} else {
					_res = _drv.xchange(data, _res);
				}
				// A result longer than the buffer is treated as no data, so the whole buffer is
				// filled with 0xFF; otherwise only the bytes after the response are.
				x = _res;
				if (x > data.length) {
					x = 0;
				}
				Util.fill((byte) (0xff), data, x, data.length - x);
				break;
			case F_OPENCHANNEL:
				_drv = openChannel((byte[]) args[0]);
				break;
			case F_CLOSE:
				_res = _drv.close();
				break;
			default: {
				_res = SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
			}
				break;
			}
			return (_res);
		}

		@Override
		public int onReturn(int id, int retCode) {
			switch (id) {
			case F_EXCHANGE: {
				switch (retCode) {
				case 0:
					_state = 0;
					return (_res);
				// After a timeout the tunnel is closed and stays unusable, since _state is left
				// non-zero.
				case HeavyDuty.WAITFOR_TIMEOUT:
					_state = 1;
					close();
					return (SIMControllerException.ERROR_TUNNEL_BROKEN);
				// These two codes return the tunnel to idle and then fall through, so the caller
				// still gets an error, e.g. 1025 gives 0xFF0401.
				case HeavyDuty.WAITFOR_BUSY:
				case HeavyDuty.WAITFOR_BAD_PARAM:
					_state = 0;
				default:
					return (0xff0000 | ((retCode) & 0xffff));
				}
			}
			case F_CLOSE: {
				// The tunnel leaves the _root list even when closing the channel failed.
				_root = (CTunnel)Util.remove(_root, this);
				switch (retCode) {
				case 0:
					return (0);
				default:
					return (0x10000 | ((retCode) & 0xffff));
				}
			}
			case F_OPENCHANNEL:
				if (_drv == null) {
					return (SIMControllerException.ERROR_TUNNEL_INVALID_APPLICATION);
				}
				return (retCode);
			}
			return (SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED);
		}

		@Override
		public Util.SingleLink getNext() {
			return (_next);
		}

		@Override
		public void setNext(Util.SingleLink next) {
			_next = (CTunnel) next;
		}

	}

	private class CDriver implements SIMController.IChannelDriver {

		private CBDriver.CTChannel _c = null;
		private int _slot = -1;

		@Override
		public int getChannelNumber() {
			return (_c.getChannelNumber());
		}

		@Override
		public int getATR(byte[] buf) {
			try {
				if (null == _c) {
					return (SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED);
				}
				return (Util.fetchBytes(_c.getSession().getATR(), buf));
			} catch (java.lang.IllegalStateException e) {
				_ui.err(LOG_TITLE, "IllegalStateException was thrown in getATR()");
				return (SIMControllerException.ERROR_TUNNEL_BROKEN);
			}
		}

		@Override
		public int getSelectResponse(byte[] buf) {
			if (null != _c) {
				return (Util.fetchBytes(_c.getSelectResponse(), buf));
			}
			return (SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED);
		}

		@Override
		public int xchange(byte[] apdu, int length) {
			// Only the first length bytes are sent; the response overwrites apdu from offset 0.
			byte[] dat = new byte[length];
			System.arraycopy(apdu, 0, dat, 0, length);
			try {
				if (null == _c) {
					return (SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED);
				}
				return (Util.fetchBytes(_c.transmit(dat), apdu));
			} catch (java.io.IOException ioe) {
				// An I/O failure drops the whole session and clears its slot so the next
				// openChannel opens it again.
				_c.getSession().close();
				_sessions[_slot] = null;
				_c = null;
				_ui.err(LOG_TITLE, "Session will be closed due to thrown IOException in transmit() of reader<" + _readers[_slot].getName() + ">", ioe);
				return (SIMControllerException.ERROR_TUNNEL_BROKEN);
			} catch (java.lang.IllegalStateException e) {
				// Here only the channel is dropped; the session stays usable.
				_c.close();
				_c = null;
				_ui.err(LOG_TITLE, "Channel was closed by others");
				return (SIMControllerException.ERROR_TUNNEL_TERMINATED);
			} catch (java.lang.IllegalArgumentException iae) {
				_ui.dbg(LOG_TITLE, "Wrong APDU for transmit() in reader<" + _readers[_slot].getName() + ">");
				return (SIMControllerException.ERROR_TUNNEL_INVALID_APDU);
			} catch (java.lang.SecurityException se) {
				_ui.dbg(LOG_TITLE, "APDU is blocked by service in reader<" + _readers[_slot].getName() + ">");
				return (SIMControllerException.ERROR_TUNNEL_INVALID_APDU);
			} catch (SIMControllerException cse) {
				_ui.dbg(LOG_TITLE, SIMControllerException.getReasonName(cse.getReason()) + " SIMController Error occurs in reader<" + _readers[_slot].getName() + ">");
				return (cse.getReason());
			} catch (Throwable t) {
				_ui.err(LOG_TITLE, "Exception was thrown in transmit() of reader<" + _readers[_slot].getName() + ">", t);
				return (SIMControllerException.ERROR_INTERNAL_FLAG);
			}
		}

		@Override
		public int close() {
			if (null != _c) {
				_c.close();
				return (0);
			}
			return (SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED);
		}
	}

	private static ChannelBasedSIMController _cs = null;
	private static ChannelBasedSIMController _oma = null;
	private static ChannelBasedSIMController _rm = null;
	private static ITASIMController _ita = null;
	private static ITSSIMController _its = null;
	private static String _rm_server = "192.168.31.108";
	private static int _rm_port = 9999;
	private static SIMController _current_controller = null;
	private static boolean _useRR = false;

	public static void setUseRR(boolean use) {
		_useRR = use;
	}

	public static boolean getUseRR() {
		return (_useRR);
	}

	public static String getRemoteReaderAddress() {
		return (_rm_server);
	}

	public static int getRemoteReaderPort() {
		return (_rm_port);
	}

	public static void setRemoteReaderAddress(String addr) {
		_rm_server = addr;
	}

	public static void setRemoteReaderPort(int port) {
		_rm_port = port;
	}

	static SIMController getLastController() {
		return _current_controller;
	}

}
