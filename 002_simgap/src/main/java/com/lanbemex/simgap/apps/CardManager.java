/*
 * Represents the card's manager application as a shared default instance held in _me, and drives
 * card content work through GPCommander. chackValidate parses the card data returned over a
 * channel and checks its structure; on success it either refreshes the existing default or
 * installs a new one. Each management call first reads the state from _inSeesion: state 0 runs at
 * once, state 1 wraps the same work in runSession, and other states give ERR_SESSION_BUSY. A
 * secure channel is opened with the SCP learned from card data or from an earlier successful open.
 */
package com.lanbemex.simgap.apps;

import com.lanbemex.simgap.OnCardApplication;
import com.lanbemex.simgap.apps.lib.GPCommander;
import com.lanbemex.simgap.drv.CBDriver;
import com.lanbemex.simgap.ui.UI;
import com.lanbemex.simgap.utils.Util;

import java.util.Vector;

public class CardManager extends OnCardApplication implements GPCommander.ICardManager
{
  /**
   * The default card manager shared with subclasses. chackValidate replaces it,
   * OnCardOTIHub.checkOTIHub sets it only when it is null, and setAsDefaultCardManager sets or
   * clears it.
   */
  protected static CardManager _me                = null;

  public static final CardManager getMe()
  {
    return _me;
  }

  public static final boolean chackValidate(int type, CBDriver.CTChannel ctc, byte[] aid, byte[] selectRsp, UI ui)
  {
    try
    {
      byte[] r;
      // A reply of just two bytes starting with 0x6C is the ISO 7816 status that carries the right
      // length in its second byte, so the request is resent with that byte as Le.
      r = ctc.transmit(Util.hex2ba("00CA006600"));
      if (r.length == 2 && ((int) r[0]) == 0x6C)
        r = ctc.transmit(Util.hex2ba("00CA0066" + Util.hex(r[1])));
      // Only a reply ending in status 0x9000 is parsed, and len excludes those two status bytes.
      if (Util.getU2(r, r.length - 2) != 0x9000) return false;

      int offset = 0, tlvLen, tlvTag;
      int len = r.length - 2;
      // Outer tag 0x73 must cover the whole card data
      if (Util.getU2(r, offset) != 0x7300 + len - 2 - offset)
        return false;
      // For a 40-byte body (r.length 42), the check above needs the first two bytes to be 73 26,
      // since 0x7300 + 40 - 2 = 0x7326. Parsing then starts at the first inner TLV.
      offset += 2;

      // Validation fails unless a tag 6 entry is seen and ver, iin_cin, scp and scpi are all
      // filled from tags 0x60, 0x63 and 0x64, which are taken relative to gp_version_tag.
      int gp_version_tag = 0x60, scp = -1, scpi = -1;
      byte[] iin_cin = null;
      boolean bLevel_1 = false;
      String gp_standard = "2A864886FC6B";
      String ver = null;
      // Walks one-byte tag and one-byte length pairs until offset lands exactly on len; tags it
      // does not recognise are skipped by their length.
      for (; offset != len;)
      {
        // Check Common Tag
        tlvTag = ((int) r[offset++]) & 0xFF;
        tlvLen = ((int) r[offset++]) & 0xFF;

        // A tag 6 entry must hold gp_standard followed by 01; it is what sets bLevel_1.
        if (tlvTag == 6)
        {
          bLevel_1 = true;
          if (!Util.a2hex(r, offset, tlvLen).equals("2A864886FC6B01"))
            return false;
        }
        if (tlvTag == gp_version_tag || tlvTag == (gp_version_tag+3) || tlvTag == (gp_version_tag+4))
        {
          // Each versioned entry starts with a 9-byte prefix: 06, the entry length minus 2,
          // gp_standard, and a last byte of 02 for 0x60, 03 for 0x63 or 04 for 0x64. The value
          // follows at offset + 9.
          if (!Util.a2hex(r, offset, 9).equals("06" + Util.hex((byte) (tlvLen - 2)) + gp_standard + ((tlvTag == gp_version_tag) ? "02" : ("0" + (tlvTag - gp_version_tag)))))
            return false;

          switch (tlvTag)
          {
          case 0x60: // Standard & Ver
            // Version bytes become dotted text by dropping zero digits: bytes 02 01 01 give
            // "020101", then "2 1 1" after replacing and trimming, then "2.1.1".
            ver = Util.a2hex(r, offset + 9, tlvLen - 9).replace('0', ' ').trim().replace(' ', '.');
            break;
          case 0x63: // IIN | CIN
            iin_cin = new byte[tlvLen - 9];
            System.arraycopy(r, offset + 9, iin_cin, 0, iin_cin.length);
            break;
          case 0x64: // SCP
            // Only an 11-byte entry is accepted. Its last two bytes are the SCP and its i, so
            // 64 0B 06 09 2A864886FC6B 04 02 55 records SCP 02 with i = 0x55.
            if (tlvLen == 11)
            {
              scp = r[offset + 9] & 0xFF;
              scpi = r[offset + 10] & 0xFF;
            }
            else
              return false;
            break;
          }
        }
        offset += tlvLen;
      }

      if (!bLevel_1)
        return false;

      if (ver == null || scp < 0 || scpi < 0 || iin_cin == null)
        return false;

        // An existing default without a TAR only has its card data refreshed. When _me is null or
        // holds a TAR, a new CardManager built from UI parameters 0 and 1 becomes the default,
        // with this aid and no TAR.
        if (_me != null && _me.getTAR() == null)
        {
          if (_me.getTAR() == null)
          {
            _me._scp = scp;
            _me._scpi = scpi;
            _me._version = ver;
            _me._iin_cin = iin_cin;
          }
        }
        else
        {
          CardManager me = new CardManager(ui, ui.getParameter(0), ui.getParameter(1));
          me._scp = scp;
          me._scpi = scpi;
          me._version = ver;
          me._iin_cin = iin_cin;
          me.specificServiceType(type);
          _me = me;
          me.setSpecial(aid, null);
        }

      return true;
    }
    catch(Throwable e)
    {
    }
    // Any Throwable during the exchange or the parsing, such as an index past the end of a short
    // reply, also ends here with false.
    return false;
  }

