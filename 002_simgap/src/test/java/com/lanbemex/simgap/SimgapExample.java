/*
 * Drives the library end to end the way an app would, first through the remote reader server on
 * the loopback address, then through SimHost's Android services. In the first part, a controller
 * on any service lets CardManager open a secure channel, download TestCap's package, install and
 * make its applet selectable, then delete the package. The card content is printed between those
 * steps. The remote reader is then switched off, and each Android service is opened in turn inside
 * TestUI's long task to send one command to the wallet applet. Every result is asserted, so the
 * first call that fails ends the run.
 */
package com.lanbemex.simgap;

import static com.lanbemex.simgap.apps.lib.GPCommander.SPACE_LIMIT_IGNORE;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lanbemex.simgap.apps.CardManager;
import com.lanbemex.simgap.apps.lib.GPCommander;
import com.lanbemex.simgap.drv.ChannelBasedSIMController;
import com.lanbemex.simgap.stubs.RemoteReaderServer;
import com.lanbemex.simgap.stubs.SimCard;
import com.lanbemex.simgap.stubs.SimHost;
import com.lanbemex.simgap.stubs.WalletApplet;
import com.lanbemex.simgap.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example of 002_simgap: an app's part (TestUI implements ui.UI and hands in the
 * Context) over the remote reader server and the simulated card, then over the Android host's
 * services. It prints what each call returned, and fails when a call fails.
 */
@RunWith(RobolectricTestRunner.class)
public class SimgapExample
{
  @Test
  public void run() throws Throwable
  {
    // The card is reached through static calls and outlives a single test, so it is reset before
    // anything talks to it.
    SimCard.reset();
    final Application app = RuntimeEnvironment.getApplication();
    final TestUI ui = new TestUI(app, null);
    // Port 0 lets the server pick any free port; the port it returns is the one the controller is
    // told to use.
    int port = RemoteReaderServer.start(0);
    ChannelBasedSIMController.setUseRR(true);
    ChannelBasedSIMController.setRemoteReaderAddress("127.0.0.1");
    ChannelBasedSIMController.setRemoteReaderPort(port);

    SIMController sim = SIMController.getInstance(SIMController.SERVICE_ANY, ui, app, null);
    System.out.println("== Service report\n" + sim.getServiceInfoString());

    CardManager cm = CardManager.getMe();
    int channel = cm.createSecureChannel(OnCardApplication.SEC_LEVEL_C_MAC, null, null, null);
    System.out.println("createSecureChannel: " + channel);
    assertEquals(0, channel);
    print("Card content", cm);

    byte[] isd = Util.hex2ba("A000000003000000");
    // A successful download reports the package AID's length: 6 here, for the six-byte
    // TestCap.PACKAGE.
    int download = cm.download(TestCap.build().getPath(), isd, null);
    System.out.println("download: " + download);
    assertEquals(TestCap.PACKAGE.length, download);
    // The two flags are ORed into one bitmap, so this single command both installs the applet and
    // makes it selectable; the applet AID is given as both module and instance AID.
    byte[] install = GPCommander.generateInstallCommand(TestCap.PACKAGE, TestCap.APPLET, TestCap.APPLET, 0, null, null, null,
        SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, null, GPCommander.BITMAP_INSTALL_INSTALL | GPCommander.BITMAP_INSTALL_MAKESELECTABLE);
    int installed = cm.runGPScript(new byte[][] {install}, null);
    System.out.println("install and make selectable: " + installed);
    assertEquals(0, installed);
    print("Card content after the download", cm);

    int deleted = cm.delete(TestCap.PACKAGE, true);
    System.out.println("delete: " + deleted);
    assertEquals(0, deleted);
    print("Card content after the delete", cm);
    // Everything from the remote-reader run is closed and the flag is cleared before SimHost takes
    // over, so the getInstance calls below reach the Android services.
    sim.close();
    RemoteReaderServer.stop();
    ChannelBasedSIMController.setUseRR(false);

    // The Android host's services, once SimHost has put the card behind them; the library runs
    // in a long task, as in an app, while the main thread delivers the OMAPI binding.
    SimHost.install(app);
    for (final int service : new int[] {SIMController.SERVICE_OMAPI_ANDROID_BINDING, SIMController.SERVICE_CARRIER_SERVICES,
        SIMController.SERVICE_OMAPI_SEEK_FOR_ANDROID})
    {
      ui.inLongTask(() -> {
        SIMController c = SIMController.getInstance(service, ui, app, null);
        System.out.println("== Service report\n" + c.getServiceInfoString());
        SIMController.ITunnel t = c.createTunnel(WalletApplet.AID, null);
        byte[] apdu = new byte[261];
        // fetchBytes copies the command into apdu, and its return value serves as the command
        // length; exchange returns the response length n.
        int n = t.exchange(apdu, Util.fetchBytes("80F0000000", apdu));
        System.out.println("80F0000000 to the wallet applet: " + Util.a2hex(apdu, 0, n));
        assertEquals("9000", Util.a2hex(apdu, 0, n));
        t.close();
        c.close();
      });
    }
  }

  private static void print(String title, CardManager cm)
  {
    System.out.println("== " + title);
    for (String line : (String[]) cm.listCardInfo().elementAt(0))
      System.out.println(line);
  }
}
