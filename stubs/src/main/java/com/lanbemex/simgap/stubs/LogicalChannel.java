package com.lanbemex.simgap.stubs;

import java.util.MissingResourceException;
import java.util.NoSuchElementException;

/**
 * Stand-in helper (host side of the simulated SIM card): a logical channel as a phone's modem
 * opens it, MANAGE CHANNEL then SELECT by AID, with CLA channel bits, GET RESPONSE after 61xx
 * and a repeat with the right Le after 6Cxx. The host stand-ins share it.
 */
public class LogicalChannel
{
  private final SimCard _card;
  private final int _number;
  private final byte[] _selectResponse;
  private boolean _closed = false;

  private LogicalChannel(SimCard card, int number, byte[] selectResponse)
  {
    _card = card;
    _number = number;
    _selectResponse = selectResponse;
  }

  /**
   * Opens a channel and selects aid on it. Throws MissingResourceException when the card has no
   * free channel and NoSuchElementException when the AID is not on the card.
   */
  public static LogicalChannel open(SimCard card, byte[] aid, byte p2)
  {
    byte[] r = card.transmit(new byte[] {0x00, 0x70, 0x00, 0x00, 0x01});
    if (r.length != 3 || sw(r) != 0x9000)
      throw new MissingResourceException("No free logical channel", "SimCard", "");
    LogicalChannel c = new LogicalChannel(card, r[0] & 0xFF, null);
    byte[] select = new byte[5 + aid.length];
    select[1] = (byte) 0xA4;
    select[2] = 0x04;
    select[3] = p2;
    select[4] = (byte) aid.length;
    System.arraycopy(aid, 0, select, 5, aid.length);
    r = c.transmit(select);
    int sw1 = (r[r.length - 2] & 0xFF);
    if (sw1 != 0x90 && sw1 != 0x62 && sw1 != 0x63)
    {
      c.close();
      throw new NoSuchElementException("AID not found on the card, SW " + Integer.toHexString(sw(r)));
    }
    return new LogicalChannel(card, c._number, r);
  }

  public int getNumber()
  {
    return _number;
  }

  /** The SELECT response: data then SW1 SW2. */
  public byte[] getSelectResponse()
  {
    return _selectResponse.clone();
  }

  public boolean isClosed()
  {
    return _closed;
  }

  /** Sends one command on this channel: response data then SW1 SW2. */
  public byte[] transmit(byte[] command)
  {
    if (_closed)
      throw new IllegalStateException("Channel is closed");
    byte[] apdu = command.clone();
    apdu[0] = withChannel(apdu[0], _number);
    byte[] r = _card.transmit(apdu);
    if (r.length == 2 && r[0] == 0x6C)
    {
      byte[] again = new byte[5];
      System.arraycopy(apdu, 0, again, 0, 4);
      again[4] = r[1];
      r = _card.transmit(again);
    }
    if (r.length == 2 && r[0] == 0x61)
      r = _card.transmit(new byte[] {withChannel((byte) 0, _number), (byte) 0xC0, 0, 0, r[1]});
    return r;
  }

  /**
   * What the OMAPI services refuse on an application's channel: a command shorter than its header,
   * and MANAGE CHANNEL or SELECT by name, which would take the channel from its application.
   */
  public static void checkAppCommand(byte[] command)
  {
    if (command == null || command.length < 4)
      throw new IllegalArgumentException("Command too short");
    if (command[1] == 0x70 || (command[1] == (byte) 0xA4 && command[2] == 0x04))
      throw new SecurityException("MANAGE CHANNEL and SELECT by name are not allowed");
  }

  public void close()
  {
    if (_closed)
      return;
    _closed = true;
    if (_number != 0)
      _card.transmit(new byte[] {0x00, 0x70, (byte) 0x80, (byte) _number, 0x00});
  }

  /** Puts a channel number into CLA: 0..3 in the low two bits, 4..19 in the further form. */
  static byte withChannel(byte cla, int channel)
  {
    if (channel < 4)
      return (byte) ((cla & 0xBC) | channel);
    return (byte) ((cla & 0xB0) | 0x40 | (channel - 4));
  }

  static int sw(byte[] r)
  {
    return ((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF);
  }
}
