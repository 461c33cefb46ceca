/*
 * Checks, under Robolectric, the format rules the SMS and ADN transports depend on. Fake SMS are
 * built with SMSUtils.createFakeSms and wrapped by onIcc into ICC record form. They are then read
 * back through myGetPDU and processMessageList, which must skip the stored copy of the command and
 * join the answer parts in order. The last two tests run a real SMSHelper and ADNHelper2 against
 * the simulated card. One forces the card type to NATIVE to check that sendAPDUOnly leaves out the
 * TAR. The other records every phone book update to see how writeContent splits a command in each
 * write mode.
 */
package com.lanbemex.simgap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.telephony.SmsMessage;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.AdnRecord;
import com.lanbemex.simgap.stubs.IccPhoneBook;
import com.lanbemex.simgap.stubs.SimCard;
import com.lanbemex.simgap.stubs.SimHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the SMS and ADN transports rest on: fake SMS and the ADN command records. */
@RunWith(RobolectricTestRunner.class)
public class SimTransportRulesTest {
    private static byte[] hex(String s) {
        return SmartCardUtils.HexStringToByteArray(s);
    }

    /** A fake SMS as it stands in an ICC record: status 01 read, the PDU, FF after. */
    private static SmsMessage onIcc(byte[] body, int session, int total, int current) {
        // One status byte and up to 175 bytes of PDU; the rest stays FF.
        byte[] record = new byte[176];
        Arrays.fill(record, (byte) 0xFF);
        record[0] = 1;
        byte[] pdu = SMSUtils.createFakeSms(body, session, total, current, 0);
        System.arraycopy(pdu, 0, record, 1, pdu.length);
        // Every part uses record index 1; the parts are told apart only by the session, total and
        // part numbers inside the PDU.
        return SmsMessage.createFromEfRecord(1, record);
    }

    @Test
    public void fakeSmsCarrySessionPartsAndBody() {
        byte[] pdu = SMSUtils.createFakeSms(hex("A1A2"), 7, 2, 1, 0);
        // Session 7, total 2 and part 1 come out as 70, 20 and 10. These are nibble-swapped
        // decimal digits, the form intTobcd gives for 12 (0x21). The last argument 0 follows as
        // 00, then the time header, the length byte 02 and the body.
        assertEquals(SMSUtils.FAKE_SMS_HEADER + "70201000" + SMSUtils.FAKE_SMS_HEADER_TIME + "02A1A2",
                SmartCardUtils.ByteArrayToHexString(pdu));
        // 90B0 differs from the body, so this message is not taken for the command's echo.
        ResponseData d = SMSUtils.myGetPDU(onIcc(hex("A1A2"), 7, 2, 1), "90B0");
        assertEquals(7, d.session);
        assertEquals(2, d.total);
        assertEquals(1, d.current);
        assertEquals("A1A2", SmartCardUtils.ByteArrayToHexString(d.data));
        // A length byte of 10 with 9 bytes of body: too short.
        byte[] shortBody = Arrays.copyOf(SMSUtils.createFakeSms(new byte[10], 7, 1, 1, 0), pdu.length - 2 + 9);
        // pdu carries a 2-byte body, so pdu.length - 2 is the header length shared with the
        // 10-byte fake SMS. Adding 9 cuts that message one byte short.
        assertNull(SMSUtils.myGetPDU(SmsMessage.createFromPdu(shortBody, "3gpp"), "90B0"));
    }

    @Test
    public void messageListSkipsTheEchoAndJoinsPartsUpToTheLast() {
        // The list command 80F0000000 wrapped with TAR B00001, as WalletRulesTest shows procTAR
        // producing it.
        String apdu = "FFB0000180F0000000";
        List<SmsMessage> icc = new ArrayList<>();
        // The store as the card leaves it: the command's copy in session 3, its two answer parts,
        // then a part from the next session.
        icc.add(onIcc(hex(apdu), 3, 1, 1));
        icc.add(onIcc(hex("A1A2"), 3, 2, 1));
        icc.add(onIcc(hex("B19000"), 3, 2, 2));
        icc.add(onIcc(hex("C1"), 4, 1, 1));
        assertNull(SMSUtils.myGetPDU(icc.get(0), apdu));
        // The echo is skipped and parts 1 and 2 are joined. Reading stops at part 2 of 2, so C1
        // from session 4 is not appended.
        assertEquals("A1A2B19000", SmartCardUtils.ByteArrayToHexString(SMSUtils.processMessageList(icc, apdu)));
        // With only the echo stored, there is no answer.
        assertNull(SMSUtils.processMessageList(icc.subList(0, 1), apdu));
        // Twelve parts are joined whole.
        icc.clear();
        for (int i = 1; i <= 12; i++)
            icc.add(onIcc(new byte[] {(byte) i}, 5, 12, i));
        // Part i carries the byte i, so the result shows every part in order, including the
        // two-digit parts 10 to 12.
        assertEquals("0102030405060708090A0B0C", SmartCardUtils.ByteArrayToHexString(SMSUtils.processMessageList(icc, apdu)));
    }

