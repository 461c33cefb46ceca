package com.lanbemex.simgap.stubs;

/**
 * Stand-in (part of the simulated SIM card, a device): an application on the card. The card
 * selects it by its AID on a logical channel, or hands it the command that a hub TAR envelope
 * carries when its TAR matches.
 */
public interface CardApplet
{
  /** The AID that SELECT names. */
  byte[] getAID();

  /** The 3-byte TAR that the hub routes to this applet, or null. */
  default byte[] getTAR()
  {
    return null;
  }

  /** Answers SELECT: the response data, without a status word. */
  default byte[] select()
  {
    return new byte[0];
  }

  /** Answers one command APDU (channel bits of CLA cleared): response data then SW1 SW2. */
  byte[] process(byte[] apdu);
}
