/*
 * Walks through a wallet's life as an app would: open the service, create a random and a mnemonic
 * wallet, and list them. It then reads the first wallet's extended public key, signs four hashes,
 * deletes that wallet and closes the service. Every callback is awaited on the main looper through
 * WalletTest.await, and results are printed rather than asserted. The single assertion is that all
 * four signatures verify against the key read from the card.
 */
package com.lanbemex.simgap;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanbemex.simgap.stubs.SimCard;
import com.lanbemex.simgap.stubs.SimHost;
import com.lanbemex.simgap.utils.QCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The wallet SDK's example: what an app does with Wallet, run under Robolectric against the
 * simulated SIM card (SimHost puts it behind the phone's carrier service and OMAPI).
 */
@RunWith(RobolectricTestRunner.class)
public class WalletExample {
    static final String AID = "A000000018475041432D31"; // the wallet applet
    static final String TAR = "B00001";                 // its TAR behind the card's hub
    static final byte[] PATH_ETH = SmartCardUtils.HexStringToByteArray("8000002C8000003C800000000000000000000000");

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The card starts with no wallets after a reset.
        SimCard.reset();
        SimHost.install(app);
        Wallet wallet = new Wallet();

        AtomicReference<Boolean> supported = new AtomicReference<>();
        wallet.openSEService(app, AID, TAR, supported::set);
        System.out.println("openSEService: supported=" + WalletTest.await(supported) + ", OTI type " + wallet.getOtiType());

        AtomicReference<Integer> code = new AtomicReference<>();
        wallet.simgapCreateWallet(code::set);
        System.out.println("simgapCreateWallet: " + WalletTest.await(code));
        // await waits for a non-null value, so the slot is cleared before it is reused.
        code.set(null);
        byte[] words = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about".getBytes();
        wallet.simgapCreateWallet(words, code::set);
        System.out.println("simgapCreateWallet(mnemonic): " + WalletTest.await(code));

        byte[] list = printWallets(wallet);
        // The ID of whichever wallet the card lists first.
        byte[] id = Arrays.copyOf(list, 16);

        SimResp r = wallet.simgapGetXPublicKey(id, PATH_ETH);
        byte[] key = r.respArray;
        System.out.println("simgapGetXPublicKey: " + r.respCode + " " + SmartCardUtils.ByteArrayToHexString(key));

        byte[] hashes = WalletTest.hashes(4);
        AtomicReference<SimResp> signed = new AtomicReference<>();
        wallet.simgapSignData(id, PATH_ETH, 4, hashes, signed::set);
        // Four signatures of 65 bytes each, back to back.
        byte[] sigs = WalletTest.await(signed).respArray;
        System.out.println("simgapSignData: " + signed.get().respCode);
        for (int i = 0; i < 4; i++)
            System.out.println("  signature " + i + ": " + SmartCardUtils.ByteArrayToHexString(Arrays.copyOfRange(sigs, 65 * i, 65 * i + 65)));
        // verify reads X and Y from the first 64 bytes of key.
        boolean verified = WalletTest.verify(key, hashes, sigs);
        System.out.println("  all four verify against the public key: " + verified);

        code.set(null);
        wallet.simgapDeleteWallet(id, code::set);
        System.out.println("simgapDeleteWallet: " + WalletTest.await(code));
        printWallets(wallet);

        wallet.closeSEService();
        System.out.println("closeSEService");
        assertTrue(verified);
    }

    /** Each entry: wallet ID (16 bytes), path (20), address length (1), ETH address (ASCII). */
    private static byte[] printWallets(Wallet wallet) {
        SimResp r = wallet.simgapListWallets();
        byte[] list = r.respArray;
        System.out.println("simgapListWallets: " + r.respCode);
        // Each step skips the 37 fixed bytes plus the address length found at offset 36. A
        // 42-character ETH address gives 79 bytes per entry.
        for (int i = 0; i < list.length; i += 37 + list[i + 36])
            System.out.println("  wallet " + SmartCardUtils.ByteArrayToHexString(Arrays.copyOfRange(list, i, i + 16))
                    + " address " + new String(list, i + 37, list[i + 36]));
        return list;
    }
}
