/*
 * Runs the wallet flows under Robolectric with only the SMS and ADN transports enabled, against
 * the simulated card. insertCard sets duoSIM's static transport flags before each test, and
 * allTransports sets them all back afterwards. walletsOver first opens a Wallet, creates a wallet
 * from the test mnemonic and checks its listing. It then signs with and deletes a random wallet,
 * and finally opens a bare duoSIM on the same transport to send a raw list command alone and read
 * the answer afterwards. The permission tests show which transport is picked when permissions are
 * denied.
 */
package com.lanbemex.simgap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanbemex.simgap.stubs.SimCard;
import com.lanbemex.simgap.stubs.SimHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opening, listing, deleting, signing and raw APDUs over the SMS and ADN transports (the ICC's SMS
 * store and phone book), with the carrier service and OMAPI switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class SimTransportTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own Wallet and callback slot.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Wallet wallet = new Wallet();
    private final AtomicReference<Boolean> supported = new AtomicReference<>();

    @Before
    public void insertCard() {
        SimCard.reset();
        SimHost.install(app);
        duoSIM.CarrierServiceUsed = duoSIM.OpenMobileUsed = false;
        duoSIM.SmsUsed = duoSIM.AdnUsed = true;
        duoSIM.AutoClose = false;
        // Runs whatever is already queued on the main looper before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void allTransports() {
        // The flags are static, so they are set back for the tests that run after this one.
        duoSIM.CarrierServiceUsed = duoSIM.OpenMobileUsed = duoSIM.SmsUsed = duoSIM.AdnUsed = true;
    }

    /**
     * Opens; for ADN2, which AdnUsed switches together with ADN, the phone book service is down
     * until ADN has reported.
     */
    private void open(boolean adn2, Runnable open) {
        // For SMS and ADN, the service is on throughout and the loop never spins. For ADN2, the
        // loop yields until the main looper has something queued (ADN's report) or 30 seconds
        // pass.
        ShadowServiceManager.setServiceAvailability("simphonebook", !adn2);
        open.run();
        for (long end = System.currentTimeMillis() + 30000; adn2 && System.currentTimeMillis() < end
                && shadowOf(Looper.getMainLooper()).isIdle(); )
            Thread.yield();
        ShadowServiceManager.setServiceAvailability("simphonebook", true);
    }

    /**
     * Opens, then lists: the wallet made from WORDS is listed with its known ETH address; signs and
     * deletes on a random wallet; then raw APDUs on a
     * duoSIM: the list sent alone and read after.
     */
    private void walletsOver(int otiType) {
        open(otiType == duoSIM.OTI_ADN2, () -> wallet.openSEService(app, WalletTest.AID, WalletTest.TAR, supported::set));
        assertTrue(WalletTest.await(supported));
        assertEquals(otiType, wallet.getOtiType());
        AtomicReference<Integer> code = new AtomicReference<>();
        wallet.simgapCreateWallet(WalletTest.WORDS, code::set);
        assertEquals(Wallet.RES_OK, (int) WalletTest.await(code));
        SimResp r = wallet.simgapListWallets();
        assertEquals(Wallet.RES_OK, r.respCode);
        // Exactly one entry of 79 bytes.
        assertEquals(16 + 20 + 1 + 42, r.respArray.length);
        // The address starts after the ID, the path and the length byte, at offset 37.
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", new String(r.respArray, 37, 42));
        byte[] listed = r.respArray;

        // Signing and deleting on a random wallet, with hashes that give ADN's byte mode lone surrogates and FFFF.
        code.set(null);
        wallet.simgapCreateWallet(code::set);
        assertEquals(Wallet.RES_OK, (int) WalletTest.await(code));
        byte[] all = wallet.simgapListWallets().respArray;
        // No listing order is assumed. If the first 16 bytes are still the mnemonic wallet's ID,
        // the new wallet follows at offset 79; otherwise it comes first.
        int at = Arrays.equals(all, 0, 16, listed, 0, 16) ? listed.length : 0;
        byte[] id = Arrays.copyOfRange(all, at, at + 16);
        byte[] hashes = new byte[64];
        // Three FF then three D8, repeating; the first six bytes pack as the chars FFFF, FFD8 and
        // D8D8.
        for (int i = 0; i < hashes.length; i++)
            hashes[i] = (byte) (i % 6 < 3 ? 0xFF : 0xD8);
        AtomicReference<SimResp> signed = new AtomicReference<>();
        // Two hashes of 32 bytes each.
        wallet.simgapSignData(id, WalletTest.PATH, 2, hashes, signed::set);
        assertEquals(Wallet.RES_OK, WalletTest.await(signed).respCode);
        byte[] sigs = signed.get().respArray;
        // verify takes X and Y from the first 64 bytes of the extended public key.
        assertTrue(WalletTest.verify(wallet.simgapGetXPublicKey(id, WalletTest.PATH).respArray, hashes, sigs));
        code.set(null);
        wallet.simgapDeleteWallet(id, code::set);
        assertEquals(Wallet.RES_OK, (int) WalletTest.await(code));
        // The wallet's session is closed before a bare duoSIM opens the same transport.
        wallet.closeSEService();

        AtomicReference<Boolean> ok = new AtomicReference<>();
        AtomicReference<duoSIM> sim = new AtomicReference<>();
        open(otiType == duoSIM.OTI_ADN2, () -> sim.set(new duoSIM(app, WalletTest.AID, WalletTest.TAR, ok::set)));
        assertTrue(WalletTest.await(ok));
        assertEquals(otiType, sim.get().getOTIType());
        // The raw list command goes out alone, and its answer is read with a separate receiveData
        // call.
        sim.get().sendAPDUOnly(SmartCardUtils.HexStringToByteArray("80F0000000"));
        byte[] ids = sim.get().receiveData();
        // Only the mnemonic wallet is left after the delete, so the answer starts with its ID and
        // ends with 9000.
        assertArrayEquals(Arrays.copyOf(listed, 16), Arrays.copyOf(ids, 16));
        assertEquals("9000", SmartCardUtils.getSWByte(ids));
        sim.get().close();
    }

    @Test
    public void worksOverSms() {
        walletsOver(duoSIM.OTI_SMS);
    }

    @Test
    public void worksOverAdn() {
        // With SMS switched off, the open settles on ADN.
        duoSIM.SmsUsed = false;
        walletsOver(duoSIM.OTI_ADN);
    }

    @Test
    public void worksOverAdn2() {
        duoSIM.SmsUsed = false;
        // Same flags as ADN; open(true) holds the phone book service back so that the open settles
        // on ADN2.
        walletsOver(duoSIM.OTI_ADN2);
    }

    /** Without READ_PHONE_STATE no subscription is listed, and ADN runs over the default phone book. */
    @Test
    public void adnWorksWithoutPhoneState() {
        duoSIM.SmsUsed = false;
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Both the app permission and the TelephonyManager shadow's own permission check are
        // denied.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        wallet.openSEService(app, WalletTest.AID, WalletTest.TAR, supported::set);
        assertTrue(WalletTest.await(supported));
        assertEquals(duoSIM.OTI_ADN, wallet.getOtiType());
    }

    /** Without every SMS permission SMS is not tried; ADN, which needs only READ_SMS of them, is. */
    @Test
    public void skipsSmsWithoutItsPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS, "android.permission.WRITE_SMS");
        wallet.openSEService(app, WalletTest.AID, WalletTest.TAR, supported::set);
        assertTrue(WalletTest.await(supported));
        assertEquals(duoSIM.OTI_ADN, wallet.getOtiType());
        // The denials add up, so this open runs without SEND_SMS, WRITE_SMS or READ_SMS, and with
        // the carrier service and OMAPI off it finds no transport.
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        // Cleared so that await waits for this open's callback instead of returning the earlier
        // true.
        supported.set(null);
        wallet.openSEService(app, WalletTest.AID, WalletTest.TAR, supported::set);
        assertEquals(false, WalletTest.await(supported));
        assertEquals(duoSIM.OTI_NOTHING, wallet.getOtiType());
    }
}
