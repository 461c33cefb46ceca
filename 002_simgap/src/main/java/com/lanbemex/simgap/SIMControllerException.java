/*
 * Carries a numeric reason code for SIM controller failures and turns codes into readable names.
 * Instances come only from the package-private throwIt. The class extends Throwable directly, so a
 * catch of Exception does not intercept it. Public codes are matched one by one. Internal codes
 * put a flag in bits 16 to 23 and a HeavyDuty wait result in the low 16 bits.
 */
package com.lanbemex.simgap;

import com.lanbemex.simgap.utils.HeavyDuty;
import com.lanbemex.simgap.utils.Util;

public class SIMControllerException extends Throwable
{
  public final static int ERROR_CODE_MASK = 0x1FFFF;

  // Tunnel related
  public final static int ERROR_DEVICE_NOT_SUPPORTED = 0x00008010;
  public final static int ERROR_TUNNEL_NO_RESOURCE = 0x00008100;
  public final static int ERROR_TUNNEL_INVALID_APPLICATION = 0x00008103;
  public final static int ERROR_TUNNEL_INVALID_APDU = 0x00008104;
  public final static int ERROR_TUNNEL_BROKEN = 0x00008105;
  public final static int ERROR_TUNNEL_TERMINATED = 0x00008107;
  public final static int ERROR_FUNCTION_NOT_SUPPORTED = 0x0000810F;

  public final static int ERROR_INTERNAL_FLAG = 0x00010000;
  // Internal Mask
  public final static int MASK_ERROR_INTERNAL_FLAG = 0b111111110000000000000000;
  public final static int MASK_ERROR_INTERNAL_CODE = 0b000000001111111111111111;

  private int _reason = 0;

  private SIMControllerException(int reason)
  {
    // The message shows the reason in decimal, so ERROR_TUNNEL_BROKEN reads as "Reason Code:
    // 33029".
    super("Reason Code: " + reason);
    _reason = reason;
  }

  static void throwIt(int reason) throws SIMControllerException
  {
    throw new SIMControllerException(reason);
  }

  public int getReason()
  {
    return _reason;
  }

  public static String getReasonName(int code)
  {
    String s = null;
    switch (code)
    {
    case ERROR_DEVICE_NOT_SUPPORTED:
      s = "ERROR_DEVICE_NOT_SUPPORTED";
      break;
    case ERROR_TUNNEL_NO_RESOURCE:
      s = "ERROR_TUNNEL_NO_RESOURCE";
      break;
    case ERROR_TUNNEL_INVALID_APPLICATION:
      s = "ERROR_TUNNEL_INVALID_APPLICATION";
      break;
    case ERROR_TUNNEL_INVALID_APDU:
      s = "ERROR_TUNNEL_INVALID_APDU";
      break;
    case ERROR_TUNNEL_BROKEN:
      s = "ERROR_TUNNEL_BROKEN";
      break;
    case ERROR_TUNNEL_TERMINATED:
      s = "ERROR_TUNNEL_TERMINATED";
      break;
    case ERROR_FUNCTION_NOT_SUPPORTED:
      s = "ERROR_FUNCTION_NOT_SUPPORTED";
      break;
    default:
      // An internal code must have bit 16 set and bits 17 to 23 clear. For example, 0x10000 |
      // HeavyDuty.WAITFOR_BUSY is named "ERROR_INTERNAL_FLAG | WAITFOR_BUSY", while 0x30000 falls
      // to the UNKNOWN branch.
      if ((code & MASK_ERROR_INTERNAL_FLAG) == ERROR_INTERNAL_FLAG)
      {
        s = "ERROR_INTERNAL_FLAG | ";
        switch(code & MASK_ERROR_INTERNAL_CODE)
        {
        case HeavyDuty.WAITFOR_TIMEOUT:
          s += "WAITFOR_TIMEOUT";
        break;
        case HeavyDuty.WAITFOR_BUSY:
          s += "WAITFOR_BUSY";
        break;
        case HeavyDuty.WAITFOR_BAD_PARAM:
          s += "WAITFOR_BAD_PARAM";
        break;
        case HeavyDuty.WAITFOR_EXCEPTION:
          s += "WAITFOR_EXCEPTION";
        break;
        default:
          // Low 16 bits that match no HeavyDuty constant are cast to a short and printed in hex
          // after "0x".
          s += "0x" + Util.hex((short)(code & MASK_ERROR_INTERNAL_CODE));
        }
      }
      else
        s = "UNKNOWN 0x" + Util.hex(code);
    break;
    }
    return s;
  }
}