    /**
     * On a card of another type than 1 a command sent alone goes out as sendAPDU sends it, without
     * the TAR: the hub answers its version over ADN and SMS.
     */
    @Test
    public void sendOnlyAddsTheTarOnlyForCardType1() {
        Application app = RuntimeEnvironment.getApplication();
        SimCard.reset();
        SimHost.install(app);
        // Set through a static method before the helper is built; this is the same 14 as in the
        // next test.
        ADNHelper2.setTagMaxLen(14);
        AtomicReference<Boolean> adnOk = new AtomicReference<>(), smsOk = new AtomicReference<>();
        // Forcing NATIVE makes sendAPDUOnly skip procTAR, so the version command goes out as the
        // probe sends it.
        ADNHelper2 adn = new ADNHelper2(app, WalletTest.TAR, adnOk::set) {
            @Override
            public int getCardType() {
                return CardVersionInfo.NATIVE;
            }
        };
        // The support callback is posted to the main looper, which await runs.
        assertTrue(WalletTest.await(adnOk));
        adn.sendAPDUOnly(SmartCardUtils.ISSLIMDUET);
        assertEquals("9000", SmartCardUtils.getSWByte(adn.receiveData()));
        adn.close();
        SMSHelper sms = new SMSHelper(app, WalletTest.TAR, smsOk::set) {
            @Override
            public int getCardType() {
                return CardVersionInfo.NATIVE;
            }
        };
        assertTrue(WalletTest.await(smsOk));
        sms.sendAPDUOnly(SmartCardUtils.ISSLIMDUET);
        assertEquals("9000", SmartCardUtils.getSWByte(sms.receiveData()));
    }

    /**
     * writeContent splits by write mode: 6 characters of 2 bytes a record in the byte modes (the
     * length field cut to the command's length), 14 hex characters in the string modes; the card
     * assembles and answers each.
     */
    @Test
    public void adnWriteContentSplitsByWriteMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SimCard.reset();
        SimHost.install(app);
        List<ContentValues> writes = new ArrayList<>();
        IccPhoneBook book = new IccPhoneBook();
        // Stands in for the phone book service. It records each update's ContentValues and
        // forwards it to the stub book, so the test sees every record writeContent writes.
        ShadowServiceManager.addBinderService("simphonebook", IIccPhoneBook.class, new IIccPhoneBook.Default() {
            @Override
            public List<AdnRecord> getAdnRecordsInEfForSubscriber(int subId, int efid) {
                return book.getAdnRecordsInEfForSubscriber(subId, efid);
            }

            @Override
            public boolean updateAdnRecordsInEfBySearchForSubscriber(int subId, int efid, ContentValues v, String pin2) {
                writes.add(v);
                return book.updateAdnRecordsInEfBySearchForSubscriber(subId, efid, v, pin2);
            }
        });
        ADNHelper2.setTagMaxLen(14);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        ADNHelper2 adn = new ADNHelper2(app, WalletTest.TAR, ok::set);
        assertTrue(WalletTest.await(ok));
        // Private, so it is set by reflection. Modes whose value mod 10 is 0 get a byte string,
        // and the others get a hex string.
        Field writeMode = ADNHelper2.class.getDeclaredField("writeMode");
        writeMode.setAccessible(true);
        // 45 bytes: the public key of an unknown wallet behind the TAR.
        byte[] cmd = SmartCardUtils.procTAR(WalletTest.TAR, hex("80F3000024" + "00".repeat(36)));
        // The command is 5 header bytes, 36 data bytes and the 4 that procTAR puts in front,
        // giving 45. In byte mode, 2 bytes pack into each char, so the 45 bytes make 23 chars. At
        // 6 chars a record, that is four records. Their decimal lengths are 12, 12, 12 and 9, with
        // the last cut from 10 to the command's length.
        String bytes = "04010012 04020012 04030012 04040009";
        // Hex mode: the 45 bytes make 90 characters, and at 14 a record that gives six full
        // records and one of 6.
        String chars = "07010014 07020014 07030014 07040014 07050014 07060014 07070006";
        for (int mode : new int[] {0, 1, 10, 11}) {
            writeMode.setInt(adn, mode);
            writes.clear();
            String s = (mode % 10 == 0) ? SmartCardUtils.ByteArrayToByteString(cmd) : SmartCardUtils.ByteArrayToHexString(cmd);
            assertTrue(adn.writeContent(0, s, cmd.length));
            String tags = "", layout = "";
            // The parts (count, part, length, mode), then the record back to the dummy.
            for (ContentValues v : writes.subList(0, writes.size() - 1)) {
                tags += v.getAsString("newTag");
                // The first 8 characters of newNumber are skipped; what follows is the part
                // layout.
                layout += " " + v.getAsString("newNumber").substring(8);
            }
            assertEquals(s, tags);
            String m = String.format("%02d", mode);
            // The mode's two digits are appended to each group; for example, the first record in
            // mode 10 reads 0401001210.
            assertEquals((mode % 10 == 0 ? bytes : chars).replace(" ", m + " ") + m, layout.trim());
            // All four modes get the same 6982, so each split reached the card as the same
            // command.
            assertEquals("6982", SmartCardUtils.ByteArrayToHexString(adn.receiveData()));
        }
        adn.close();
    }
}
