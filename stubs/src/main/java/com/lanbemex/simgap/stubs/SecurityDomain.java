package com.lanbemex.simgap.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (part of the simulated SIM card, a device): the issuer security domain, a GP 2.1.1
 * card manager with SCP02 i = 55 and the default keys 40..4F. It answers GET DATA 0066, INITIALIZE
 * UPDATE, EXTERNAL AUTHENTICATE, GET STATUS (legacy format, 6310 when more data), INSTALL, LOAD,
 * DELETE and SET STATUS, and keeps the card's registry of load files and applications.
 */
class SecurityDomain implements CardApplet
{
  static final byte[] AID = SimCard.hex("A000000003000000");
  /** The GP 2.2 name the card also answers to. */
  static final byte[] AID_GP22 = SimCard.hex("A0000001510000");
  private static final byte[] TAR = {0, 0, 0};
  private static final int KVN = 0xFF;
  private static final byte[] GP_VERSION = {2, 1, 1};
  private static final int SCP = 0x02;
  private static final int SCP_I = 0x55;
  /** Most data bytes in one GET STATUS response; the rest follows after 6310. */
  private static final int MAX_STATUS_DATA = 0x80;

  /** A load file (with its modules) or an application in the registry. */
  static final class Entry
  {
    final byte[] aid;
    int lifecycle;
    int privileges;
    CardApplet applet;
    Entry loadFile;
    /** A load file in the card's ROM, which DELETE refuses. */
    boolean rom;
    final List<byte[]> modules = new ArrayList<byte[]>();

    Entry(byte[] aid, int lifecycle, int privileges)
    {
      this.aid = aid;
      this.lifecycle = lifecycle;
      this.privileges = privileges;
    }
  }

  /** What the security domain keeps for one logical channel. */
  static final class Session
  {
    final Scp02 scp = new Scp02(Scp02.DEFAULT_KEY, Scp02.DEFAULT_KEY);
    ByteArrayOutputStream install;
    byte[] loadAid;
    ByteArrayOutputStream load;
    int nextBlock;
    int statusP1;
    int statusNext;
  }

  private final SimCard _card;
  /**
   * The card life cycle only shows in GET STATUS and bounds SET STATUS here. Once it is locked
   * (7F) or terminated (FF), this stub still selects every application and runs every command. A
   * GlobalPlatform card, when locked, lets only the issuer security domain be selected, and when
   * terminated refuses nearly all commands.
   */
  private int _cardLifecycle = 0x0F;
  private int _counter = 0;
  private final List<Entry> _apps = new ArrayList<Entry>();
  private final List<Entry> _loadFiles = new ArrayList<Entry>();

  SecurityDomain(SimCard card)
  {
    _card = card;
    String[] libraries = {"A0000000620001", "A0000000620101", "A0000000620102", "A0000000620201", "A0000000090003FFFFFFFF8910710001", "A0000000090005FFFFFFFF8911000000"};
    for (String aid : libraries)
      _loadFiles.add(new Entry(SimCard.hex(aid), 0x01, 0x00));
    _loadFiles.add(new Entry(SimCard.hex("A0000000035350"), 0x01, 0x00));
    _loadFiles.get(_loadFiles.size() - 1).modules.add(SimCard.hex("A000000003535041"));
    for (Entry e : _loadFiles)
      e.rom = true;
  }

  /** Puts an application on the card as issued: its load file with one module, the instance selectable. */
  void preinstall(byte[] packageAID, CardApplet applet)
  {
    Entry lf = new Entry(packageAID, 0x01, 0x00);
    lf.modules.add(applet.getAID());
    _loadFiles.add(lf);
    Entry app = new Entry(applet.getAID(), 0x07, 0x00);
    app.applet = applet;
    app.loadFile = lf;
    _apps.add(app);
  }

  /** The selectable application (or this domain) with that AID, else null. */
  CardApplet findSelectable(byte[] aid)
  {
    if (Arrays.equals(aid, AID) || Arrays.equals(aid, AID_GP22))
      return this;
    Entry e = find(_apps, aid);
    return (e != null && (e.lifecycle & 0x87) == 0x07) ? e.applet : null;
  }