  public String getVersion()
  {
    return _version;
  }

  public String getIssuerInfo()
  {
    // Returns an empty string rather than null before any issuer data has been stored.
    if (_iin_cin == null)
      return "";
    else
      return Util.a2hex(_iin_cin);
  }

  /**
   * A value of -1 marks an SCP or its i as not yet learned. Both are filled by chackValidate or by
   * a successful createSecureChannel given an SCP name.
   */
  private int    _scp       = -1;
  private int    _scpi      = -1;
  private String _version   = null;
  private byte[] _iin_cin   = null;

  protected CardManager(UI ui, Object para1, Object para2)
  {
    super(ui, para1, para2);
  }

  public void setAsDefaultCardManager(boolean reset)
  {
    // Clearing the default also sends the 5-byte card data request through this instance; the
    // value exchange returns is discarded.
    _me = reset ? null : this;
    if (reset)
    {
      Util.fetchBytes(Util.hex2ba("00CA006600"), _apdu);
      exchange(_apdu, 5);
    }
  }

  protected GPCommander _commander     = new GPCommander(this);
  /**
   * 261 bytes fits a short command APDU: a 5-byte header, up to 255 data bytes and one Le byte.
   * getApduBuffer hands out this same array, so callers fill it and then call sendApdu.
   */
  private byte[]        _apdu          = new byte[261];
  private Vector        _cardInfo      = null;

  public byte[] getApduBuffer()
  {
    return _apdu;
  }

  public int sendApdu(int length)
  {
    return exchange(_apdu, length);
  }

  public int download(final String pathCap, final byte[] sdAID, final UI.IUIEntity uiEntity)
  {
    // State 0 runs directly and state 1 runs inside runSession. Any other state returns
    // ERR_SESSION_BUSY.
    switch (_inSeesion())
    {
    case 0:
      // A nonzero checkSC(SEC_LEVEL_C_MAC) result is returned unchanged and nothing is downloaded.
      int res = checkSC(SEC_LEVEL_C_MAC);
      if (res != 0)
        return res;
      return _commander.downloadFromFile(pathCap, sdAID, uiEntity);

    case 1:
      return runSession(new ApplicationSession() {
        public int inSession() throws java.lang.Throwable
        {
          int res = checkSC(SEC_LEVEL_C_MAC);
          if (res != 0)
            return res;
          return _commander.downloadFromFile(pathCap, sdAID, uiEntity);
        }
      });
    }

    return ERR_SESSION_BUSY;
  }

  /**
   * Uses the same state dispatch and C-MAC check as the file download, but the load is given as
   * prebuilt command byte arrays.
   */
  public int download(final byte[][] installForLoad_Loads, final UI.IUIEntity uiEntity)
  {
    switch (_inSeesion())
    {
    case 0:
      int res = checkSC(SEC_LEVEL_C_MAC);
      if (res != 0)
        return res;
      return _commander.downloadFromCommandList(installForLoad_Loads, uiEntity);

    case 1:
      return runSession(new ApplicationSession() {
        public int inSession() throws java.lang.Throwable
        {
          int res = checkSC(SEC_LEVEL_C_MAC);
          if (res != 0)
            return res;
          return _commander.downloadFromCommandList(installForLoad_Loads, uiEntity);
        }
      });
    }

    return ERR_SESSION_BUSY;
  }

