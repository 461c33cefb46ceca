package com.lanbemex.simgap.stubs;

/**
 * Stand-in (part of the simulated SIM card, a device): the wallet applet that the wallet SDK
 * talks to.
 */
public class WalletApplet implements CardApplet
{
  public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x18, 0x47, 0x50, 0x41, 0x43, 0x2D, 0x31};
  public static final byte[] TAR = {(byte) 0xB0, 0x00, 0x01};

  @Override
  public byte[] getAID()
  {
    return AID;
  }

  @Override
  public byte[] getTAR()
  {
    return TAR;
  }

  @Override
  public byte[] select()
  {
    return new byte[0];
  }

  @Override
  public byte[] process(byte[] apdu)
  {
    return new byte[] {0x6D, 0x00};
  }
}
