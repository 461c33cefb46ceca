/*
 * Tests Wallet's reply handling without a card. ScriptedSIM stands in for duoSIM: it records every
 * command the wallet sends and answers each one from a queue of hex strings. run plants it in a
 * Wallet by reflection, marks the wallet supported and calls simgapGetXPublicKey with a 16-byte ID
 * and a 20-byte path. It then appends the result code and data to the log, so one list shows both
 * the command sequence and the outcome. The other tests check CardVersionInfo's type detection and
 * the SmartCardUtils conversions directly.
 */
package com.lanbemex.simgap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The rules the wallet calls rest on: Wallet's reply loop and status words, CardVersionInfo, and
 * the SmartCardUtils conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletRulesTest {

    /** A chosen transport whose card answers from a script; it records what the wallet sends. */
    static class ScriptedSIM extends duoSIM {
        private final int otiType;
        private final LinkedList<String> answers;
        final List<String> sent = new ArrayList<>();

        ScriptedSIM(int otiType, String... answers) {
            super(RuntimeEnvironment.getApplication(), WalletTest.AID, WalletTest.TAR, null);
            this.otiType = otiType;
            this.answers = new LinkedList<>(Arrays.asList(answers));
        }

        /**
         * JAVA makes the wallet send its commands with the wrap flag, which shows in the log as
         * "wrap".
         */
        @Override
        public int getCardType() {
            return CardVersionInfo.JAVA;
        }

        @Override
        public int getOTIType() {
            return otiType;
        }

        @Override
        public byte[] sendAPDU(boolean wrap, byte[] apdu) {
            sent.add((wrap ? "wrap " : "") + SmartCardUtils.ByteArrayToHexString(apdu));
            // poll gives null once the script is used up, which the no-answer cases rely on.
            return SmartCardUtils.HexStringToByteArray(answers.poll());
        }
    }

    /**
     * The header asks for 0x24 = 36 data bytes: the 16-byte ID plus the 20-byte path.
     */
    private static final String KEY_CMD = "wrap 80F3000024" + "00".repeat(36);

    /** simgapGetXPublicKey over the script: the command log, then the code and data. */
    private static List<String> run(int otiType, String... answers) throws Exception {
        // The flags are static and cleared before the duoSIM constructor runs; answers come from
        // the script.
        duoSIM.CarrierServiceUsed = duoSIM.OpenMobileUsed = duoSIM.SmsUsed = duoSIM.AdnUsed = false;
        ScriptedSIM sim = new ScriptedSIM(otiType, answers);
        Wallet wallet = new Wallet();
        set(wallet, "mDuoSIM", sim);
        set(wallet, "isSupported", true);
        SimResp r = wallet.simgapGetXPublicKey(new byte[16], new byte[20]);
        // The last log entry holds the result code and the hex of the data; success shows as code
        // 0.
        sim.sent.add(r.respCode + " " + SmartCardUtils.ByteArrayToHexString(r.respArray));
        return sim.sent;
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField looks only in the object's own class, here Wallet.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @Test
    public void replyLoopFollowsTheStatusWord() throws Exception {
        // High speed: GET RESPONSE after every 90xx until the card answers otherwise; 9000 stays.
        assertEquals(Arrays.asList(KEY_CMD, "00C0000000", "00C0000000", "0 AABBCC"),
                run(Wallet.OTI_TYPE_HIGH_SPEED_2, "AABB9000", "CC9000", "6985"));
        // Low speed: 9000 ends the call.
        assertEquals(Arrays.asList(KEY_CMD, "0 AABB"), run(Wallet.OTI_TYPE_LOW_SPEED_1, "AABB9000"));
        // 61xx: GET RESPONSE for xx bytes, unwrapped.
        assertEquals(Arrays.asList(KEY_CMD, "00C0000002", "0 AABB"),
                run(Wallet.OTI_TYPE_LOW_SPEED_1, "6102", "AABB9000"));
        // 6Cxx: the header again with P3 xx, wrapped.
        assertEquals(Arrays.asList(KEY_CMD, "wrap 80F3000060", "0 AABB"),
                run(Wallet.OTI_TYPE_LOW_SPEED_1, "6C60", "AABB9000"));
        // 62xx: GET RESPONSE C1, wrapped.
        assertEquals(Arrays.asList(KEY_CMD, "wrap 00C1000001", "0 EE"),
                run(Wallet.OTI_TYPE_LOW_SPEED_1, "6201", "EE9000"));
        // 698A: the same command again after a second.
        assertEquals(Arrays.asList(KEY_CMD, KEY_CMD, "0 AABB"),
                run(Wallet.OTI_TYPE_LOW_SPEED_1, "698A", "AABB9000"));
        // No answer after 61xx: the looping status ends the reply.
        assertEquals(Arrays.asList(KEY_CMD, "00C0000002", Wallet.RES_RESP_ERROR + " null"),
                run(Wallet.OTI_TYPE_LOW_SPEED_1, "6102"));
    }

    /** A listed wallet whose public key request fails, or gets no answer, gives that code. */
    @Test
    public void listingEndsWithAFailedKeyRequestsCode() throws Exception {
        for (String answer : new String[] {"6982", null}) {
            // The first answer lists one wallet (16 ID bytes and 9000); the second answers the key
            // request the listing makes for it.
            ScriptedSIM sim = new ScriptedSIM(Wallet.OTI_TYPE_LOW_SPEED_1, "00".repeat(16) + "9000", answer);
            Wallet wallet = new Wallet();
            set(wallet, "mDuoSIM", sim);
            set(wallet, "isSupported", true);
            SimResp r = wallet.simgapListWallets();
            // No answer maps to RES_IO_FAILED and 6982 maps to RES_NO_ROLE, as in
            // statusWordsMapToRespCodes.
            assertEquals(answer == null ? Wallet.RES_IO_FAILED : Wallet.RES_NO_ROLE, r.respCode);
            assertNull(r.respArray);
        }
    }

    @Test
    public void statusWordsMapToRespCodes() throws Exception {
        // The one-byte 90 is too short for a status word, and 91xx counts as OK like 9000. 6F00
        // alone gives RES_UNKNOWN_ERROR, but with data before it gives RES_RESP_ERROR.
        Object[][] cases = {
                {null, Wallet.RES_IO_FAILED}, {"90", Wallet.RES_IO_FAILED}, {"AA9000", Wallet.RES_OK},
                {"AA9110", Wallet.RES_OK}, {"6982", Wallet.RES_NO_ROLE}, {"698D", Wallet.RES_PIN_ERROR},
                {"6A84", Wallet.RES_PARAM_ERROR}, {"6987", Wallet.RES_NO_ROLE_SPACE},
                {"6986", Wallet.RES_ROLE_EXIST}, {"9300", Wallet.RES_SIM_BUSY}, {"698C", Wallet.RES_NO_LANG},
                {"6985", Wallet.RES_CANCEL_OR_TIMEOUT}, {"6F00", Wallet.RES_UNKNOWN_ERROR},
                {"AA6F00", Wallet.RES_RESP_ERROR}, {"6D00", Wallet.RES_RESP_ERROR}};
        for (Object[] c : cases) {
            List<String> log = run(Wallet.OTI_TYPE_LOW_SPEED_1, (String) c[0]);
            // The scripted answer is the assertion message, so a failure names its case.
            assertEquals(String.valueOf(c[0]), c[1], Integer.valueOf(log.get(log.size() - 1).split(" ")[0]));
        }
    }

    @Test
    public void cardVersionInfoTellsTheCardType() {
        CardVersionInfo info = new CardVersionInfo("OTI-JCS-2".getBytes());
        assertEquals(CardVersionInfo.JAVA, info.getCardType());
        // The answer is split at the dashes, and each part is given as the hex of its ASCII bytes.
        assertArrayEquals(new String[] {"4F5449", "4A4353", "32"}, info.getCardInfo());
        info.setCardVersionInfo("XYZ".getBytes());
        // An answer that is not recognised leaves the type as it was.
        assertEquals(CardVersionInfo.JAVA, info.getCardType());
        assertEquals(CardVersionInfo.NATIVE, new CardVersionInfo("OTI-1".getBytes()).getCardType());
        assertEquals(CardVersionInfo.UNKNOW, new CardVersionInfo("JCS".getBytes()).getCardType());
    }

    @Test
    public void smartCardUtilsConvert() {
        // Lower case, two digits of the low byte; ByteArrayToHexString gives upper case.
        assertEquals("ff", SmartCardUtils.IntToHexString(-1));
        assertEquals("0a", SmartCardUtils.IntToHexString(10));
        assertEquals("0A7F", SmartCardUtils.ByteArrayToHexString(new byte[] {10, 127}));
        // Parsing accepts lower case and skips spaces. It gives null for an odd digit count or a
        // non-hex character.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, SmartCardUtils.HexStringToByteArray("0a bc"));
        assertNull(SmartCardUtils.HexStringToByteArray("ABC"));
        assertNull(SmartCardUtils.HexStringToByteArray("0G"));
        // Two bytes per char, with an odd last byte padded by FF.
        assertEquals("\u1234\u56FF", SmartCardUtils.ByteArrayToByteString(new byte[] {0x12, 0x34, 0x56}));
        // A 3-byte TAR puts FF and the TAR in front; with the 2-byte TAR B001, the APDU stays as
        // it is.
        assertEquals("FFB0000180F0000000", SmartCardUtils.ByteArrayToHexString(
                SmartCardUtils.procTAR("B00001", SmartCardUtils.HexStringToByteArray("80F0000000"))));
        assertEquals("80F0000000", SmartCardUtils.ByteArrayToHexString(
                SmartCardUtils.procTAR("B001", SmartCardUtils.HexStringToByteArray("80F0000000"))));
        // An array shorter than two bytes reads as 0000, and null stays null.
        assertEquals("0000", SmartCardUtils.getSWByte(new byte[1]));
        assertNull(SmartCardUtils.getSWByte(null));
        // 12 comes out nibble-swapped as 0x21.
        assertEquals(0x21, SmartCardUtils.intTobcd((byte) 12));
    }
}
