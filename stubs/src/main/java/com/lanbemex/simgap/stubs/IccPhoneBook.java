package com.lanbemex.simgap.stubs;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.AdnRecord;

/**
 * Stand-in for the phone's SIM phone book service (a host part): the binder "simphonebook"
 * (IIccPhoneBook) over EF_ADN on the simulated card ({@link SimToolkit}), for any subscription.
 * As the phone's service does, it reads EF_ADN once per card into its record cache and answers
 * searches and queries from that cache, which keeps each record as it was written. An update by
 * search writes the new tag and number over the first record equal to the old ones (none, for an
 * insert, finds an empty record), in the card's layout, and fails when there is none or the new
 * ones do not fit. A tag in UCS2 form (80, then two bytes a character) carries every UTF-16 unit
 * as its two bytes, whatever its value. Android's own ICC phone book provider (content://icc/adn)
 * runs over it. SimHost registers it.
 */
public class IccPhoneBook extends IIccPhoneBook.Default
{
  public static final int EF_ADN = 0x6F3A;

  private final List<AdnRecord> _cache = new ArrayList<AdnRecord>();
  private SimToolkit _cached = null;

  @Override
  public List<AdnRecord> getAdnRecordsInEf(int efid)
  {
    return getAdnRecordsInEfForSubscriber(SimHost.SUB_ID, efid);
  }

  @Override
  public synchronized List<AdnRecord> getAdnRecordsInEfForSubscriber(int subId, int efid)
  {
    return efid == EF_ADN ? new ArrayList<AdnRecord>(cache()) : null;
  }

  /** The record cache of the card in the slot, record 1 first. */
  private synchronized List<AdnRecord> cache()
  {
    SimToolkit toolkit = SimToolkit.get();
    if (_cached != toolkit)
    {
      _cached = toolkit;
      _cache.clear();
      byte[][] records = toolkit.readAdn();
      for (int i = 0; i < records.length; i++)
        _cache.add(new AdnRecord(EF_ADN, i + 1, records[i]));
    }
    return _cache;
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
    if (efid != EF_ADN || record == null)
      return false;
    // buildAdnString's UCS2 form has the tag's length but replaces a lone surrogate.
    String tag = newAdn.getAlphaTag();
    if (record[0] == (byte) 0x80)
      for (int i = 0; i < tag.length(); i++)
      {
        record[1 + 2 * i] = (byte) (tag.charAt(i) >> 8);
        record[2 + 2 * i] = (byte) tag.charAt(i);
      }
    List<AdnRecord> records = cache();
    for (int i = 0; i < records.size(); i++)
      if (records.get(i).isEqual(oldAdn))
      {
        records.set(i, new AdnRecord(efid, i + 1, tag, newAdn.getNumber()));
        SimToolkit.get().updateAdn(i + 1, record);
        return true;
      }
    return false;
  }
}
