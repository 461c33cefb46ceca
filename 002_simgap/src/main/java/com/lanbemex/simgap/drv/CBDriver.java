/*
 * Gives the app one interface for sending APDUs to a SIM over four backends: the platform
 * android.se.omapi service, the org.simalliance.openmobileapi service, TelephonyManager
 * logical-channel calls, and a remote card reader reached over a TCP socket. Each backend supplies
 * a service, reader, session and channel subclass, and each child keeps its parent. Callers go
 * from the service to getReaders, then openSession, then openLogicalChannel, then transmit.
 * getService picks the backend's singleton service, runs its validate on a HeavyDuty worker, and
 * waits until the XListener callback clears a shared running flag, returning the service only on
 * success. checkSystemSupport records which platform features and permissions a backend has.
 */
package com.lanbemex.simgap.drv;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.lanbemex.simgap.SIMController;
import com.lanbemex.simgap.SIMControllerException;
import com.lanbemex.simgap.ui.UI;
import com.lanbemex.simgap.utils.HeavyDuty;
import com.lanbemex.simgap.utils.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class CBDriver
{
	public static final int ERR_OPENCHANNEL_INVALID_CHANNEL      = -1;
	public static final int ERR_OPENCHANNEL_UNKNOWN_ERROR        = 33028;
	public static final int ERR_OPENCHANNEL_MISSING_RESOURCE     = 33030;
	public static final int ERR_OPENCHANNEL_NO_SUCH_ELEMENT      = 33031;


	/**
	 * Receives the outcome of a connection attempt; getService's listener treats a null service as
	 * a failed connection.
	 */
	public static interface CTListener
	{
		public abstract void onServiceConnected(CTService service);
	}


	/**
	 * Base for one logical channel; the defaults here (no channel number, no selectNext) hold for
	 * backends that do not override them.
	 */
	public static abstract class CTChannel
	{
		private CTSession _parent = null;

		public CTSession getSession()
		{
			return _parent;
		}


		protected CTChannel(CTSession parent)
		{
			_parent = parent;
		}

		/**
		 * Only the CS and RM channels override this with a real number; the others report
		 * ERROR_FUNCTION_NOT_SUPPORTED instead of a channel.
		 */
		public int getChannelNumber()
		{
			return SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
		}

		public abstract byte[] getSelectResponse();

		public abstract void close();

		public boolean selectNext()  throws IOException, IllegalStateException, UnsupportedOperationException
		{
			return false;
		}

		public abstract byte[] transmit(byte[] command)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, SIMControllerException;
	}


	/**
	 * Base for a session on one reader; a session owns the channels it opens, and closeChannels or
	 * close must release them on the card.
	 */
	public static abstract class CTSession
	{
		private CTReader _parent = null;

		public CTReader getReader()
		{
			return _parent;
		}

		protected CTSession(CTReader parent)
		{
			_parent = parent;
		}

		public abstract void close();

		public abstract void closeChannels();

		public byte[] getATR()  throws IllegalStateException
		{
			return null;
		}

		public abstract CTChannel openLogicalChannel(byte[] aid, byte P2)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, NoSuchElementException, UnsupportedOperationException, SIMControllerException;
	}


	/**
	 * Base for one card slot or reader; getName is the key updateReaderTable uses to match readers
	 * across refreshes, so subclasses used there must return a non-null, stable name.
	 */
	public static abstract class CTReader
	{
		private CTService _parent = null;

		public CTService getService()
		{
			return _parent;
		}

		protected CTReader(CTService parent)
		{
			_parent = parent;
		}

		public abstract void closeSessions();

		public String getName()
		{
			return null;
		}

		public abstract boolean isSecureElementPresent()  throws IllegalStateException;

		public abstract CTSession openSession()  throws IOException;
	}


	/**
	 * Lifecycle is validate first, then getReaders and its sessions, then shutdown; getReaders
	 * relies on the connection that validate set up.
	 */
	public static abstract class CTService
	{
		protected CTService()
		{
		}

		/**
		 * Returns 0 when the connection attempt started or succeeded, and the final outcome is
		 * reported through listener; getService only waits for the listener when this returns 0.
		 */
		public abstract int validate(ChannelBasedSIMController controller, Context context, XListener listener);

		public abstract CTReader[] getReaders();

		public String getVersion()
		{
			return "<UNDEFINED>";
		}

		public abstract void shutdown();
	}


	/**
	 * Adapts both OMAPI connection callbacks, plus a direct call used by the CS and RM services,
	 * onto one CTListener that always receives the wrapped service.
	 */
	private static class XListener implements android.se.omapi.SEService.OnConnectedListener
	                                        , SEService.CallBack
	{
		private CTListener _ctl = null;
		private CTService  _me = null;

		public XListener(CTListener listener, CTService me)
		{
			_ctl = listener;
			_me = me;
		}

		@Override
		public void onConnected()
		{
			_ctl.onServiceConnected(_me);
		}

		@Override
		public void serviceConnected(SEService seService)
		{
			_ctl.onServiceConnected(_me);
		}

		/**
		 * Called synchronously from validate by the CS and RM services; passing false hands null
		 * to the listener, which getService turns into ERROR_DEVICE_NOT_SUPPORTED.
		 */
		public void csServiceConnected(boolean connected)
		{
			_ctl.onServiceConnected(connected? _me : null);
		}
	}


	/**
	 * Merges a fresh reader list with the readers kept from the previous call so that open
	 * sessions survive a refresh. rr is rewritten in place, so the caller's array also holds the
	 * kept objects. Readers absent from the new list have their sessions closed and are dropped.
	 * For example, old {A, B} and new {A', C}, all matched by name, give table {A, C}, rr = [A,
	 * C], and B's sessions closed. Names must be non-null because Hashtable rejects null keys; if
	 * two new readers share a name, the later one wins the table slot.
	 */
	static Hashtable<String, CTReader> updateReaderTable(Hashtable<String, CTReader> old, CTReader[] rr)
	{
		Hashtable<String, CTReader> hr = new Hashtable<String, CTReader>();

		for(int i=0;i<rr.length;++i)
		{
			CTReader rn = rr[i];
			String name = rn.getName();

			CTReader ro = old.get(name);

			if( ro != null )
			{
				// The previously kept reader replaces the new one, and removing it from old stops
				// the cleanup below from closing its sessions.
				rn = rr[i] = ro;
				old.remove(name);
			}

			hr.put(name, rn);
			rr[i] = rn;
		}

		// What is left in old matched no current reader, so its sessions are closed before the
		// table is emptied.
		old.forEach((k,v) -> {
				v.closeSessions();
			});
		old.clear();

		return hr;
	}


	/**
	 * Thin wrapper; every call goes straight to the platform android.se.omapi channel.
	 */
	public static class ABChannel extends CTChannel
	{
		private android.se.omapi.Channel _me = null;

		public ABChannel(CTSession parent, android.se.omapi.Channel me)
		{
			super(parent);
			_me = me;
		}

		@Override
		public byte[] getSelectResponse()
		{
			return _me.getSelectResponse();
		}

		@Override
		public void close()
		{
			_me.close();
		}

		@Override
		public boolean selectNext()  throws IOException, IllegalStateException, UnsupportedOperationException
		{
			return _me.selectNext();
		}

		@Override
		public byte[] transmit(byte[] command)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, SIMControllerException
		{
			return _me.transmit(command);
		}
	}


	/**
	 * Wraps a platform session, and each channel it opens is wrapped in an ABChannel with this
	 * session as parent.
	 */
	public static class ABSession extends CTSession
	{
		private android.se.omapi.Session _me;

		public ABSession(CTReader parent, android.se.omapi.Session me)
		{
			super(parent);
			_me = me;
		}

		@Override
		public void close()
		{
			_me.close();
		}

		@Override
		public void closeChannels()
		{
			_me.closeChannels();
		}

		@Override
		public byte[] getATR()  throws IllegalStateException
		{
			return _me.getATR();
		}

		@Override
		public CTChannel openLogicalChannel(byte[] aid, byte P2)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, NoSuchElementException, UnsupportedOperationException, SIMControllerException
		{
			return new ABChannel(this, _me.openLogicalChannel(aid, P2));
		}
	}


	/**
	 * Wraps a platform reader, and each openSession creates a new ABSession.
	 */
	public static class ABReader extends CTReader
	{
		private android.se.omapi.Reader _me = null;

		public ABReader(CTService parent, android.se.omapi.Reader me)
		{
			super(parent);
			_me = me;
		}

		@Override
		public void closeSessions()
		{
			_me.closeSessions();
		}

		@Override
		public String getName()
		{
			return _me.getName();
		}

		@Override
		public boolean isSecureElementPresent()  throws IllegalStateException
		{
			return _me.isSecureElementPresent();
		}

		@Override
		public CTSession openSession()  throws IOException
		{
			return new ABSession(this, _me.openSession());
		}
	}


	/**
	 * Backend for the platform android.se.omapi service; connection is reported asynchronously on
	 * the service's single executor thread.
	 */
	public static class ABService extends CTService
	{
		private android.se.omapi.SEService _engine = null;
		/**
		 * Created on the first validate and reused by later calls until shutdown stops it and
		 * clears it.
		 */
		private ExecutorService _executor = null;

		private CTReader[] _readers = null;

		@Override
		public int validate(ChannelBasedSIMController controller, Context context, XListener listener)
		{
			// Returns at once; the connection is reported later through listener on this service's
			// executor thread, which shutdown ends.
			if(_executor == null)
				_executor = Executors.newSingleThreadExecutor();
			_engine = new android.se.omapi.SEService(context, _executor, listener);

			return 0;
		}

		@Override
		public CTReader[] getReaders()
		{
			// Builds new wrappers on every call, so readers from an earlier call are not reused
			// here.
			CTReader[] rds = null;

			android.se.omapi.Reader[] rr = _engine.getReaders();
			rds = new CTReader[rr.length];

			for(int i=0;i<rds.length;++i)
				rds[i] = new ABReader(this, rr[i]);

			_readers = rds;

			return rds;
		}

		@Override
		public String getVersion()
		{
			return "Ver" + _engine.getVersion() + " (" + SIMController.getServiceTypeName(SIMController.SERVICE_OMAPI_ANDROID_BINDING) + ")";
		}

		/**
		 * Must follow validate, since both the engine and the executor are set there. Clearing _av
		 * makes the next getAvailable build a new service.
		 */
		@Override
		public void shutdown()
		{
			_engine.shutdown();
			_engine = null;
			_executor.shutdown();
			_executor = null;

			_av = null;
		}

		/**
		 * One shared instance per backend, handed out by getAvailable until shutdown clears it.
		 */
		private static CTService _av = null;

		public static CTService getAvailable()
		{
			if(_av == null)
				_av = new ABService();

			return _av;
	    }
	}


	/**
	 * Thin wrapper around an org.simalliance.openmobileapi channel, delegating every call.
	 */
	public static class OMChannel extends CTChannel
	{
		private Channel _me = null;

		public OMChannel(CTSession parent, Channel me)
		{
			super(parent);
			_me = me;
		}

		@Override
		public byte[] getSelectResponse()
		{
			return _me.getSelectResponse();
		}

		@Override
		public void close()
		{
			_me.close();
		}

		@Override
		public boolean selectNext()  throws IOException, IllegalStateException, UnsupportedOperationException
		{
			return _me.selectNext();
		}

		@Override
		public byte[] transmit(byte[] command)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, SIMControllerException
		{
			return _me.transmit(command);
		}
	}


	/**
	 * Wraps an org.simalliance.openmobileapi session, and each channel it opens becomes an
	 * OMChannel.
	 */
	public static class OMSession extends CTSession
	{
		private Session _me;

		public OMSession(CTReader parent, Session me)
		{
			super(parent);
			_me = me;
		}

		@Override
		public void close()
		{
			_me.close();
		}

		@Override
		public void closeChannels()
		{
			_me.closeChannels();
		}

		@Override
		public byte[] getATR()  throws IllegalStateException
		{
			return _me.getATR();
		}

		@Override
		public CTChannel openLogicalChannel(byte[] aid, byte P2)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, NoSuchElementException, UnsupportedOperationException, SIMControllerException
		{
			return new OMChannel(this, _me.openLogicalChannel(aid, P2));
		}
	}


	/**
	 * Wraps an org.simalliance.openmobileapi reader, and every openSession creates a new
	 * OMSession.
	 */
	public static class OMReader extends CTReader
	{
		private Reader _me = null;

		public OMReader(CTService parent, Reader me)
		{
			super(parent);
			_me = me;
		}

		@Override
		public void closeSessions()
		{
			_me.closeSessions();
		}

		@Override
		public String getName()
		{
			return _me.getName();
		}

		@Override
		public boolean isSecureElementPresent()  throws IllegalStateException
		{
			return _me.isSecureElementPresent();
		}

		@Override
		public CTSession openSession()  throws IOException
		{
			return new OMSession(this, _me.openSession());
		}
	}


	/**
	 * Backend for the org.simalliance.openmobileapi service; the engine reports its connection
	 * through the listener's serviceConnected callback.
	 */
	public static class OMService extends CTService
	{
		private SEService _engine = null;

		private CTReader[] _readers = null;

		@Override
		public int validate(ChannelBasedSIMController c, Context context, XListener listener)
		{
			int res = 0;
			_engine = new SEService(context, listener);

			// The connection is reported later through listener, so being unconnected right after
			// construction is only noted here.
			if(!_engine.isConnected())
				c.addInfo(SIMController.getServiceTypeName(c.getServiceType()), "Not connected yet");

			return res;
		}

		@Override
		public CTReader[] getReaders()
		{
			CTReader[] rds = null;

			Reader[] rr = _engine.getReaders();
			rds = new CTReader[rr.length];

			for(int i=0;i<rds.length;++i)
				rds[i] = new OMReader(this, rr[i]);

			_readers = rds;

			return rds;
		}

		@Override
		public String getVersion()
		{
			return "Ver" + _engine.getVersion() + " (" + SIMController.getServiceTypeName(SIMController.SERVICE_OMAPI_SEEK_FOR_ANDROID) + ")";
		}

		/**
		 * Clears the engine and the singleton so the next getAvailable starts from scratch.
		 */
		@Override
		public void shutdown()
		{
			_engine.shutdown();
			_engine = null;

			_av = null;
		}

		private static CTService _av = null;

		public static CTService getAvailable()
		{
			if(_av == null)
				_av = new OMService();

			return _av;
	    }
	}


	/**
	 * Backend that uses TelephonyManager logical-channel calls on each active subscription; it
	 * needs no separate engine, so validate reports the connection before returning.
	 */
	private static class CSService extends CTService
	{
		private ChannelBasedSIMController _controller = null;
		private Context _ctx = null;

		/**
		 * Readers kept across getReaders calls, keyed by CSReader.getName. It is null only after
		 * shutdown, which marks this instance as unusable.
		 */
		private Hashtable<String, CTReader> _hr = new Hashtable<String, CTReader>();

		private String _verDevSW = null;

		public CSService()
		{
		}

		@SuppressLint("MissingPermission")
		@Override
		public int validate(ChannelBasedSIMController controller, Context context, XListener listener)
		{
			int res;

			// After shutdown the instance refuses to validate; getAvailable hands out a new
			// instance because shutdown also cleared _av.
			if(_hr != null)
			{
				_controller = controller;
				_ctx = context;

				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				_verDevSW = tm.getDeviceSoftwareVersion();

				// Reported synchronously, so getService's wait loop finds the running flag already
				// cleared when validate returns.
				listener.csServiceConnected(true);
				res = 0;
			}
			else res = SIMControllerException.ERROR_TUNNEL_TERMINATED;

			return res;
		}

		@Override
		public CTReader[] getReaders()
		{
			CTReader[] rr = null;

			if (_hr != null)
			{
				SubscriptionManager sm = (SubscriptionManager)_ctx.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

				@SuppressLint("MissingPermission")
				List<SubscriptionInfo> list = sm.getActiveSubscriptionInfoList();

				// A null subscription list is treated as no subscriptions, and an empty array
				// comes back without touching the kept table.
				int x = (list == null)? 0 : list.size();

				if( x == 0 )
					rr = new CTReader[0];
				else
				{
					rr = new CTReader[x];

					for(int i=0;i<x;++i)
					{
						SubscriptionInfo info = list.get(i);
						// Each constructor records subscription details through the controller and
						// closes channels on the card, even for readers that updateReaderTable
						// then replaces with kept ones.
						rr[i] = new CSReader(this, _controller, info);
					}

					_hr = CBDriver.updateReaderTable(_hr, rr);
				}
			}

			return rr;
		}

		@Override
		public String getVersion()
		{
			String v = null;

			if(_hr != null)
			{
				// Concatenation turns a null software version into an empty string. A version of
				// 12 on API level 33 gives "Ver12@Android API Level 33 (<carrier services name>)".
				v = (_verDevSW == null)? "" : "" + _verDevSW + "";
				v+= "@Android API Level " + android.os.Build.VERSION.SDK_INT;

				return "Ver" + v + " (" + SIMController.getServiceTypeName(SIMController.SERVICE_CARRIER_SERVICES) + ")";
			}

			return v;
		}

		/**
		 * Closes every kept reader's session and then nulls the fields, which leaves this instance
		 * permanently invalid.
		 */
		@Override
		public void shutdown()
		{
			if(_hr != null)
			{
				_hr.forEach((k,v) -> {
					v.closeSessions();
				});

				_hr.clear();

				_hr = null;
				_controller = null;
				_ctx = null;
				_verDevSW = null;

				_av = null;
			}
	    }

		private static CTService _av = null;

		public static CTService getAvailable()
		{
			if(_av == null)
				_av = new CSService();

			return _av;
	    }


		/**
		 * One reader per active subscription, addressed through a TelephonyManager bound to its
		 * subscription ID.
		 */
		public static class CSReader extends CTReader
		{
			private String _name = null;
			private String _iccid = null;
			private String _mcc = null;
			private String _mnc = null;

			@SuppressWarnings("unused")
			private String _num = null;
			/**
			 * Stays 0 below API level 22, as does _subID, because the values are only read there.
			 */
			private int _slot;
			private int _subID;

			/**
			 * The single cached session that openSession returns; closeSessions drops it.
			 */
			private CSSession _ss = null;


			/**
			 * Copies subscription details into fields and the controller's info list, then briefly
			 * opens a session to release leftover logical channels on the card.
			 */
			public CSReader(CTService parent, ChannelBasedSIMController c, SubscriptionInfo info)
			{
				super(parent);

				String mcc = null;
				String mnc = null;

				// Below API level 22 nothing is read, so _name and _iccid stay null, the reader
				// reports no card, and its name is "Slot_0@0".
				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 )
				{
					c.addInfo("Carrier Name",  "" + info.getCarrierName());
					c.addInfo("Country ISO",   info.getCountryIso());
					c.addInfo("Data Roaming",  "" + info.getDataRoaming());

					c.addInfo("Display Name", _name = "" + info.getDisplayName());
					c.addInfo("ICCID", _iccid = info.getIccId());

					mcc = "" + info.getMcc();
					mnc = "" + info.getMnc();

					c.addInfo("Phone Number", _num = info.getNumber());
					c.addInfo("Slot Index", "" + (_slot = info.getSimSlotIndex()));
					c.addInfo("Subscription ID", "" + (_subID = info.getSubscriptionId()));
				}

				// From API level 29 the string getters replace the values taken from getMcc and
				// getMnc.
				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q )
				{
					c.addInfo("MCC", mcc = info.getMccString());
					c.addInfo("MNC", mnc = "" + info.getMncString());
				}

				_mcc = mcc;
				_mnc = mnc;

				c.addInfo("MCC", mcc);
				c.addInfo("MNC", mnc);

				CSSession css = null;

				try
				{
					// The temporary session needs _subID, and getName below needs _name, _slot and
					// _subID, so both come after the fields are set.
					css = new CSSession(this, _subID);

					// release logical channels 1..3 left open on the card, unless the kept reader of
					// this name has channels open in its session, which would be among them
					CSReader kept = (CSReader)((CSService)parent)._hr.get(getName());
					// The parent's _hr still holds the readers from the previous refresh at this
					// point, because updateReaderTable runs only after every new reader is built.
					if(kept == null || kept._ss == null || kept._ss._rch == null)
						for(int ch=1;ch<4;++ch)
							css.getTM().iccCloseLogicalChannel(ch);
				}
				catch(Exception ex) { c.err("CSReader", "Got error when try openChannel for HUB", ex); }
				finally { if(css != null) css.close(); css = null; }
			}


			/**
			 * Closes the cached session and its channels; the next openSession creates a new one.
			 */
			@Override
			public void closeSessions()
			{
				if(_ss != null) _ss.close(); _ss = null;
			}


			/**
			 * Produces "<display name>_<slot>@<subscription ID>", for example "Work_1@3". Without
			 * a display name the result is "Slot_1@3".
			 */
			public String getName()
			{
				String s = _name;

				if(s==null)
					s = "Slot";

				s += "_" + _slot + "@" + _subID;

				return s;
			}

			/**
			 * Treats a recorded ICCID as proof that a card is present.
			 */
			@Override
			public boolean isSecureElementPresent()  throws IllegalStateException
			{
				return (_iccid != null);
			}


			/**
			 * Repeated calls return the same session until closeSessions drops it.
			 */
			@Override
			public CTSession openSession()  throws IOException
			{
				if(_ss == null)
					_ss = new CSSession(this, _subID);

				return _ss;
			}
		}


		/**
		 * Session bound to one subscription; its channels are kept in a singly linked list headed
		 * by _rch.
		 */
		public static class CSSession extends CTSession
		{
			private TelephonyManager _tm = null;
			private int _subID = -1;
			private CSChannel _rch = null;

			/**
			 * The reader's parent must be a CSService that has been validated, because its context
			 * supplies the TelephonyManager.
			 */
			private CSSession(CTReader parent, int subID)
			{
				super(parent);

				CSService me = ((CSService)parent.getService());

				TelephonyManager tm = (TelephonyManager)me._ctx.getSystemService(Context.TELEPHONY_SERVICE);

				_subID = subID;
				_tm = tm.createForSubscriptionId(_subID);

			}

			/**
			 * After close, _tm is null, so openLogicalChannel returns null and closeChannels does
			 * nothing.
			 */
			@Override
			public void close()
			{
				closeChannels();
				_tm = null;
			}


			@Override
			public void closeChannels()
			{
				if(_tm == null)
					return;

				// Walks the list through Util.SingleLink links and closes each channel on the
				// card.
				for(CSChannel c = _rch;c!=null;c=(CSChannel)c.getNext())
					c.close();

				_rch = null;
			}

			@Override
			public byte[] getATR()  throws IllegalStateException
			{
				return null;
			}

			/**
			 * Returns null when the session is closed, when no response comes back, or when the
			 * status is not covered by the cases below.
			 */
			@Override
			public CTChannel openLogicalChannel(byte[] aid, byte P2)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, NoSuchElementException, UnsupportedOperationException, SIMControllerException
			{
				if(_tm == null)
					return null;

				IccOpenLogicalChannelResponse r = null;

				CSService me = ((CSService)getReader().getService());

				// From API level 26 the two-argument call is used with P2 fixed at 0, so the P2
				// argument is not passed on.
				if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
				{
					r = _tm.iccOpenLogicalChannel(Util.a2hex(aid), 0);
				}
				else r = _tm.iccOpenLogicalChannel(Util.a2hex(aid));

				if (r != null)
				{
					switch(r.getStatus())
					{
						default:
							return null;

						case IccOpenLogicalChannelResponse.STATUS_NO_ERROR:
							break;

						case IccOpenLogicalChannelResponse.INVALID_CHANNEL:
						case IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE:
						case IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT:
						case IccOpenLogicalChannelResponse.STATUS_UNKNOWN_ERROR:
							// The status is reported with bit 16 set, so a status of 3 becomes
							// 0x10003.
							me._controller.throwItForMe(0x10000 | r.getStatus());
							break;
					}

					CSChannel c = new CSChannel(this, r);

					// Appending lets closeChannels release this channel together with the others
					// opened on the session.
					_rch = (CSChannel)Util.append(_rch, c);

					return c;
				}

				return null;
			}


			public TelephonyManager getTM()
			{
				return _tm;
			}
		}


		/**
		 * Channel opened through TelephonyManager. A channel number of 0 or below means closed or
		 * invalid, and that value disables getSelectResponse, close and transmit.
		 */
		public static class CSChannel extends CTChannel implements Util.SingleLink
		{
			private CSSession _p = null;
			private CSChannel _next = null;

			private int _ch = -1;
			private byte[] _selectRSP = null;

			@Override
			public Util.SingleLink getNext()
			{
				return _next;
			}

			@Override
			public void setNext(Util.SingleLink next)
			{
				_next = (CSChannel)next;
			}


			public CSChannel(CSSession parent, IccOpenLogicalChannelResponse response)
			{
				super(parent);

				_p = parent;
				_selectRSP   = response.getSelectResponse();
				_ch = response.getChannel();
			}


			@Override
			public byte[] getSelectResponse()
			{
				// Hands out a copy so callers cannot change the stored SELECT response.
				return (_ch <= 0)? null : _selectRSP.clone();
			}

			@Override
			public int getChannelNumber()
			{
				return (_ch > 0)? _ch : SIMControllerException.ERROR_FUNCTION_NOT_SUPPORTED;
			}

			/**
			 * Setting _ch to -1 makes a second close do nothing on the card.
			 */
			@Override
			public void close()
			{
				if(_ch > 0)
					_p.getTM().iccCloseLogicalChannel(_ch);

				_ch = -1;
			}

			@Override
			public boolean selectNext()  throws IOException, IllegalStateException, UnsupportedOperationException
			{
				return false;
			}


			/**
			 * Sends one APDU and returns response data followed by the status word, handling 61xx
			 * and 6Cxx replies with one extra exchange. The command needs at least five bytes: the
			 * first five go as CLA, INS, P1, P2 and P3, and the rest go as hex data.
			 */
			@Override
			public byte[] transmit(byte[] command)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, SIMControllerException
			{
				CSService me = ((CSService)(getSession()._parent).getService());
				ChannelBasedSIMController controller = me._controller;

				if(_ch <= 0)
					throw new IllegalStateException("Transmit error due to Channel already closed.");

				TelephonyManager tm = _p.getTM();

				// A null manager means the session was closed, and the controller's throwItForMe
				// is given ERROR_TUNNEL_TERMINATED.
				if( tm == null )
					controller.throwItForMe(SIMControllerException.ERROR_TUNNEL_TERMINATED);

				controller.log(">>>>", Util.a2hex(command));

				String s = tm.iccTransmitApduLogicalChannel(_ch, command[0] & 0xFF, command[1] & 0xFF, command[2] & 0xFF, command[3] & 0xFF, command[4] & 0xFF, Util.a2hex(command, 5, command.length-5));

				// A four-character hex reply is a status word with no data.
				if( s.length() == 4 )
				{
					byte[] sw = Util.hex2ba(s);

					int sw2 = (sw[1] & 0xFF);

					// 61xx means xx response bytes are waiting; a reply of "6110" leads to GET
					// RESPONSE 00 C0 00 00 10 on this channel.
					if( sw[0] == 0x61 )
					{
						s = tm.iccTransmitApduLogicalChannel(_ch, 0, 0xC0, 0, 0, sw2, "");
						controller.log("<<<<", Util.a2hex(sw));
						controller.log(">>>>", "00C00000" + Util.hex(sw[1]));
						controller.log("<<<<", s);
					}
					else if( sw[0] == 0x6C )
					{
						// 6Cxx asks for the same command with Le set to xx; for a reply of "6C20"
						// the header is re-sent with P3 0x20 and no data.
						s = tm.iccTransmitApduLogicalChannel(_ch, command[0] & 0xFF, command[1] & 0xFF, command[2] & 0xFF, command[3] & 0xFF, sw2, "");
						controller.log("<<<<", Util.a2hex(sw));
						controller.log(">>>>", Util.a2hex(command, 0, 4) + Util.hex(sw[1]));
						controller.log("<<<<", s);
					}
				}
				else controller.log("<<<<", s);

				// The final hex string, including its trailing status word, is decoded to bytes.
				return Util.hex2ba(s);
			}
		}
	}


	/**
	 * Logical channel on the remote reader. Each APDU goes through the service's shared socket and
	 * buffer, using the channel number in the low two bits of CLA.
	 */
	public static class RMChannel extends CTChannel
	{
		private byte[] _resp = null;
		private byte[] _aid = null;
		private RMSession _me = null;

		private int _ch;

		public RMChannel(CTSession parent, int channelID, byte[] aid, byte[] resp)
		{
			super(parent);
			_me = (RMSession)parent;
			_aid = aid;
			_resp = resp;
			_ch = channelID;
		}

		@Override
		public byte[] getSelectResponse()
		{
			return _resp.clone();
		}


		public int getChannelNumber()
		{
			return _ch;
		}


		public void close()
		{
			// MANAGE CHANNEL close: "0070800" + channel + "00" gives 00 70 80 0n 00, which works
			// for the single-digit channel numbers 1 to 3 that openLogicalChannel allows.
			int x = _me._me._me.req(RMService.PROTOCOL_CMD_SEND, Util.hex2ba("0070800" + _ch + "00"));

			// The fields are cleared only when the reply is exactly the status 9000.
			if( x == 2 && Util.getU2(_me._me._me._buf, 0) == 0x9000 )
			{
				_resp = null;
				_aid = null;
			}
		}


		public boolean selectNext()  throws IOException, IllegalStateException, UnsupportedOperationException
		{
			return false;
		}


		/**
		 * The caller's command array is changed while sending and its CLA and Le bytes are
		 * restored before returning. The result is the reply data plus status, copied out of the
		 * shared buffer.
		 */
		public byte[] transmit(byte[] command)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, SIMControllerException
		{
			byte[] buf = _me._me._me._buf;

			byte cla = command[0];

			// put the logical channel number into CLA
			command[0] &=0xFC;
			// For example, CLA 0x80 on channel 2 becomes 0x82.
			command[0] += _ch;

			int x = _me._me._me.req(RMService.PROTOCOL_CMD_SEND, command);
			// Read at once, because when the reply is a bare status, buf[1] holds SW2, and the
			// next request overwrites the buffer.
			byte sw2 = buf[1];

			// Saved so the caller's byte can be put back after the 6C retry rewrites it.
			byte lc = command[4];

			if(  x    ==  2
			  && buf[0] == 0x61
			  )
			{
				// 61xx: fetch the pending data with GET RESPONSE on this channel, with Le = SW2.
				x = _me._me._me.req(RMService.PROTOCOL_CMD_SEND, Util.hex2ba("0" + _ch + "C00000" + Util.hex(sw2)));
			}
			else
			if(  x    ==  2
			  && buf[0] == 0x6C
			  )
			{
				// Re-sends only the five header bytes with Le set to SW2, keeping the channel bits
				// already placed in CLA.
				command[4] = sw2;
				x = _me._me._me.req(RMService.PROTOCOL_CMD_SEND, command, 0, 5);
				command[4] = lc;
			}

			// Restored on every path that reaches this line, including after a retry.
			command[0] = cla;

			// Fewer than two bytes means the request failed (-1) or no status word came back.
			if(x<2)
				throw new IllegalArgumentException("APDU Transmit failed");

			byte[] t = new byte[x];
			Util.fetchBytes(buf, t);

			return t;
		}
	}

	/**
	 * Session on a remote reader; it tracks opened channels by number so that closeChannels can
	 * release them.
	 */
	public static class RMSession extends CTSession
	{
		private RMReader _me;
		/**
		 * Indexed by channel number, so only slots 1 to 3 are used; slot 0 is the basic channel
		 * and is never opened here.
		 */
		private RMChannel[] _chs = new RMChannel[4];


		public RMSession(CTReader parent)
		{
			super(parent);
			_me = (RMReader)parent;
		}

		@Override
		public void close()
		{
			closeChannels();
		}


		@Override
		public void closeChannels()
		{
			for(int i=1;i<_chs.length;++i)
			if( _chs[i] != null )
			{
				_chs[i].close();
				_chs[i] = null;
			}
		}

		@Override
		public byte[] getATR()  throws IllegalStateException
		{
			return _me._atr;
		}

		@Override
		public CTChannel openLogicalChannel(byte[] aid, byte P2)  throws IOException, IllegalArgumentException, IllegalStateException, SecurityException, NoSuchElementException, UnsupportedOperationException, SIMControllerException
		{
			byte[] buf = _me._me._buf;

			// MANAGE CHANNEL open, 00 70 00 00 01, asks the card for one byte holding the new
			// channel number.
			int x = _me._me.req(RMService.PROTOCOL_CMD_SEND, Util.hex2ba("0070000001"));
			// A good reply is three bytes: the channel number followed by 9000.
			if( x == 3 && Util.getU2(buf, 1) == 0x9000 )
			{
				int cn = (buf[0] & 0xFF);

				// Only channels 1 to 3 fit the CLA encoding used by RMChannel and the _chs slots.
				if( cn < 1 || cn > 3 )
					throw new NoSuchElementException("Channel ID is not supported.");

				// SELECT by AID on the new channel: CLA 0n, INS A4, P1 04, P2 00, followed by the
				// AID as formatted by Util.LV.
				x = _me._me.req(RMService.PROTOCOL_CMD_SEND, Util.hex2ba("0" + cn + "A40400" + Util.LV(aid)));

				// Taken before any further request, since buf[1] is SW2 when the SELECT reply is
				// only a status word.
				String sw2 = Util.hex(buf[1]);

				// For example, a reply of 61 1C on channel 1 leads to GET RESPONSE 01 C0 00 00 1C.
				if( x == 2 && buf[0] == 0x61 )
				{
					x = _me._me.req(RMService.PROTOCOL_CMD_SEND, Util.hex2ba("0" + cn + "C00000" + sw2));
				}

				// The response must end in 9000, and the bytes before it become the SELECT
				// response; a 20-byte reply gives 18 bytes.
				if( x >= 2 && Util.getU2(buf, x-2) == 0x9000 )
				{
					byte[] resp = new byte[x-2];
					System.arraycopy(buf, 0, resp, 0, x-2);

					RMChannel ch = new RMChannel(this, cn, aid, resp);
					_chs[cn] = ch;

					return ch;
				}
				else
				{
					// Closes the channel the card just opened before reporting that the SELECT
					// failed.
					x = _me._me.req(RMService.PROTOCOL_CMD_SEND, Util.hex2ba("0070800" + cn + "00"));
					throw new NoSuchElementException("SELECT AID failed.");
				}
			}
			else throw new IllegalStateException("Open Logical Channel failed.");
		}
	}

	/**
	 * Reader named by the remote server. Its ATR comes from a POWER_ON request sent while it is
	 * constructed.
	 */
	public static class RMReader extends CTReader
	{
		private byte[] _atr = null;
		private String _name;
		private RMService _me = null;

		public RMReader(CTService parent, String name, ChannelBasedSIMController c)
		{
			super(parent);
			_me = (RMService)parent;

			_name = name;

			// The POWER_ON reply, when it has any bytes, is taken as the ATR; an empty or failed
			// reply leaves _atr null and the reader reports no card.
			int x = _me.req(RMService.PROTOCOL_CMD_POWER_ON, (byte[])null);

			if( x > 0 )
			{
				_atr = new byte[x];
				System.arraycopy(_me._buf, 0, _atr, 0, x);
			}

			c.addInfo("Name", getName());
			c.addInfo("Card Connected", isSecureElementPresent()? "YES" : "NO");

			if(_atr != null)
				c.addInfo("ATR", Util.a2hex(_atr));
		}

		/**
		 * Nothing is tracked per reader, so there is nothing to close here; channels are closed
		 * through each RMSession.
		 */
		@Override
		public void closeSessions()
		{
		}

		@Override
		public String getName()
		{
			return _name;
		}

		@Override
		public boolean isSecureElementPresent()  throws IllegalStateException
		{
			return (_atr != null);
		}

		/**
		 * Each call returns a new session with its own channel table.
		 */
		@Override
		public CTSession openSession()  throws IOException
		{
			return new RMSession(this);
		}
	}


	/**
	 * Backend that talks to a card reader server over TCP. Every request and reply passes through
	 * the single buffer _buf, so a caller must read a reply before it sends the next request.
	 */
	public static class RMService extends CTService
	{
		/**
		 * Request layout: a command byte at offset 0, a two-byte length at 1, and the payload from
		 * 3, as req writes it.
		 */
		public static final int IDX_PACK_U1_CMD   = 0;
		public static final int IDX_PACK_U2_SIZE  = 1;

		public static final int IDX_PACK_DETAIL   = 3;



		/**
		 * Reply layout matches the request, but chk reads the payload back to offset 0 of _buf.
		 */
		public static final int IDX_ACK_U1_ACK    = 0;
		public static final int IDX_ACK_U2_SIZE   = 1;

		public static final int IDX_ACK_DATA      = 3;


		public static final byte PROTOCOL_CMD_HELLO          =  (byte)0xE0;
		public static final byte PROTOCOL_CMD_EXIT           =  (byte)0xE1;
		public static final byte PROTOCOL_CMD_GET_READERS    =  (byte)0x10;
		public static final byte PROTOCOL_CMD_POWER_ON       =  (byte)0x15;
		public static final byte PROTOCOL_CMD_POWER_OFF      =  (byte)0x17;
		public static final byte PROTOCOL_CMD_SEND           =  (byte)0x19;

		/**
		 * Each ack is its request code with the two nibbles swapped (0x19 gives 0x91, 0x15 gives
		 * 0x51), which chk computes; the error ack 0xFF matches no request, so chk returns -1 for
		 * it.
		 */
		public static final byte PROTOCOL_ACK_ERROR          =  (byte)0xFF;
		public static final byte PROTOCOL_ACK_HELLO          =  (byte)0x0E;
		public static final byte PROTOCOL_ACK_EXIT           =  (byte)0x1E;
		public static final byte PROTOCOL_ACK_READERS        =  (byte)0x01;
		public static final byte PROTOCOL_ACK_POWER_ON       =  (byte)0x51;
		public static final byte PROTOCOL_ACK_POWER_OFF      =  (byte)0x71;
		public static final byte PROTOCOL_ACK_SEND           =  (byte)0x91;

		private Socket _socket = null;
		private ChannelBasedSIMController _controller = null;

		private InputStream  _is = null;
		private OutputStream _os = null;

		private CTReader[] _readers = null;

		private String _server;
		private int _port;

		/**
		 * Shared send and receive buffer; after the three header bytes, a payload can be at most
		 * 1021 bytes.
		 */
		private byte[] _buf = new byte[1024];


		/**
		 * Best-effort close that ignores null and any exception, used when tearing down a
		 * connection.
		 */
		private void dummyClose(InputStream s)
		{
			try
			{
				if(s != null)
					s.close();
			}
			catch(Throwable x) { }
		}

		private void dummyClose(OutputStream s)
		{
			try
			{
				if(s != null)
					s.close();
			}
			catch(Throwable x) { }
		}

		private void dummyClose(Socket s)
		{
			try
			{
				if(s != null)
					s.close();
			}
			catch(Throwable x) { }
		}

		/**
		 * Reads one reply for the request code and returns its payload length, or -1 on I/O error,
		 * bad length or wrong ack. The payload is read into _buf from offset 0 even when the ack
		 * does not match, so the stream stays aligned.
		 */
		private int chk(byte code)
		{
			try
			{
				// the ack code is derived from the request code
				code = (byte)(((code & 0xFF) * 0x101) >> 4);
				DataInputStream in = new DataInputStream(_is);
				in.readFully(_buf, 0, 3);
				// The XOR leaves zero only when the received code is the expected ack.
				code ^= _buf[0];

				int len = Util.getU2(_buf, 1);

				// Rejects lengths that would not fit after the header space of _buf.
				if(len <0 || len > (_buf.length-3))
					return -1;

				in.readFully(_buf, 0, len);

				return (code == 0)? len : -1;
			}
			catch(Throwable t)
			{
				System.err.println("Error when communicate with Remote Reader: " + Util.getStackTrace(t));
			}

			return -1;
		}

		/**
		 * Sends a payload that the caller has already placed at _buf[3]; only the header is
		 * written here.
		 */
		private int req(byte code, int length)
		{
			try
			{
				_buf[0] = code;
				_buf[1] = (byte)(length >> 8);
				_buf[2] = (byte)length;

				_os.write(_buf, 0, 3 + length);
				_os.flush();
			}
			catch(Throwable t)
			{
				System.err.println("Error when communicate with Remote Reader: " + Util.getStackTrace(t));
				return -1;
			}

			return chk(code);
		}

		private int req(byte code, byte[] data)
		{
			int length = (data==null)? 0 : data.length;
			return req(code, data, 0, length);
		}

		/**
		 * Frames data as code, length and payload in _buf, sends it, and returns chk's result; a
		 * null data array sends an empty payload. A length over 1021 makes the copy throw, which
		 * is caught and returns -1.
		 */
		private int req(byte code, byte[] data, int offset, int length)
		{
			try
			{
				if(data == null)
					length = 0;

				_buf[0] = code;
				_buf[1] = (byte)(length >> 8);
				_buf[2] = (byte)length;

				if(length > 0)
					System.arraycopy(data, offset, _buf, 3, length);

				_os.write(_buf, 0, 3 + length);
				_os.flush();
			}
			catch(Throwable t)
			{
				System.err.println("Error when communicate with Remote Reader: " + Util.getStackTrace(t));
				return -1;
			}

			return chk(code);
		}


		/**
		 * Parses "host" or "host:port", with a default port of 9999. "reader:5000" gives port
		 * 5000, while a port that cannot be parsed, or an address starting with ':', leaves 9999.
		 */
		public RMService(String server)
		{
			_port = 9999;

			int x = server.indexOf(":");
			_server = (x < 0)? server : server.substring(0, x);

			try
			{
				if(x>0)
					_port = Integer.parseInt(server.substring(x+1));
			}
			catch(Exception ex) {}
		}

		/**
		 * Opens the socket when none is connected and checks the server with HELLO, which must get
		 * an empty ack. The result goes to the listener at once, so getService's wait loop exits
		 * immediately.
		 */
		@Override
		public int validate(ChannelBasedSIMController controller, Context context, XListener listener)
		{
			_controller = controller;

			Socket socket  = _socket;

			try
			{
				if ((_socket == null) || (!_socket.isConnected()))
				{
					socket = new Socket(_server, _port);
					_is = socket.getInputStream();
					_os = socket.getOutputStream();
					// The new socket is kept only after HELLO succeeds; until then it is held in
					// the local variable.
					_socket = null;
				}

				int x = req(PROTOCOL_CMD_HELLO, (byte[])null);

				// Any reply other than an empty HELLO ack, including -1 for an I/O error, counts
				// as the wrong server.
				if( x != 0 )
				{
					dummyClose(_is); dummyClose(_os); dummyClose(socket);
					_is = null; _os = null; socket = null; _socket = null;

					listener.csServiceConnected(false);
					System.err.println("Wrong protocol of Remote Reader server.");

					return SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED;
				}

				listener.csServiceConnected(true);
				_socket = socket;
			}
			catch(Exception ex)
			{
				dummyClose(_is);     _is     = null;
				dummyClose(_os);     _os     = null;
				dummyClose(socket); socket  = null;

				System.err.println("Error when connect to Remote Reader server: " + Util.getStackTrace(ex));

				// Dropped so the next try takes the address and port as they are set then.
				_av = null;

				return SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED;
			}

			return 0;
		}

		/**
		 * Asks the server for its reader names, which arrive as NUL-terminated strings, and powers
		 * each one on by building an RMReader. Returns null when the request fails or the list is
		 * empty.
		 */
		@Override
		public CTReader[] getReaders()
		{
			CTReader[] rds = null;

			int x = req(PROTOCOL_CMD_GET_READERS, (byte[])null);

			if( x <= 0 )
				return null;

			int n = 0;

			// Counts terminators: a payload of "A\0BC\0" (5 bytes) gives two readers. Bytes after
			// the last NUL are ignored.
			for(int i=0;i<x;++i)
				if( _buf[i] == 0 )
					++n;

			rds = new CTReader[n];

			n = 0;

			// Each RMReader sends POWER_ON, whose reply overwrites _buf, so the names are read
			// from a copy.
			byte[] names = _buf.clone();

			for(int i=0,idx=0;i<x;++i)
			{
				if(names[i] == 0)
				{
					// n marks where the current name starts, so "A\0BC\0" yields "A" (bytes 0 to
					// 1) and then "BC" (bytes 2 to 4), decoded with the platform's default
					// charset.
					String name = new String(names, n, i-n);
					n = i+1;
					rds[idx++] = new RMReader(this, name, _controller);
				}
			}

			_readers = rds;

			return rds;
		}

		@Override
		public String getVersion()
		{
			// Reports service type 512, the same type getService maps to this class.
			return "Ver0.00 (" + SIMController.getServiceTypeName(512) + ")";
		}

		/**
		 * Closes the streams and socket and drops the singleton, so a new address takes effect on
		 * the next getAvailable.
		 */
		@Override
		public void shutdown()
		{
			dummyClose(_is);      _is     = null;
			dummyClose(_os);      _os     = null;
			dummyClose(_socket); _socket  = null;

			_av = null;
		}

		private static CTService _av = null;

		/**
		 * addr is used only when a new instance is built, so a changed address is ignored until
		 * shutdown or a failed connect clears _av.
		 */
		public static CTService getAvailable(String addr)
		{
			if(_av == null)
				_av = new RMService(addr);

			return _av;
	    }
	}




	/**
	 * State shared by getService, its worker and its listener for one connection attempt at a
	 * time.
	 */
	private CTService _hd_service = null;
	private int       _hd_res     = SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED;

	/**
	 * Volatile because the listener clears it from another thread, for example the ABService
	 * executor, while duty polls it.
	 */
	private volatile boolean _hd_running = false;
	private CTService _hd_out = null;

	/**
	 * Returns the backend's validated service, or null when the type is unknown or the connection
	 * fails. param is the "host:port" address, used only for type 512.
	 */
	public CTService getService(ChannelBasedSIMController c, int type, Context context, Object param)
	{
		CTService service = null;

		switch(type)
		{
			case SIMController.SERVICE_OMAPI_ANDROID_BINDING :  service = ABService.getAvailable(); break;
			case SIMController.SERVICE_CARRIER_SERVICES      :  service = CSService.getAvailable(); break;
			case SIMController.SERVICE_OMAPI_SEEK_FOR_ANDROID:  service = OMService.getAvailable(); break;
			case     512:  service = RMService.getAvailable((String)param); break;
			default: return null;
		}

		// Cleared so that a result left over from an earlier attempt cannot count as a success.
		_hd_out = null;

		XListener listener = new XListener(
			new CTListener()
			{
				@Override
				public void onServiceConnected(CTService s)
				{
					c.getUI().dbg(SIMController.getServiceTypeName(type), (s == null)? "Failed to connect Engine" : "Engine is Connected");
					// A null s means the backend reported failure, and duty then returns
					// ERROR_DEVICE_NOT_SUPPORTED.
					_hd_out = s;
					_hd_running = false;
				}
			}
		, service
		);

		_hd_service = service;

		HeavyDuty hd = new HeavyDuty();

		int res = HeavyDuty.waitFor(
			new HeavyDuty.IHeavyDuty2() {
				@Override
				public int onReturn(int timerID, int retCode)
				{
					String title = SIMController.getServiceTypeName(type);

					switch(retCode)
					{
						// A zero return code passes the validate result on.
						case 0:
							return _hd_res;

						case HeavyDuty.WAITFOR_TIMEOUT:
							c.addInfo(title, "Failed to create service due to timeout (500ms)");
							break;

						case HeavyDuty.WAITFOR_BUSY:
							c.addInfo(title, "Not create service because waitFor() is occupied");
							break;

						case HeavyDuty.WAITFOR_EXCEPTION:
							c.addInfo(title, "Exception was thrown during waitFor()\n" + Util.getStackTrace(hd.popLastThrow()));
							break;

						case HeavyDuty.WAITFOR_BAD_PARAM:
							c.addInfo(title, "Invalid parameters of waitFor()");
							break;

						// Any other code keeps its low 16 bits under 0xFF0000, so 0x12345 becomes
						// 0xFF2345.
						default:
							return 0xFF0000 | (retCode & 0xFFFF);
					}

					return retCode;
				}

				@Override
				public int duty(int timerID, Object... params)
				{
					// Set before validate because the CS and RM services call the listener inside
					// validate; setting it afterwards would undo their reply and the loop would
					// never end.
					_hd_running = true;
					_hd_res = _hd_service.validate(c, context, listener);

					// A non-zero validate result means no callback will come, so the loop is
					// skipped.
					if( _hd_res == 0)
					{
						while(_hd_running)
							Util.delay(10);

						if(_hd_out == null)
							_hd_res = SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED;
					}

					return _hd_res;
				}
			}
		, 16, new Object[] {Long.valueOf(8000), Long.valueOf(10)}
		);

		// Non-zero results have already been recorded through the controller by onReturn.
		return (res == 0)? service : null;
	}

	/**
	 * Records support details for a service type and may ask the UI for permissions. Returns true
	 * only for carrier services with no carrier privileges and neither phone permission granted;
	 * types other than carrier services, such as 512, always return false.
	 */
	public static boolean checkSystemSupport(int type, Context ctx, ChannelBasedSIMController c, UI ui)
	{
		// The ctx argument is replaced by the context the UI supplies for parameter -1.
		ctx = (Context)ui.getParameter(-1);

		if( type == SIMController.SERVICE_OMAPI_ANDROID_BINDING )
		{
			boolean hasFeature = ui.checkSystemFeature(ctx, PackageManager.FEATURE_SE_OMAPI_UICC);

			if(hasFeature)
				c.addInfo("FEATURE_SE_OMAPI_UICC", "Supported");
			else c.addInfo("Warnning", "FEATURE_SE_OMAPI_UICC is not supported");
		}
		else
		if( type == SIMController.SERVICE_OMAPI_SEEK_FOR_ANDROID )
		{
			// nothing to check for this service type
		}
		else
		if( type == SIMController.SERVICE_CARRIER_SERVICES )
		{
			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

			c.addInfo("Android API Level" , "" + android.os.Build.VERSION.SDK_INT);

			boolean hasCarrierPrivileges = false;

			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				hasCarrierPrivileges = tm.hasCarrierPrivileges();
			}

			c.addInfo("CarrierPrivileges", hasCarrierPrivileges? "Yes" : "No");

			// A check result of 0 is PackageManager.PERMISSION_GRANTED.
			boolean canModify = (ContextCompat.checkSelfPermission(ctx, Manifest.permission.MODIFY_PHONE_STATE) == 0);
			boolean canRead   = (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE  ) == 0);

			c.addInfo("MODIFY_PHONE_STATE", canModify? "Granted" : "Not granted");
			c.addInfo("READ_PHONE_STATE",   canRead  ? "Granted" : "Not granted");

			// Carrier privileges are enough on their own, so permissions are requested only
			// without them, each under its own request code.
			if(!hasCarrierPrivileges)
			{
				if(!canModify)
					ui.requestPermissions(322, new String[]{Manifest.permission.MODIFY_PHONE_STATE}, null, c);

				if(!canRead)
					ui.requestPermissions(323,  new String[]{ Manifest.permission.READ_PHONE_STATE  }, null, c);

				if(!canRead && !canModify)
					return true;
			}

			// "Fully" requires carrier privileges or both permissions; holding one permission
			// alone reports "Partial".
			c.addInfo("Permissions", ((hasCarrierPrivileges || (canModify && canRead))? "Fully" : "Partial") + " granted");
		}

		return false;
	}
}
