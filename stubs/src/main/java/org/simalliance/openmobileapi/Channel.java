/*
 * Wraps one LogicalChannel and checks each command before it goes out.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

import com.lanbemex.simgap.stubs.LogicalChannel;

/** Stand-in for SEEK's Channel (see SEService). */
public class Channel
{
  private final LogicalChannel _lc;

  Channel(LogicalChannel lc)
  {
    _lc = lc;
  }

  public byte[] getSelectResponse()
  {
    return _lc.getSelectResponse();
  }

  public boolean isClosed()
  {
    return _lc.isClosed();
  }

  public void close()
  {
    _lc.close();
  }

  /** SEEK's channel can select the next application with a partial AID; this card has none. */
  public boolean selectNext() throws IOException
  {
    return false;
  }

  /** SEEK refuses MANAGE CHANNEL and SELECT by name on an open channel. */
  public byte[] transmit(byte[] command) throws IOException
  {
    LogicalChannel.checkAppCommand(command);
    return _lc.transmit(command);
  }
}
