/*
 * Specialises CardManager for an on-card OTI hub whose AID, TAR, version and SCP all come from
 * OTIHub rather than from card data. checkOTIHub validates the hub, keeps one _realme instance and
 * makes it the shared default only when none exists.
 */
package com.lanbemex.simgap.apps;

import com.lanbemex.simgap.drv.CBDriver;
import com.lanbemex.simgap.drv.OTIHub;
import com.lanbemex.simgap.ui.UI;
import com.lanbemex.simgap.utils.Util;

public class OnCardOTIHub extends CardManager
{
  private static OnCardOTIHub _realme = null;

  private OnCardOTIHub(UI ui, Object para1, Object para2)
  {
    super(ui, para1, para2);
  }

  private boolean _cmd_over_tar = true;

  public void setOverTAR(boolean overTAR)
  {
    _cmd_over_tar = overTAR;
  }

  /**
   * Returns the current over-TAR flag and resets it to true, so a setOverTAR(false) applies to
   * only one read.
   */
  public boolean popOverTAR()
  {
    boolean b = _cmd_over_tar;
    _cmd_over_tar = true;
    return b;
  }


  public static boolean checkOTIHub(int type, CBDriver.CTChannel ctc, UI ui)
  {
    // A non-null result is an error message, which is shown through ui.err before returning false.
    String ems = OTIHub.getCheckVersion(ctc);
    if (ems != null)
    {
      ui.err("Check OTI HUB", ems);
      return false;
    }
    if (_realme == null)
      _realme = new OnCardOTIHub(ui, ui.getParameter(0), ui.getParameter(1));

    if (_me == null)
      _me = _realme;

    _realme.setSpecial(OTIHub.getAID(), OTIHub.getTAR());
    _realme.specificServiceType(type);

    return true;
  }

  public static OnCardOTIHub getRealme()
  {
    return _realme;
  }

  public String getVersion()
  {
    return OTIHub.getVersion();
  }

  public int createSecureChannel(int reqLevel, byte[] ke, byte[] km, byte[] kk)
  {
    if (getSecurityLevel() != SEC_LEVEL_UNKNOWN)
      return checkSC(reqLevel, ke, km, kk);
    else
    {

      byte[] apdu = getApduBuffer();

      Util.fill((byte) 0x00, apdu, 0, 5);

      if (exchange(apdu, 5) != 2)
        return RES_ERR_NOT_READY;

      int scpx = OTIHub.getSCP();

      // getSCP packs the SCP in the high byte and its i in the low byte, so 0x0255 opens "SCP02"
      // with i 0x55.
      return createSecureChannel("SCP0" + (scpx >> 8), scpx & 0xFF, reqLevel, ke, km, kk);
    }
  }
}
