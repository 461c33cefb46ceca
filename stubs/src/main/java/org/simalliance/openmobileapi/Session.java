/*
 * Keeps the channels it opens so that closeChannels and close can shut them; after close, opening
 * a channel throws IllegalStateException.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lanbemex.simgap.stubs.LogicalChannel;
import com.lanbemex.simgap.stubs.SimCard;

/** Stand-in for SEEK's Session (see SEService). */
public class Session
{
  private final SimCard _card;
  private final List<Channel> _channels = new ArrayList<Channel>();
  private boolean _closed = false;

  Session(SimCard card)
  {
    _card = card;
  }

  public byte[] getATR()
  {
    return _card.getATR();
  }

  public Channel openLogicalChannel(byte[] aid) throws IOException
  {
    return openLogicalChannel(aid, (byte) 0x00);
  }

  /**
   * Throws NoSuchElementException when the AID is not on the card, and returns null when the card
   * has no free channel, as SEEK does.
   */
  public Channel openLogicalChannel(byte[] aid, byte p2) throws IOException
  {
    if (_closed)
      throw new IllegalStateException("Session is closed");
    LogicalChannel lc;
    try
    {
      lc = LogicalChannel.open(_card, aid, p2);
    }
    catch (java.util.MissingResourceException e)
    {
      return null;
    }
    Channel c = new Channel(lc);
    synchronized (_channels)
    {
      _channels.add(c);
    }
    return c;
  }

  public void closeChannels()
  {
    synchronized (_channels)
    {
      for (Channel c : _channels)
        c.close();
      _channels.clear();
    }
  }

  public void close()
  {
    closeChannels();
    _closed = true;
  }
}
