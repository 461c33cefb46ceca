package com.lanbemex.simgap.stubs;

/**
 * Stand-in for a device: the one simulated UICC that every route in stubs/ reaches (remote
 * reader server, OMAPI service, telephony logical channels, SEEK, ADN and SMS stores).
 */
public class SimCard
{
  private static SimCard _card = null;

  /** The card in the slot; a new card as issued on the first call and after reset. */
  public static synchronized SimCard get()
  {
    if (_card == null)
      _card = new SimCard();
    return _card;
  }

  /** Takes the card out; the next get() finds a fresh one. */
  public static synchronized void reset()
  {
    _card = null;
  }

  public byte[] getATR()
  {
    throw new UnsupportedOperationException("TODO");
  }

  public String getIccId()
  {
    throw new UnsupportedOperationException("TODO");
  }

  /** One command APDU, CLA channel bits included: returns the response data then SW1 SW2. */
  public synchronized byte[] transmit(byte[] apdu)
  {
    throw new UnsupportedOperationException("TODO");
  }
}
