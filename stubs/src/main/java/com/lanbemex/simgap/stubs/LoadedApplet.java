package com.lanbemex.simgap.stubs;

import java.util.Arrays;

/**
 * Stand-in (part of the simulated SIM card, a device): an application installed from a loaded CAP
 * file. The card runs no CAP code: the instance answers SELECT with 9000 and any other command
 * by echoing its data with 9000.
 */
class LoadedApplet implements CardApplet
{
  private final byte[] _aid;

  LoadedApplet(byte[] aid)
  {
    _aid = aid.clone();
  }

  @Override
  public byte[] getAID()
  {
    return _aid.clone();
  }

  @Override
  public byte[] process(byte[] apdu)
  {
    return SimCard.ok(apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0]);
  }
}
