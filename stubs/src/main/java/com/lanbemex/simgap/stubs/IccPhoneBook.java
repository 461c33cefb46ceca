package com.lanbemex.simgap.stubs;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.AdnRecord;

/**
 * Stand-in for the phone's SIM phone book service (a host part): the binder "simphonebook"
 * (IIccPhoneBook) over EF_ADN on the simulated card ({@link SimToolkit}), for any subscription.
 * Records are read and written in the card's layout; an update by search writes the new tag and
 * number over the first record equal to the old ones (none, for an insert, finds an empty
 * record), and fails when there is none or the new ones do not fit. Android's own ICC phone book
 * provider (content://icc/adn) runs over it. SimHost registers it.
 */
public class IccPhoneBook extends IIccPhoneBook.Default
{
  public static final int EF_ADN = 0x6F3A;

  @Override
  public List<AdnRecord> getAdnRecordsInEf(int efid)
  {
    return getAdnRecordsInEfForSubscriber(SimHost.SUB_ID, efid);
  }

  @Override
  public List<AdnRecord> getAdnRecordsInEfForSubscriber(int subId, int efid)
  {
    if (efid != EF_ADN)
      return null;
    List<AdnRecord> list = new ArrayList<AdnRecord>();
    byte[][] records = SimToolkit.get().readAdn();
    for (int i = 0; i < records.length; i++)
      list.add(new AdnRecord(efid, i + 1, records[i]));
    return list;
  }

  @Override
  public boolean updateAdnRecordsInEfBySearch(int efid, String oldTag, String oldNumber, String newTag, String newNumber, String pin2)
  {
    return update(efid, new AdnRecord(oldTag, oldNumber), new AdnRecord(newTag, newNumber));
  }

  /** The values hold tag, number, newTag and newNumber as the provider names them. */
  @Override
  public boolean updateAdnRecordsInEfBySearchForSubscriber(int subId, int efid, ContentValues values, String pin2)
  {
    return update(efid, new AdnRecord(values.getAsString("tag"), values.getAsString("number")),
        new AdnRecord(values.getAsString("newTag"), values.getAsString("newNumber")));
  }

  private synchronized boolean update(int efid, AdnRecord oldAdn, AdnRecord newAdn)
  {
    byte[] record = newAdn.buildAdnString(SimToolkit.ADN_RECORD_SIZE);
    List<AdnRecord> records = getAdnRecordsInEfForSubscriber(SimHost.SUB_ID, efid);
    if (records == null || record == null)
      return false;
    for (AdnRecord r : records)
      if (r.isEqual(oldAdn))
      {
        SimToolkit.get().updateAdn(r.getRecId(), record);
        return true;
      }
    return false;
  }
}