  /** The selectable application (or this domain) that the TAR names, else null. */
  CardApplet findByTar(byte[] tar)
  {
    if (Arrays.equals(tar, TAR))
      return this;
    for (Entry e : _apps)
      if (e.applet.getTAR() != null && Arrays.equals(e.applet.getTAR(), tar) && (e.lifecycle & 0x87) == 0x07)
        return e.applet;
    return null;
  }

  int getSCP()
  {
    return SCP;
  }

  int getSCPi()
  {
    return SCP_I;
  }

  @Override
  public byte[] getAID()
  {
    return AID.clone();
  }

  /** FCI: 6F { 84 AID, A5 { 9F65 01 FF } }. */
  @Override
  public byte[] select()
  {
    return tlv(0x6F, Scp02.cat(tlv(0x84, AID), tlv(0xA5, SimCard.hex("9F6501FF"))));
  }

  @Override
  public byte[] process(byte[] apdu)
  {
    SimCard.Channel ch = _card.currentChannel();
    if (ch.sd == null)
      ch.sd = new Session();
    Session s = ch.sd;
    int cla = apdu[0] & 0xFF;
    int ins = apdu[1] & 0xFF;
    if (ins == 0x82 && cla == 0x84)
    {
      int sw = s.scp.externalAuthenticate(apdu);
      if (sw == 0x9000)
        _counter = (_counter + 1) & 0xFFFF;
      return SimCard.sw(sw);
    }
    if ((cla & 0x04) != 0)
    {
      apdu = s.scp.unwrap(apdu);
      if (apdu == null)
        return SimCard.sw(0x6982);
      cla = apdu[0] & 0xFF;
    }
    else if (cla == 0x80 && ins != 0x50 && s.scp.needsMac())
    {
      s.scp.close();
      return SimCard.sw(0x6982);
    }
    byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
    if (ins == 0xCA && (cla == 0x00 || cla == 0x80))
    {
      if ((apdu[2] & 0xFF) != 0x00 || (apdu[3] & 0xFF) != 0x66)
        return SimCard.sw(0x6A88);
      return SimCard.ok(cardData());
    }
    if (cla != 0x80)
      return SimCard.sw(ins == 0xCA || ins == 0x50 || ins == 0xF2 || ins == 0xE6 || ins == 0xE8 || ins == 0xE4 || ins == 0xF0 ? 0x6E00 : 0x6D00);
    if (ins == 0x50)
    {
      int kvn = apdu[2] & 0xFF;
      if (kvn != 0 && kvn != KVN)
        return SimCard.sw(0x6A88);
      if (data.length != 8)
        return SimCard.sw(0x6700);
      return SimCard.ok(s.scp.initializeUpdate(data, _counter, ch.aid, SimCard.hex(_card.getIccId()), KVN));
    }
    // PUT KEY (D8) gets 6D00 here, so every session keeps the default keys. A GlobalPlatform card
    // lets the issuer security domain's keys be replaced.
    if (ins != 0xF2 && ins != 0xE6 && ins != 0xE8 && ins != 0xE4 && ins != 0xF0)
      return SimCard.sw(0x6D00);
    if (!s.scp.isAuthenticated())
      return SimCard.sw(0x6982);
    int p1 = apdu[2] & 0xFF;
    int p2 = apdu[3] & 0xFF;
    switch (ins)
    {
    case 0xF2:
      return getStatus(s, p1, p2, data);
    case 0xE6:
      return install(s, p1, data);
    case 0xE8:
      return load(s, p1, p2, data);
    case 0xE4:
      return delete(p2, data);
    default:
      return setStatus(p1, p2, data);
    }
  }

  /** Card recognition data: 73 { 06 OID, 60 GP version, 63 card id scheme, 64 SCP and i }. */
  private byte[] cardData()
  {
    byte[] gp = SimCard.hex("2A864886FC6B");
    return tlv(0x73, Scp02.cat(
      tlv(0x06, Scp02.cat(gp, new byte[] {1})),
      tlv(0x60, tlv(0x06, Scp02.cat(gp, new byte[] {2}, GP_VERSION))),
      tlv(0x63, tlv(0x06, Scp02.cat(gp, new byte[] {3}))),
      tlv(0x64, tlv(0x06, Scp02.cat(gp, new byte[] {4, SCP, SCP_I})))));
  }