  /**
   * Runs a command list built by the caller under the same session and C-MAC rules as download.
   */
  public int runGPScript(final byte[][] cmds, final UI.IUIEntity uiEntity)
  {
    switch (_inSeesion())
    {
    case 0:
      int res = checkSC(SEC_LEVEL_C_MAC);
      if (res != 0)
        return res;
      return _commander.executeGPCommandList(cmds, uiEntity);
    case 1:
      return runSession(new ApplicationSession() {
        public int inSession() throws java.lang.Throwable
        {
          int res = checkSC(SEC_LEVEL_C_MAC);
          if (res != 0)
            return res;
          return _commander.executeGPCommandList(cmds, uiEntity);
        }
      });
    }

    return ERR_SESSION_BUSY;
  }

  /**
   * Deletes the given AID through GPCommander after the same C-MAC check; force is passed on
   * unchanged.
   */
  public int delete(final byte[] aid, final boolean force)
  {
    switch (_inSeesion())
    {
    case 0:
      int res = checkSC(SEC_LEVEL_C_MAC);
      if (res != 0)
        return res;
      return _commander.delete(aid, force);

    case 1:
      return runSession(new ApplicationSession() {
        public int inSession() throws java.lang.Throwable
        {
          int res = checkSC(SEC_LEVEL_C_MAC);
          if (res != 0)
            return res;
          return _commander.delete(aid, force);
        }
      });
    }

    return ERR_SESSION_BUSY;
  }

  /**
   * The result goes through _cardInfo because the anonymous session cannot assign a local. It is cleared
   * before and after, so a failed call returns null, not a stale list.
   */
  public Vector listCardInfo()
  {
    _cardInfo = null;

    switch (_inSeesion())
    {
    case 0:
      // Here the checkSC result is not used, so the listing is requested whatever checkSC returns.
      checkSC(SEC_LEVEL_C_MAC);
      _cardInfo = _commander.listCardInfo_Legacy();
    break;

    case 1:
      runSession(new ApplicationSession() {
        public int inSession() throws java.lang.Throwable
        {
          checkSC(SEC_LEVEL_C_MAC);
          _cardInfo = _commander.listCardInfo_Legacy();
          // RES_FLAG_CARD_ERROR tells runSession that no list was obtained.
          return _cardInfo == null ? RES_FLAG_CARD_ERROR : 0;
        }
      });
    }

    // In a state other than 0 or 1, neither branch runs and the result stays null.
    Vector v = _cardInfo;
    _cardInfo = null;

    return v;
  }

  public int createSecureChannel(String scp, int scpi, int scLevel, byte[] kEnc, byte[] kMac, byte[] kDek)
  {
    int r = super.createSecureChannel(scp, scpi, scLevel, kEnc, kMac, kDek);

    if (r == 0)
    {
      // The SCP number is the hex after the first three characters, so "SCP02" stores 2 and
      // "SCP03" stores 3.
      _scp = Util.hex2ba(scp.substring(3))[0] & 0xFF;
      _scpi = scpi;
    }

    return r;
  }

  public int createSecureChannel(int reqLevel, byte[] ke, byte[] km, byte[] kk)
  {
    // When a security level is already set, the request only goes to checkSC with the given keys;
    // a new channel is opened only from SEC_LEVEL_UNKNOWN.
    if (getSecurityLevel() != SEC_LEVEL_UNKNOWN)
      return checkSC(reqLevel, ke, km, kk);
    else
    {
      // RES_ERR_UNSUPPORTED means no SCP was learned from card data.
      if (_scp <= 0 || _scpi < 0)
        return RES_ERR_UNSUPPORTED;

      byte[] apdu = getApduBuffer();

      // Sends a 5-byte all-zero header and requires exactly a 2-byte reply. Anything else returns
      // RES_ERR_NOT_READY.
      Util.fill((byte) 0x00, apdu, 0, 5);

      if (exchange(apdu, 5) != 2)
        return RES_ERR_NOT_READY;

      // The learned number is appended to "SCP0", so an _scp of 2 asks for "SCP02" with the stored
      // i.
      return createSecureChannel("SCP0" + _scp, _scpi, reqLevel, ke, km, kk);
    }
  }
}
