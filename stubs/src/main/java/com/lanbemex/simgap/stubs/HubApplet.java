package com.lanbemex.simgap.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in (part of the simulated SIM card, a device): the OTI hub, AID A000000701000104000601.
 * 90 B0 55 AA Le reads Le bytes of its version record "OTI-JCS-&lt;os&gt;&lt;minor&gt;-&lt;ICCID&gt;" (Le 00
 * reads it whole, after 6Cxx); 90 FF AA CC 01 B1 (GET HUB) gives OS version, minor, SCP, i and a
 * 4-byte build; 90 FF 03 01 Lc TAR APDU carries the APDU to the application with that TAR
 * (000000: the issuer security domain) and answers what it answers.
 */
class HubApplet implements CardApplet
{
  static final byte[] AID = SimCard.hex("A000000701000104000601");
  private static final byte OS_VERSION = '3';
  private static final byte OS_MINOR = '1';
  private static final byte[] BUILD = {0x20, 0x24, 0x07, 0x15};

  private final SimCard _card;

  HubApplet(SimCard card)
  {
    _card = card;
  }

  @Override
  public byte[] getAID()
  {
    return AID.clone();
  }

  @Override
  public byte[] process(byte[] apdu)
  {
    if ((apdu[0] & 0xFF) != 0x90)
      return SimCard.sw(0x6E00);
    int ins = apdu[1] & 0xFF;
    int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
    byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
    if (ins == 0xB0 && p1p2 == 0x55AA)
    {
      byte[] record = (new String(new byte[] {'O', 'T', 'I', '-', 'J', 'C', 'S', '-', OS_VERSION, OS_MINOR, '-'}, StandardCharsets.US_ASCII) + _card.getIccId()).getBytes(StandardCharsets.US_ASCII);
      int le = (apdu.length < 5 || apdu[4] == 0) ? 256 : apdu[4] & 0xFF;
      return SimCard.ok(Arrays.copyOf(record, Math.min(le, record.length)));
    }
    if (ins == 0xFF && p1p2 == 0xAACC)
    {
      if (data.length != 1 || data[0] != (byte) 0xB1)
        return SimCard.sw(0x6A88);
      SecurityDomain sd = _card.securityDomain();
      return SimCard.ok(Scp02.cat(new byte[] {OS_VERSION, OS_MINOR, (byte) sd.getSCP(), (byte) sd.getSCPi()}, BUILD));
    }
    if (ins == 0xFF && p1p2 == 0x0301)
    {
      if (data.length < 7)
        return SimCard.sw(0x6700);
      return _card.route(Arrays.copyOf(data, 3), Arrays.copyOfRange(data, 3, data.length));
    }
    return SimCard.sw((ins == 0xB0 || ins == 0xFF) ? 0x6A86 : 0x6D00);
  }
}