  /** GET STATUS in the GP 2.1.1 format, P1 80 ISD, 40 applications, 20 load files, 10 with modules. */
  private byte[] getStatus(Session s, int p1, int p2, byte[] data)
  {
    if ((p2 & 0xFE) != 0 || data.length < 2 || data[0] != 0x4F || (data[1] & 0xFF) != data.length - 2)
      return SimCard.sw(0x6A86);
    byte[] prefix = Arrays.copyOfRange(data, 2, data.length);
    List<byte[]> records = new ArrayList<byte[]>();
    if (p1 == 0x80)
    {
      if (startsWith(AID, prefix))
        records.add(Scp02.cat(lv(AID), new byte[] {(byte) _cardLifecycle, (byte) 0x9E}));
    }
    else if (p1 == 0x40 || p1 == 0x20 || p1 == 0x10)
    {
      for (Entry e : p1 == 0x40 ? _apps : _loadFiles)
      {
        if (!startsWith(e.aid, prefix))
          continue;
        byte[] r = Scp02.cat(lv(e.aid), new byte[] {(byte) e.lifecycle, (byte) e.privileges});
        if (p1 == 0x10)
        {
          r = Scp02.cat(r, new byte[] {(byte) e.modules.size()});
          for (byte[] m : e.modules)
            r = Scp02.cat(r, lv(m));
        }
        records.add(r);
      }
    }
    else
      return SimCard.sw(0x6A86);
    int i = 0;
    if ((p2 & 0x01) != 0)
    {
      if (s.statusP1 != p1)
        return SimCard.sw(0x6A86);
      i = s.statusNext;
    }
    if (i >= records.size())
      return SimCard.sw(0x6A88);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (; i < records.size() && (out.size() == 0 || out.size() + records.get(i).length <= MAX_STATUS_DATA); i++)
      out.write(records.get(i), 0, records.get(i).length);
    s.statusP1 = p1;
    s.statusNext = i;
    return Scp02.cat(out.toByteArray(), SimCard.sw(i < records.size() ? 0x6310 : 0x9000));
  }

  /** INSTALL for load (P1 02), for install (04, 0C with make selectable), for make selectable (08); P1 bit 80 chains. */
  private byte[] install(Session s, int p1, byte[] data)
  {
    if (s.install == null)
      s.install = new ByteArrayOutputStream();
    s.install.write(data, 0, data.length);
    if ((p1 & 0x80) != 0)
      return SimCard.sw(0x9000);
    data = s.install.toByteArray();
    s.install = null;
    byte[][] f = fields(data, p1 == 0x02 ? 4 : 5);
    if (f == null)
      return SimCard.sw(0x6A80);
    switch (p1)
    {
    case 0x02:
      if (f[0].length < 5 || f[0].length > 16)
        return SimCard.sw(0x6A80);
      if (known(f[0]))
        return SimCard.sw(0x6985);
      if (f[1].length != 0 && findSelectable(f[1]) != this)
        return SimCard.sw(0x6A88);
      s.loadAid = f[0];
      s.load = new ByteArrayOutputStream();
      s.nextBlock = 0;
      return SimCard.ok(new byte[1]);
    case 0x04:
    case 0x0C:
      Entry lf = find(_loadFiles, f[0]);
      if (lf == null || findModule(lf.modules, f[1]) == null)
        return SimCard.sw(0x6A88);
      byte[] aid = f[2].length == 0 ? f[1] : f[2];
      if (known(aid))
        return SimCard.sw(0x6985);
      if (f[3].length != 1 && f[3].length != 3)
        return SimCard.sw(0x6A80);
      Entry app = new Entry(aid, p1 == 0x0C ? 0x07 : 0x03, f[3][0] & 0xFF);
      // The install parameters in f[4] are dropped here and no application code runs. On a Java
      // Card, the applet's install method receives those parameters.
      app.applet = new LoadedApplet(aid);
      app.loadFile = lf;
      _apps.add(app);
      return SimCard.ok(new byte[1]);
    case 0x08:
      Entry e = find(_apps, f[2]);
      if (e == null)
        return SimCard.sw(0x6A88);
      if ((e.lifecycle & 0x7F) == 0x03)
        e.lifecycle |= 0x07;
      return SimCard.ok(new byte[1]);
    // INSTALL [for personalization] (P1 20) and [for extradition] (P1 10) get 6A86 here, although
    // GlobalPlatform 2.1.1 defines both.
    default:
      return SimCard.sw(0x6A86);
    }
  }

