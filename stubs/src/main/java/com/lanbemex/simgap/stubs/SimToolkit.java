/*
 * Both updateAdn and storeSms decode one part and pass it to collect. collect keeps the parts of
 * one session in _parts and starts over on part 1 or on a new session or count. It joins the parts
 * only when the last one arrives, and if a part is still missing then, the command goes
 * unanswered. hub sends the joined bytes to HubApplet on a fresh logical channel and closes that
 * channel. answer splits the reply into 140-byte bodies, so 300 bytes fill three records of 140,
 * 140 and 20 bytes. It stops silently when EF_SMS has no free record left.
 */
package com.lanbemex.simgap.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import com.android.internal.telephony.uicc.AdnRecord;

/**
 * Stand-in (part of the simulated SIM card, a device): the card's SIM toolkit side of the ADN and
 * SMS routes, with the two files it watches. EF_ADN holds the phone book: records of 14 alpha tag
 * bytes then the dialling number, as TS 31.102 lays them out. EF_SMS holds short messages: a
 * status byte, then the service centre address and the TPDU, padded with FF.
 * <p>
 * A command comes in parts, either as phone book records (number 000000 then session, count,
 * part, length and write mode; the alpha tag carries the bytes, two in each character in write
 * modes 00 and 10, taken as they are from a tag in UCS2 form, as hex in modes 01 and 11) or as
 * fake SMS (the fake header, then session, total and current in the time stamp, then the length
 * and the bytes). Once the last part is in,
 * the toolkit frees the command's SMS records and hands the command to the hub on a logical
 * channel: FF and a TAR in front go as the hub's TAR envelope 90FF0301 to the application with
 * that TAR. The answer goes into EF_SMS as fake SMS of the same session, in place of the previous
 * answer.
 */
public class SimToolkit
{
  public static final int ADN_RECORDS = 20;
  /** 14 alpha tag bytes and the 14 bytes of the number. */
  public static final int ADN_RECORD_SIZE = 28;
  public static final int SMS_RECORDS = 20;
  public static final int SMS_RECORD_SIZE = 176;
  /** SMSC 03 81 1000, then SMS-DELIVER from 04 81 1000 with PID 00 and DCS 00. */
  private static final byte[] FAKE_SMS_HEADER = SimCard.hex("0381100000048110000000");
  private static final byte[] TIME = SimCard.hex("010123");
  private static final int MAX_BODY = 140;

  private static SimToolkit _toolkit = null;

  /** The toolkit of the card in the slot: a new card comes with empty files. */
  public static synchronized SimToolkit get()
  {
    SimCard card = SimCard.get();
    if (_toolkit == null || _toolkit._card != card)
      _toolkit = new SimToolkit(card);
    return _toolkit;
  }

  private final SimCard _card;
  private final byte[][] _adn = new byte[ADN_RECORDS][ADN_RECORD_SIZE];
  private final byte[][] _sms = new byte[SMS_RECORDS][SMS_RECORD_SIZE];
  private int _session;
  private byte[][] _parts = null;
  /** EF_SMS records of the command being assembled, and of the last answer. */
  private final List<Integer> _command = new ArrayList<Integer>();
  private final List<Integer> _answer = new ArrayList<Integer>();

  private SimToolkit(SimCard card)
  {
    _card = card;
    for (byte[] r : _adn)
      Arrays.fill(r, (byte) 0xFF);
    for (byte[] r : _sms)
      free(r);
  }

  /** EF_ADN, record 1 first. */
  public synchronized byte[][] readAdn()
  {
    byte[][] all = new byte[ADN_RECORDS][];
    for (int i = 0; i < ADN_RECORDS; i++)
      all[i] = _adn[i].clone();
    return all;
  }

  /** Writes record n (from 1); the toolkit then reads it. */
  public synchronized void updateAdn(int n, byte[] record)
  {
    _adn[n - 1] = record.clone();
    AdnRecord adn = new AdnRecord(0x6F3A, n, record);
    String number = adn.getNumber();
    if (!number.matches("000000\\d{12}"))
      return;
    int len = Integer.parseInt(number.substring(12, 16));
    int mode = Integer.parseInt(number.substring(16, 18));
    // Dummy records carry length 0.
    if (len == 0 || (mode % 10) > 1 || (mode / 10) > 1)
      return;
    String tag = adn.getAlphaTag();
    byte[] data;
    if (mode % 10 == 0 && record[0] == (byte) 0x80)
      data = Arrays.copyOfRange(record, 1, 1 + len);
    else if (mode % 10 == 0)
    {
      data = new byte[tag.length() * 2];
      for (int i = 0; i < tag.length(); i++)
      {
        data[2 * i] = (byte) (tag.charAt(i) >> 8);
        data[2 * i + 1] = (byte) tag.charAt(i);
      }
    }
    else
    {
      data = HexFormat.of().parseHex(tag);
      len /= 2;
    }
    collect(Integer.parseInt(number.substring(6, 8)), Integer.parseInt(number.substring(8, 10)),
        Integer.parseInt(number.substring(10, 12)), Arrays.copyOf(data, len), mode);
  }

