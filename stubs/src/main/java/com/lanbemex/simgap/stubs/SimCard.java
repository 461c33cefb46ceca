package com.lanbemex.simgap.stubs;

import java.util.Arrays;

/**
 * Stand-in for a device: the one simulated UICC that every route in stubs/ reaches (remote
 * reader server, OMAPI service, telephony logical channels, SEEK, ADN and SMS stores).
 * <p>
 * Logical channels 0..19 (CLA channel bits, both ISO forms), MANAGE CHANNEL open and close, SELECT
 * by AID per channel. It speaks like a T=0 card: a command with data and no Le that has response
 * data gets 61xx and the data by GET RESPONSE (on the same channel, right after); a command without
 * data whose Le does not match the response length gets 6Cxx. A command with data and an Le gets
 * its data at once. On the card: the issuer security domain {@link SecurityDomain}, the hub
 * {@link HubApplet} and the {@link WalletApplet}.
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

  private static final int CHANNELS = 20;
  /**
   * Every simulated card carries this same ICCID, where real cards each have their own.
   */
  private static final String ICCID = "89886920231000000018";
  /** TS T0 TA1 TD1 TD2 TA3, then 15 historical bytes; TCK is computed. */
  private static final String ATR = "3B9F96801FC7" + "8031E073FE211363000000830090" + "00";

  /** What the card keeps for one open logical channel. */
  static final class Channel
  {
    CardApplet applet;
    /** The AID the application was selected with. */
    byte[] aid;
    SecurityDomain.Session sd;
  }

  private final Channel[] _channels = new Channel[CHANNELS];
  private final SecurityDomain _isd;
  private Channel _current;
  private byte[] _pending = null;
  private int _pendingOffset;
  private int _pendingChannel;

  private SimCard()
  {
    _isd = new SecurityDomain(this);
    _isd.preinstall(hex("A0000007010001040006"), new HubApplet(this));
    _isd.preinstall(hex("A00000001847504143"), new WalletApplet());
    powerOn();
  }

  public byte[] getATR()
  {
    byte[] atr = hex(ATR + "00");
    for (int i = 1; i < atr.length - 1; i++)
      atr[atr.length - 1] ^= atr[i];
    return atr;
  }

  public String getIccId()
  {
    return ICCID;
  }

  /** Reset: all logical channels closed, the security domain selected on the basic channel; returns the ATR. */
  public synchronized byte[] powerOn()
  {
    Arrays.fill(_channels, null);
    _channels[0] = new Channel();
    _channels[0].applet = _isd;
    _channels[0].aid = SecurityDomain.AID;
    _pending = null;
    return getATR();
  }

  /** One command APDU, CLA channel bits included: returns the response data then SW1 SW2. */
  public synchronized byte[] transmit(byte[] apdu)
  {
    if (apdu == null || apdu.length < 4)
      return sw(0x6700);
    int cla = apdu[0] & 0xFF;
    if (cla == 0xFF)
      return sw(0x6E00);
    boolean further = (cla & 0x40) != 0;
    int ch = further ? 4 + (cla & 0x0F) : cla & 0x03;
    byte[] cmd = apdu.clone();
    cmd[0] = (byte) (further ? (cla & 0x90) | ((cla & 0x20) >> 3) : cla & 0xFC);
    int lc = cmd.length > 5 ? cmd[4] & 0xFF : 0;
    if (cmd.length > 5 && (lc == 0 || (cmd.length != 5 + lc && cmd.length != 6 + lc)))
      return sw(0x6700);
    int ins = cmd[1] & 0xFF;
    if (cmd[0] == 0 && ins == 0xC0)
      return (ch == _pendingChannel) ? getResponse(cmd) : sw(0x6985);
    _pending = null;
    _pendingChannel = ch;
    Channel c = _channels[ch];
    if (c == null)
      return sw(0x6881);
    byte[] r;
    // SELECT works only by AID (P1 04); selecting a file by identifier or path, which a UICC
    // supports, gets 6A86 here. P2 is read only for its 0C bits, so a request for the next
    // occurrence still selects the AID as given.
    if (cmd[0] == 0 && ins == 0x70)
      r = manageChannel(ch, cmd);
    else if (cmd[0] == 0 && ins == 0xA4)
      r = (cmd[2] == 0x04) ? select(c, cmd) : sw(0x6A86);
    else
    {
      _current = c;
      r = c.applet.process(cmd);
    }
    return t0(cmd, r);
  }

  /** The channel whose command an application is processing. */
  Channel currentChannel()
  {
    return _current;
  }

  /**
   * A command that the hub carries to the application with this TAR (000000: the security
   * domain), on the hub's channel. An unknown TAR gets the TAR, status 09 (TAR unknown) and 6A88.
   */
  byte[] route(byte[] tar, byte[] command)
  {
    CardApplet a = _isd.findByTar(tar);
    if (a == null)
      return Scp02.cat(tar, new byte[] {0x09}, sw(0x6A88));
    if (command.length < 4 || (command.length > 5 && command.length != 5 + (command[4] & 0xFF) && command.length != 6 + (command[4] & 0xFF)))
      return sw(0x6700);
    return a.process(command);
  }

  SecurityDomain securityDomain()
  {
    return _isd;
  }

  private byte[] manageChannel(int ch, byte[] cmd)
  {
    int p1 = cmd[2] & 0xFF;
    int p2 = cmd[3] & 0xFF;
    if (p1 == 0x00 && p2 == 0x00)
    {
      for (int n = 1; n < CHANNELS; n++)
        if (_channels[n] == null)
        {
          Channel c = new Channel();
          c.applet = (ch == 0) ? _isd : _channels[ch].applet;
          c.aid = (ch == 0) ? SecurityDomain.AID : _channels[ch].aid;
          _channels[n] = c;
          return ok(new byte[] {(byte) n});
        }
      return sw(0x6A81);
    }
    if (p1 == 0x80)
    {
      int n = (p2 == 0) ? ch : p2;
      if (n == 0 || n >= CHANNELS || _channels[n] == null)
        return sw(0x6881);
      _channels[n] = null;
      return sw(0x9000);
    }
    return sw(0x6A86);
  }

  private byte[] select(Channel c, byte[] cmd)
  {
    if (cmd.length <= 5)
      return sw(0x6700);
    byte[] aid = Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xFF));
    CardApplet a = _isd.findSelectable(aid);
    if (a == null)
      return sw(0x6A82);
    c.applet = a;
    c.aid = aid;
    c.sd = null;
    return ok((cmd[3] & 0x0C) == 0x0C ? new byte[0] : a.select());
  }

  private byte[] getResponse(byte[] cmd)
  {
    if (_pending == null)
      return sw(0x6985);
    int le = (cmd.length < 5 || cmd[4] == 0) ? 256 : cmd[4] & 0xFF;
    int left = _pending.length - 2 - _pendingOffset;
    int n = Math.min(le, left);
    byte[] data = Arrays.copyOfRange(_pending, _pendingOffset, _pendingOffset + n);
    _pendingOffset += n;
    left -= n;
    if (left > 0)
      return Scp02.cat(data, new byte[] {0x61, (byte) Math.min(left, 256)});
    byte[] r = Scp02.cat(data, Arrays.copyOfRange(_pending, _pending.length - 2, _pending.length));
    _pending = null;
    return r;
  }

  /** The T=0 rules: 6Cxx for a wrong Le without data, 61xx for response data to a command with data and no Le. */
  private byte[] t0(byte[] cmd, byte[] r)
  {
    int n = r.length - 2;
    if (n <= 0)
      return r;
    if (cmd.length == 5)
    {
      int le = (cmd[4] == 0) ? 256 : cmd[4] & 0xFF;
      return (n == le || n > 256) ? r : new byte[] {0x6C, (byte) n};
    }
    if (cmd.length > 5 && cmd.length == 5 + (cmd[4] & 0xFF))
    {
      _pending = r;
      _pendingOffset = 0;
      return new byte[] {0x61, (byte) Math.min(n, 256)};
    }
    return r;
  }

  static byte[] sw(int sw)
  {
    return new byte[] {(byte) (sw >> 8), (byte) sw};
  }

  /** data then 9000 */
  static byte[] ok(byte[] data)
  {
    return Scp02.cat(data, sw(0x9000));
  }

  static byte[] hex(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
