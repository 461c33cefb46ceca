package com.lanbemex.simgap.stubs;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in for the phone's telephony ICC calls (a host part): TelephonyManager's logical channel
 * calls as the modem runs them on the simulated card. iccOpenLogicalChannel sends MANAGE CHANNEL
 * then SELECT, iccTransmitApduLogicalChannel sends one command on the channel, and
 * iccCloseLogicalChannel closes it. A Robolectric shadow extending Robolectric's own, whose setters
 * (carrier privileges, SIM state, managers by subscription) stay in use; it takes effect through
 * shadows= in robolectric.properties (see SimHost).
 */
@Implements(TelephonyManager.class)
public class ShadowIccTelephonyManager extends ShadowTelephonyManager
{
  /** Channels by number: one card, whichever subscription's manager opened them. */
  private static final Map<Integer, LogicalChannel> _channels = new HashMap<Integer, LogicalChannel>();

  /** Without P2 the modem selects with P2 00. */
  @Implementation
  protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid)
  {
    return iccOpenLogicalChannel(aid, 0);
  }

  /** A failed open gives INVALID_CHANNEL with the reason as status. */
  @Implementation
  protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2)
  {
    // No permission check is made here or in the other two calls. The platform throws
    // SecurityException to a caller with neither carrier privileges nor MODIFY_PHONE_STATE.
    LogicalChannel lc;
    try
    {
      lc = LogicalChannel.open(SimCard.get(), HexFormat.of().parseHex(aid), (byte) p2);
    }
    catch (MissingResourceException e)
    {
      return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
          IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE, null);
    }
    catch (NoSuchElementException e)
    {
      return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
          IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, null);
    }
    synchronized (_channels)
    {
      _channels.put(lc.getNumber(), lc);
    }
    return new IccOpenLogicalChannelResponse(lc.getNumber(), IccOpenLogicalChannelResponse.STATUS_NO_ERROR,
        lc.getSelectResponse());
  }

  /**
   * The command is CLA INS P1 P2 P3 then data (hex, may be null); the channel goes into CLA. The
   * answer is the response data then SW1 SW2 in hex, or null on a channel not opened here.
   */
  @Implementation
  protected String iccTransmitApduLogicalChannel(int channel, int cla, int instruction, int p1, int p2, int p3, String data)
  {
    LogicalChannel lc;
    synchronized (_channels)
    {
      lc = _channels.get(channel);
    }
    if (lc == null)
      return null;
    byte[] d = (data == null) ? new byte[0] : HexFormat.of().parseHex(data);
    byte[] apdu = new byte[5 + d.length];
    apdu[0] = (byte) cla;
    apdu[1] = (byte) instruction;
    apdu[2] = (byte) p1;
    apdu[3] = (byte) p2;
    apdu[4] = (byte) p3;
    System.arraycopy(d, 0, apdu, 5, d.length);
    return HexFormat.of().withUpperCase().formatHex(lc.transmit(apdu));
  }

  /** False for a channel not opened here. */
  @Implementation
  protected boolean iccCloseLogicalChannel(int channel)
  {
    LogicalChannel lc;
    synchronized (_channels)
    {
      lc = _channels.remove(channel);
    }
    if (lc == null)
      return false;
    lc.close();
    return true;
  }
}