  /** LOAD blocks numbered from 0, P1 80 on the last; then the load file joins the registry. */
  private byte[] load(Session s, int p1, int p2, byte[] data)
  {
    if (s.load == null)
      return SimCard.sw(0x6985);
    if ((p1 & 0x7F) != 0 || p2 != (s.nextBlock & 0xFF))
    {
      s.load = null;
      return SimCard.sw(0x6A86);
    }
    s.load.write(data, 0, data.length);
    s.nextBlock++;
    if (p1 == 0x80)
    {
      // Only the Header and Applet components are read; the others are skipped unread. A load file
      // whose imports or code would not link on a Java Card is still added here, where a real
      // card's installer would refuse it.
      Entry lf = parseLoadFile(s.load.toByteArray());
      s.load = null;
      if (lf == null || !Arrays.equals(lf.aid, s.loadAid))
        return SimCard.sw(0x6A80);
      _loadFiles.add(lf);
    }
    return SimCard.ok(new byte[1]);
  }

  /**
   * Load file data block: any E2 DAP blocks, then C4 with the CAP components (tag, u2 size,
   * body). The package AID comes from the Header component, the modules from the Applet one.
   */
  private static Entry parseLoadFile(byte[] b)
  {
    byte[] comps = null;
    int p = 0;
    while (p < b.length)
    {
      int tag = b[p++] & 0xFF;
      int[] len = berLength(b, p);
      if (len == null || len[1] + len[0] > b.length || (tag != 0xE2 && tag != 0xC4))
        return null;
      if (tag == 0xC4)
        comps = Arrays.copyOfRange(b, len[1], len[1] + len[0]);
      p = len[1] + len[0];
    }
    if (comps == null)
      return null;
    Entry lf = null;
    List<byte[]> modules = new ArrayList<byte[]>();
    for (p = 0; p + 3 <= comps.length;)
    {
      int tag = comps[p] & 0xFF;
      int size = ((comps[p + 1] & 0xFF) << 8) | (comps[p + 2] & 0xFF);
      if (p + 3 + size > comps.length)
        return null;
      byte[] body = Arrays.copyOfRange(comps, p + 3, p + 3 + size);
      if (tag == 1)
      {
        if (size < 10 || !Arrays.equals(Arrays.copyOf(body, 4), SimCard.hex("DECAFFED")) || 10 + (body[9] & 0xFF) > size)
          return null;
        lf = new Entry(Arrays.copyOfRange(body, 10, 10 + (body[9] & 0xFF)), 0x01, 0x00);
      }
      else if (tag == 3)
      {
        for (int i = 0, q = 1; i < (body[0] & 0xFF); i++)
        {
          int n = body[q] & 0xFF;
          modules.add(Arrays.copyOfRange(body, q + 1, q + 1 + n));
          q += 1 + n + 2;
        }
      }
      p += 3 + size;
    }
    if (lf == null || p != comps.length)
      return null;
    lf.modules.addAll(modules);
    return lf;
  }

