/*
 * Checks the text an app shows for a result code. OnCardApplication.getErrorInfo is expected to
 * name plain codes with their message, and to name a flag together with the card's SW or the
 * controller reason in the low bits. SIMControllerException.getReasonName is expected to name
 * tunnel codes, internal codes built on HeavyDuty's WAITFOR values, and anything else as UNKNOWN
 * in eight hex digits.
 */
package com.lanbemex.simgap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What an app shows for a result code: OnCardApplication.getErrorInfo, SIMControllerException.getReasonName. */
public class ErrorNamesTest
{
  @Test
  public void errorInfoNamesTheCodeAndItsFlags()
  {
    assertEquals("ERR_SESSION_BUSY: An uncompleted session is running.", OnCardApplication.getErrorInfo(OnCardApplication.ERR_SESSION_BUSY));
    assertEquals("RES_ERR_SECURE_CHANNEL: Secured channel is broken.", OnCardApplication.getErrorInfo(OnCardApplication.RES_ERR_SECURE_CHANNEL));
    // The low 16 bits of a card error are the status word, shown as four hex digits.
    assertEquals("RES_FLAG_CARD_ERROR: Card reported SW = 6A88", OnCardApplication.getErrorInfo(OnCardApplication.RES_FLAG_CARD_ERROR | 0x6A88));
    // The low bits here are a controller reason, named as getReasonName names 0x8105.
    assertEquals("RES_FLAG_CONTROLLER: SIMController Error = ERROR_TUNNEL_BROKEN", OnCardApplication.getErrorInfo(OnCardApplication.RES_FLAG_CONTROLLER | 0x8105));
    assertEquals("ERROR_FLAG_FATAL_IO: Fatal I/O Error of communication with card.", OnCardApplication.getErrorInfo(OnCardApplication.ERROR_FLAG_FATAL_IO));
    assertEquals("ERROR_FLAG_FATAL_UNKNOWN: Fatal Error, Unknown Exception was caught.", OnCardApplication.getErrorInfo(OnCardApplication.ERROR_FLAG_FATAL_UNKNOWN));
    // A code with no name and no flag falls back to eight hex digits.
    assertEquals("Unknown Error Code: 0x00000007", OnCardApplication.getErrorInfo(7));
  }

  @Test
  public void reasonNamesCoverTunnelAndInternalCodes()
  {
    assertEquals("ERROR_DEVICE_NOT_SUPPORTED", SIMControllerException.getReasonName(SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED));
    assertEquals("ERROR_TUNNEL_INVALID_APDU", SIMControllerException.getReasonName(0x8104));
    assertEquals("ERROR_TUNNEL_TERMINATED", SIMControllerException.getReasonName(0x8107));
    assertEquals("ERROR_FUNCTION_NOT_SUPPORTED", SIMControllerException.getReasonName(0x810F));
    // The low bits 0x400 and 0x403 are HeavyDuty.WAITFOR_TIMEOUT and WAITFOR_EXCEPTION, so a
    // failed wait keeps its name under the internal flag.
    assertEquals("ERROR_INTERNAL_FLAG | WAITFOR_TIMEOUT", SIMControllerException.getReasonName(0x10400));
    assertEquals("ERROR_INTERNAL_FLAG | WAITFOR_EXCEPTION", SIMControllerException.getReasonName(0x10403));
    // Low bits with no WAITFOR name are shown as four hex digits.
    assertEquals("ERROR_INTERNAL_FLAG | 0x0003", SIMControllerException.getReasonName(0x10003));
    assertEquals("UNKNOWN 0x00020003", SIMControllerException.getReasonName(0x20003));
    // -1 is shown as the eight hex digits of its two's complement.
    assertEquals("UNKNOWN 0xFFFFFFFF", SIMControllerException.getReasonName(-1));
  }
}
