/*
 * Exercises Wallet and duoSIM end to end under Robolectric against the simulated card, with every
 * transport on. The open therefore settles on the carrier service unless a test switches it off.
 * Calls that answer through a callback become plain calls: small helpers hand an AtomicReference
 * to the wallet, and await runs the main looper until the callback fills it. The tests cover which
 * OTI type each setup opens on, creating, listing and deleting wallets, and extended public keys.
 * They also cover signing with secp256k1 verification, size checks, and raw APDUs sent
 * synchronously, asynchronously and alone.
 */
package com.lanbemex.simgap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanbemex.simgap.stubs.SimCard;
import com.lanbemex.simgap.stubs.SimHost;
import com.lanbemex.simgap.utils.QCrypto;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Wallet and duoSIM as an app calls them, on the simulated card behind SimHost. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    static final String AID = "A000000018475041432D31", TAR = "B00001";
    static final byte[] PATH = SmartCardUtils.HexStringToByteArray("8000002C8000003C800000000000000000000000");
    static final byte[] WORDS = ("abandon abandon abandon abandon abandon abandon abandon abandon "
            + "abandon abandon abandon about").getBytes();
    /**
     * One listing entry: a 16-byte ID, a 20-byte path, an address length byte and a 42-character
     * ETH address.
     */
    private static final int ENTRY = 16 + 20 + 1 + 42;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Wallet wallet = new Wallet();

    @Before
    public void insertCard() {
        // Other test classes change the static flags, so each test here sets them all again on a
        // freshly reset card.
        SimCard.reset();
        SimHost.install(app);
        duoSIM.CarrierServiceUsed = duoSIM.OpenMobileUsed = duoSIM.SmsUsed = duoSIM.AdnUsed = true;
        duoSIM.checkPrivileges = true;
        duoSIM.AutoClose = false;
    }

    /** Runs the main looper, where every callback arrives, until ref holds a value. */
    static <T> T await(AtomicReference<T> ref) {
        // Times out after 30 seconds, and the 2 ms sleep gives the threads that deliver callbacks
        // time to run. A value already held returns at once, so a reference must be cleared before
        // it is awaited again.
        long end = System.currentTimeMillis() + 30000;
        while (ref.get() == null) {
            assertTrue("no callback", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return ref.get();
    }

    private boolean open() {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // Returns the supported flag that the open reports.
        wallet.openSEService(app, AID, TAR, ok::set);
        return await(ok);
    }

    private int create(byte[] mnemonic) {
        // A null mnemonic picks the random-wallet call.
        AtomicReference<Integer> code = new AtomicReference<>();
        if (mnemonic == null)
            wallet.simgapCreateWallet(code::set);
        else
            wallet.simgapCreateWallet(mnemonic, code::set);
        return await(code);
    }

    private int delete(byte[] id) {
        AtomicReference<Integer> code = new AtomicReference<>();
        wallet.simgapDeleteWallet(id, code::set);
        return await(code);
    }

    private SimResp sign(byte[] id, byte[] path, int n, byte[] hashes) {
        AtomicReference<SimResp> resp = new AtomicReference<>();
        wallet.simgapSignData(id, path, n, hashes, resp::set);
        return await(resp);
    }

    /** The entries of simgapListWallets: ID, path, length byte, address. */
    private List<byte[]> list() {
        SimResp r = wallet.simgapListWallets();
        // Every entry has the fixed ETH size, so the total length divides by 79.
        assertEquals(Wallet.RES_OK, r.respCode);
        assertEquals(0, r.respArray.length % ENTRY);
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < r.respArray.length; i += ENTRY)
            entries.add(Arrays.copyOfRange(r.respArray, i, i + ENTRY));
        return entries;
    }

    private byte[] publicKey(byte[] id) {
        // Entries are 79 bytes, so the ID is cut to its first 16. Only X and Y, the first 64 of
        // the 96 bytes, are kept.
        SimResp r = wallet.simgapGetXPublicKey(Arrays.copyOf(id, 16), PATH);
        assertEquals(Wallet.RES_OK, r.respCode);
        return Arrays.copyOf(r.respArray, 64);
    }

    @Test
    public void opensOverCarrierService() {
        assertTrue(open());
        // With every transport on, the open settles on the carrier service, HIGH_SPEED_2.
        assertEquals(Wallet.OTI_TYPE_HIGH_SPEED_2, wallet.getOtiType());
        assertEquals(Wallet.RES_OK, create(null));
        assertEquals(1, list().size());
        wallet.closeSEService();
    }

    @Test
    public void opensOverOmapi() {
        duoSIM.CarrierServiceUsed = false;
        assertTrue(open());
        // Without the carrier service, the open falls back to OMAPI, HIGH_SPEED_1.
        assertEquals(Wallet.OTI_TYPE_HIGH_SPEED_1, wallet.getOtiType());
        assertEquals(Wallet.RES_OK, create(null));
        assertEquals(1, list().size());
        wallet.closeSEService();
    }

    @Test
    public void noSimIsNotSupported() {
        // An absent SIM in slot 0 fails the open, and later calls answer RES_IO_FAILED.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(open());
        assertEquals(Wallet.OTI_TYPE_NOT_SUPPORT, wallet.getOtiType());
        assertEquals(Wallet.RES_IO_FAILED, wallet.simgapListWallets().respCode);
    }

    @Test
    public void listsWalletsWithTheirEthAddresses() {
        open();
        // A freshly reset card lists nothing.
        assertTrue(list().isEmpty());
        create(WORDS);
        create(null);
        List<byte[]> entries = list();
        assertEquals(2, entries.size());
        for (byte[] e : entries) {
            // Both wallets use the same path, and each address is the ETH address derived from
            // that entry's public key on the card.
            assertArrayEquals(PATH, Arrays.copyOfRange(e, 16, 36));
            assertEquals(42, e[36]);
            assertEquals(QCrypto.pubkey2Address(QCrypto.ADDRESS_TYPE_ETH, publicKey(e)), new String(e, 37, 42));
        }
    }

    @Test
    public void createsRandomAndMnemonicWallets() {
        open();
        assertEquals(Wallet.RES_OK, create(null));
        assertEquals(Wallet.RES_OK, create(WORDS));
        // The same mnemonic a second time is refused with RES_ROLE_EXIST and adds no entry.
        assertEquals(Wallet.RES_ROLE_EXIST, create(WORDS));
        assertEquals(2, list().size());
    }

    @Test
    public void deletesAWallet() {
        open();
        create(WORDS);
        create(null);
        byte[] id = Arrays.copyOf(list().get(0), 16);
        assertEquals(Wallet.RES_OK, delete(id));
        assertEquals(1, list().size());
        // A deleted ID is no longer known.
        assertEquals(Wallet.RES_NO_ROLE, delete(id));
    }

    @Test
    public void givesTheExtendedPublicKeyAndChecksSizes() {
        open();
        create(WORDS);
        byte[] id = Arrays.copyOf(list().get(0), 16);
        SimResp r = wallet.simgapGetXPublicKey(id, PATH);
        assertEquals(Wallet.RES_OK, r.respCode);
        // 96 bytes, of which publicKey keeps the first 64.
        assertEquals(96, r.respArray.length);
        assertEquals(Wallet.RES_NO_ROLE, wallet.simgapGetXPublicKey(new byte[16], PATH).respCode);
        // The ID must be 16 bytes and the path 20; either size being off gives RES_PARAM_ERROR.
        assertEquals(Wallet.RES_PARAM_ERROR, wallet.simgapGetXPublicKey(new byte[15], PATH).respCode);
        assertEquals(Wallet.RES_PARAM_ERROR, wallet.simgapGetXPublicKey(id, new byte[19]).respCode);
    }

    /** n hashes of 32 bytes. */
    static byte[] hashes(int n) {
        byte[] h = new byte[32 * n];
        // Hash i is the SHA-256 of "tx i", so the same n always gives the same bytes.
        for (int i = 0; i < n; i++)
            System.arraycopy(QCrypto.md(QCrypto.MD_SHA256, ("tx " + i).getBytes()), 0, h, 32 * i, 32);
        return h;
    }

    /** Each 65-byte signature r, s, v verifies its hash against the 64-byte key X, Y. */
    static boolean verify(byte[] key, byte[] hashes, byte[] sigs) {
        X9ECParameters c = CustomNamedCurves.getByName("secp256k1");
        byte[] point = new byte[65];
        // 0x04 marks an uncompressed point, followed by the 64 bytes of X and Y.
        point[0] = 4;
        System.arraycopy(key, 0, point, 1, 64);
        ECDSASigner v = new ECDSASigner();
        v.init(false, new ECPublicKeyParameters(c.getCurve().decodePoint(point),
                new ECDomainParameters(c.getCurve(), c.getG(), c.getN())));
        // The count must match first: n hashes need 65n bytes of signatures, so 4 hashes (128
        // bytes) need 260. The v byte at offset 64 of each signature is not checked.
        boolean ok = sigs.length == hashes.length / 32 * 65;
        // r and s are read as unsigned 32-byte numbers.
        for (int i = 0; ok && i < hashes.length / 32; i++)
            ok = v.verifySignature(Arrays.copyOfRange(hashes, 32 * i, 32 * i + 32),
                    new BigInteger(1, Arrays.copyOfRange(sigs, 65 * i, 65 * i + 32)),
                    new BigInteger(1, Arrays.copyOfRange(sigs, 65 * i + 32, 65 * i + 64)));
        return ok;
    }

    @Test
    public void signsThreeAndTenHashesAndChecksCounts() {
        open();
        create(WORDS);
        byte[] id = Arrays.copyOf(list().get(0), 16);
        byte[] key = publicKey(id);
        for (int n : new int[] {3, 10}) {
            SimResp r = sign(id, PATH, n, hashes(n));
            assertEquals(Wallet.RES_OK, r.respCode);
            assertTrue("n=" + n, verify(key, hashes(n), r.respArray));
        }
        // 0 and 11 hashes are refused while 3 and 10 pass; a 12-byte path and an unknown ID are
        // refused too.
        assertEquals(Wallet.RES_PARAM_ERROR, sign(id, PATH, 0, new byte[0]).respCode);
        assertEquals(Wallet.RES_PARAM_ERROR, sign(id, PATH, 11, hashes(11)).respCode);
        assertEquals(Wallet.RES_PARAM_ERROR, sign(id, new byte[12], 1, hashes(1)).respCode);
        assertEquals(Wallet.RES_NO_ROLE, sign(new byte[16], PATH, 1, hashes(1)).respCode);
    }

    @Test
    public void sendsRawApdusSyncAsyncAndSendOnly() {
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // duoSIM is used directly, without Wallet; its open result arrives on the main looper.
        duoSIM sim = new duoSIM(app, AID, TAR, ok::set);
        assertTrue(await(ok));
        assertEquals(CardVersionInfo.JAVA, sim.getCardType());

        byte[] created = sim.sendAPDU(true, SmartCardUtils.HexStringToByteArray("80F1000000"));
        // The new wallet's 16-byte ID plus status 9000.
        assertEquals(18, created.length);
        assertEquals("9000", SmartCardUtils.getSWByte(created));
        sim.sendAPDUOnly(SmartCardUtils.HexStringToByteArray("80F1000000"));
        // Nothing is kept here for receiveData after a command sent alone. The command still
        // creates a wallet, as the two IDs listed below show.
        assertNull(sim.receiveData());

        AtomicReference<byte[]> listed = new AtomicReference<>();
        sim.sendAPDU(SmartCardUtils.HexStringToByteArray("80F0000000"), listed::set);
        byte[] ids = await(listed);
        // Two IDs and the status word make 34 bytes.
        assertEquals(2 * 16 + 2, ids.length);
        assertArrayEquals(Arrays.copyOf(created, 16), Arrays.copyOf(ids, 16));
        sim.close();
    }
}