  /** DELETE 4F AID: an application, or a load file (with its applications when P2 is 80). */
  private byte[] delete(int p2, byte[] data)
  {
    if (data.length < 2 || data[0] != 0x4F || 2 + (data[1] & 0xFF) > data.length)
      return SimCard.sw(0x6A80);
    byte[] aid = Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF));
    if (findSelectable(aid) == this)
      return SimCard.sw(0x6985);
    Entry e = find(_apps, aid);
    if (e != null)
    {
      _apps.remove(e);
      return SimCard.ok(new byte[1]);
    }
    e = find(_loadFiles, aid);
    if (e == null)
      return SimCard.sw(0x6A88);
    if (e.rom)
      return SimCard.sw(0x6985);
    List<Entry> related = new ArrayList<Entry>();
    for (Entry a : _apps)
      if (a.loadFile == e)
        related.add(a);
    if (!related.isEmpty() && (p2 & 0x80) == 0)
      return SimCard.sw(0x6985);
    _apps.removeAll(related);
    _loadFiles.remove(e);
    return SimCard.ok(new byte[1]);
  }

  /** SET STATUS: P1 80 the card's life cycle (forward only, or unlock 7F to 0F); P1 40 an application (80 lock, 00 unlock, or an application state). */
  private byte[] setStatus(int p1, int p2, byte[] data)
  {
    if (p1 == 0x80)
    {
      if (p2 != 0x07 && p2 != 0x0F && p2 != 0x7F && p2 != 0xFF)
        return SimCard.sw(0x6A80);
      if (p2 < _cardLifecycle && !(p2 == 0x0F && _cardLifecycle == 0x7F))
        return SimCard.sw(0x6985);
      _cardLifecycle = p2;
      return SimCard.sw(0x9000);
    }
    if (p1 != 0x40)
      return SimCard.sw(0x6A86);
    Entry e = find(_apps, data);
    if (e == null)
      return SimCard.sw(0x6A88);
    if (p2 == 0x80)
      e.lifecycle |= 0x80;
    else if (p2 == 0x00)
      e.lifecycle &= 0x7F;
    else if ((p2 & 0x87) == 0x07 && (e.lifecycle & 0x07) == 0x07)
      e.lifecycle = (e.lifecycle & 0x80) | p2;
    else
      return SimCard.sw(0x6A80);
    return SimCard.sw(0x9000);
  }

  private boolean known(byte[] aid)
  {
    return findSelectable(aid) == this || find(_apps, aid) != null || find(_loadFiles, aid) != null;
  }

  private static Entry find(List<Entry> list, byte[] aid)
  {
    for (Entry e : list)
      if (Arrays.equals(e.aid, aid))
        return e;
    return null;
  }

  private static byte[] findModule(List<byte[]> list, byte[] aid)
  {
    for (byte[] e : list)
      if (Arrays.equals(e, aid))
        return e;
    return null;
  }

  private static boolean startsWith(byte[] aid, byte[] prefix)
  {
    return aid.length >= prefix.length && Arrays.equals(Arrays.copyOf(aid, prefix.length), prefix);
  }

  /**
   * INSTALL data: n LVs (for load: package, SD, hash, parameters; otherwise package, module,
   * instance, privileges, parameters), then the token with a BER length; returns the n values, or
   * null when the data does not parse.
   */
  private static byte[][] fields(byte[] data, int n)
  {
    byte[][] f = new byte[n][];
    int p = 0;
    for (int i = 0; i < n; i++)
    {
      if (p >= data.length || p + 1 + (data[p] & 0xFF) > data.length)
        return null;
      f[i] = Arrays.copyOfRange(data, p + 1, p + 1 + (data[p] & 0xFF));
      p += 1 + f[i].length;
    }
    int[] token = berLength(data, p);
    return (token != null && token[1] + token[0] == data.length) ? f : null;
  }

  /** BER length at p: {length, offset of the value}, or null. */
  private static int[] berLength(byte[] b, int p)
  {
    if (p >= b.length)
      return null;
    int first = b[p] & 0xFF;
    if (first < 0x80)
      return new int[] {first, p + 1};
    int n = first & 0x7F;
    if (n < 1 || n > 3 || p + 1 + n > b.length)
      return null;
    int len = 0;
    for (int i = 1; i <= n; i++)
      len = (len << 8) | (b[p + i] & 0xFF);
    return new int[] {len, p + 1 + n};
  }

  private static byte[] lv(byte[] v)
  {
    return Scp02.cat(new byte[] {(byte) v.length}, v);
  }

  private static byte[] tlv(int tag, byte[] v)
  {
    return Scp02.cat(new byte[] {(byte) tag, (byte) v.length}, v);
  }
}
