package com.lanbemex.simgap.stubs;

import java.util.ArrayList;
import java.util.List;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.SmsRawData;

/**
 * Stand-in for the ICC calls of the phone's SMS service (a host part): the binder "isms" (ISms)
 * over EF_SMS on the simulated card ({@link SimToolkit}), for any subscription. SmsManager's
 * getAllMessagesFromIcc reads every record (free ones it skips), and copyMessageToIcc stores a
 * message in the first free record. SimHost registers it.
 */
public class IccSms extends ISms.Default
{
  private final Binder _binder = new Binder();

  /** TelephonyManager keeps the service only when it can watch its binder. */
  @Override
  public IBinder asBinder()
  {
    return _binder;
  }

  @Override
  public List<SmsRawData> getAllMessagesFromIccEfForSubscriber(int subId, String callingPkg)
  {
    List<SmsRawData> list = new ArrayList<SmsRawData>();
    for (byte[] r : SimToolkit.get().readSms())
      list.add(new SmsRawData(r));
    return list;
  }

  @Override
  public boolean copyMessageToIccEfForSubscriber(int subId, String callingPkg, int status, byte[] pdu, byte[] smsc)
  {
    return SimToolkit.get().storeSms(status, smsc, pdu);
  }
}