  /** EF_SMS, record 1 first; a free record has status 00. */
  public synchronized byte[][] readSms()
  {
    byte[][] all = new byte[SMS_RECORDS][];
    for (int i = 0; i < SMS_RECORDS; i++)
      all[i] = _sms[i].clone();
    return all;
  }

  /**
   * Stores a message in the first free record; false when none is free or it does not fit. The
   * toolkit then reads it.
   */
  public synchronized boolean storeSms(int status, byte[] smsc, byte[] pdu)
  {
    byte[] record = Scp02.cat(new byte[] {(byte) status}, smsc, pdu);
    int n = freeSms();
    if (n < 0 || record.length > SMS_RECORD_SIZE)
      return false;
    free(_sms[n]);
    System.arraycopy(record, 0, _sms[n], 0, record.length);
    byte[] r = _sms[n];
    if (!Arrays.equals(r, 1, 1 + FAKE_SMS_HEADER.length, FAKE_SMS_HEADER, 0, FAKE_SMS_HEADER.length))
      return true;
    int at = 1 + FAKE_SMS_HEADER.length;
    if (bcd(r[at + 2]) == 1)
      _command.clear();
    _command.add(n);
    collect(bcd(r[at]), bcd(r[at + 1]), bcd(r[at + 2]), Arrays.copyOfRange(r, at + 8, at + 8 + (r[at + 7] & 0xFF)), bcd(r[at + 3]));
    return true;
  }

  /** Keeps the part; after the last one, answers the whole command. */
  private void collect(int session, int count, int part, byte[] data, int mode)
  {
    if (part < 1 || part > count)
      return;
    if (part == 1 || _parts == null || session != _session || count != _parts.length)
    {
      _session = session;
      _parts = new byte[count][];
    }
    _parts[part - 1] = data;
    if (part != count)
      return;
    ByteArrayOutputStream command = new ByteArrayOutputStream();
    for (byte[] p : _parts)
    {
      if (p == null)
        return;
      command.writeBytes(p);
    }
    _parts = null;
    for (int n : _command)
      free(_sms[n]);
    _command.clear();
    answer(session, mode, hub(command.toByteArray()));
  }

  private byte[] hub(byte[] command)
  {
    byte[] apdu = command;
    if (command.length >= 4 && command[0] == (byte) 0xFF)
      apdu = Scp02.cat(new byte[] {(byte) 0x90, (byte) 0xFF, 0x03, 0x01, (byte) (command.length - 1)},
          Arrays.copyOfRange(command, 1, command.length));
    LogicalChannel c = LogicalChannel.open(_card, HubApplet.AID, (byte) 0);
    try
    {
      return c.transmit(apdu);
    }
    finally
    {
      c.close();
    }
  }

  private void answer(int session, int mode, byte[] r)
  {
    for (int n : _answer)
      free(_sms[n]);
    _answer.clear();
    int total = (r.length + MAX_BODY - 1) / MAX_BODY;
    for (int i = 0; i < total; i++)
    {
      byte[] body = Arrays.copyOfRange(r, i * MAX_BODY, Math.min(r.length, (i + 1) * MAX_BODY));
      byte[] stamp = {bcd(session), bcd(total), bcd(i + 1), bcd(mode), TIME[0], TIME[1], TIME[2], (byte) body.length};
      int n = freeSms();
      if (n < 0)
        return;
      // Status 01: received, read.
      byte[] record = Scp02.cat(new byte[] {0x01}, FAKE_SMS_HEADER, stamp, body);
      System.arraycopy(record, 0, _sms[n], 0, record.length);
      _answer.add(n);
    }
  }

  private int freeSms()
  {
    for (int n = 0; n < SMS_RECORDS; n++)
      if (_sms[n][0] == 0)
        return n;
    return -1;
  }

  private static void free(byte[] record)
  {
    Arrays.fill(record, (byte) 0xFF);
    record[0] = 0;
  }

  /** The time stamp's semi-octets: units in the high nibble. */
  private static byte bcd(int v)
  {
    return (byte) (((v % 10) << 4) | ((v / 10) % 10));
  }

  private static int bcd(byte b)
  {
    return (b & 0x0F) * 10 + ((b >> 4) & 0x0F);
  }
}
