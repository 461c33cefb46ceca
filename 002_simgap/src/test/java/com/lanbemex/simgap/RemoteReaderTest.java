/*
 * Drives the library the way an app does, over a remote reader server that fronts the simulated
 * card. Before each test, the card is reset and the server is started if none runs. The controller
 * is pointed at the server, and one connection is opened and closed, so the hub and card manager
 * are found. The tests then open secure channels, list, load, install, lock and delete content,
 * sign load and install commands, and exercise the tunnel. The server port is kept across tests,
 * and a test that changes the server sets it back to 0 so the next setup starts the default one
 * again.
 */
package com.lanbemex.simgap;

import static com.lanbemex.simgap.OnCardApplication.SEC_LEVEL_C_MAC;
import static com.lanbemex.simgap.apps.lib.GPCommander.SPACE_LIMIT_IGNORE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lanbemex.simgap.apps.CardManager;
import com.lanbemex.simgap.apps.OnCardOTIHub;
import com.lanbemex.simgap.apps.lib.GPCommander;
import com.lanbemex.simgap.drv.ChannelBasedSIMController;
import com.lanbemex.simgap.drv.OTIHub;
import com.lanbemex.simgap.stubs.RemoteReaderServer;
import com.lanbemex.simgap.stubs.SimCard;
import com.lanbemex.simgap.stubs.WalletApplet;
import com.lanbemex.simgap.ui.UI;
import com.lanbemex.simgap.utils.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.util.BigIntegers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of 002 as an app runs them, over the remote reader server and the simulated card. */
@RunWith(RobolectricTestRunner.class)
public class RemoteReaderTest
{
  /**
   * The ISD AID, used as the target domain for loads and downloads.
   */
  private static final byte[] ISD = Util.hex2ba("A000000003000000");
  /**
   * The hub's package. Its application A000000701000104000601 is this AID plus one byte, as the
   * card list shows.
   */
  private static final byte[] HUB_PACKAGE = Util.hex2ba("A0000007010001040006");
  private static final byte[] WALLET_PACKAGE = Util.hex2ba("A00000001847504143");
  /**
   * Kept across tests so the server starts once per class. A 0 makes connect start it again.
   */
  private static int _port = 0;

  private final Application _app = RuntimeEnvironment.getApplication();
  private final TestUI _ui = new TestUI(_app, null);

  @Before
  public void connect() throws Throwable
  {
    // The card is reset before each test so installs, locks and deletes from one test do not reach
    // the next.
    SimCard.reset();
    if (_port == 0)
      _port = RemoteReaderServer.start(0);
    // These setters act on later getInstance calls, as withoutServerThrowsDeviceNotSupported
    // shows.
    ChannelBasedSIMController.setUseRR(true);
    ChannelBasedSIMController.setRemoteReaderAddress("127.0.0.1");
    ChannelBasedSIMController.setRemoteReaderPort(_port);
    // As an app starts: the connection finds the hub and the card manager.
    SIMController.getInstance(SIMController.SERVICE_ANY, _ui, _app, null).close();
  }

  @After
  public void leave()
  {
    ChannelBasedSIMController.setUseRR(false);
    SimCard.reset();
  }

  @AfterClass
  public static void stopServer()
  {
    RemoteReaderServer.stop();
    _port = 0;
  }

  @Test
  public void connectsOverTheRemoteReader() throws Throwable
  {
    SIMController c = SIMController.getInstance(SIMController.SERVICE_ANY, _ui, _app, null);
    // The test expects 512 for the remote reader connection.
    assertEquals(512, c.getServiceType());
    String report = c.getServiceInfoString();
    c.close();
    // The report of the open connection must equal what getServiceErrorInfoString(512) gives.
    assertEquals(report, SIMController.getServiceErrorInfoString(512));
    assertTrue(report, report.contains("ATR|" + Util.a2hex(SimCard.get().getATR())));
    assertTrue(report, report.contains("Magic Word of OTI: OTI-JCS-31-" + SimCard.get().getIccId()));
    assertTrue(report, report.contains("Build 20240715 SCP02(\"i\"=55)"));
    // The card manager was found by the first connection, which probed the ISD.
    assertEquals("2.1.1", CardManager.getMe().getVersion());
  }

  @Test
  public void withoutServerThrowsDeviceNotSupported() throws Throwable
  {
    int free;
    // Binding port 0 gets a free port, and closing it at once leaves nothing listening there, so
    // the connection attempt fails.
    try (java.net.ServerSocket s = new java.net.ServerSocket(0))
    {
      free = s.getLocalPort();
    }
    ChannelBasedSIMController.setRemoteReaderPort(free);
    try
    {
      SIMController.getInstance(SIMController.SERVICE_ANY, _ui, _app, null);
      fail();
    }
    catch (SIMControllerException e)
    {
      assertEquals("ERROR_DEVICE_NOT_SUPPORTED", SIMControllerException.getReasonName(e.getReason()));
    }
    // The next try takes the port as it is set then.
    ChannelBasedSIMController.setRemoteReaderPort(_port);
    // Connecting again proves the failed attempt left nothing behind.
    SIMController.getInstance(SIMController.SERVICE_ANY, _ui, _app, null).close();
  }

  /** A server with two readers: each keeps its name, though each reader powers the card on. */
  @Test
  public void namesEveryReaderOfTheServer() throws Throwable
  {
    // The shared one-reader server is replaced by one with two readers for this test only.
    RemoteReaderServer.stop();
    _port = RemoteReaderServer.start(0, "Reader A", "Reader B");
    ChannelBasedSIMController.setRemoteReaderPort(_port);
    try
    {
      SIMController c = SIMController.getInstance(SIMController.SERVICE_ANY, _ui, _app, null);
      String report = c.getServiceInfoString();
      c.close();
      assertTrue(report, report.contains("Slot [0]|Reader A\n") && report.contains("Slot [1]|Reader B\n"));
    }
    finally
    {
      // the next test starts the one-reader server again
      RemoteReaderServer.stop();
      _port = 0;
    }
  }

  /** TCP may hand a reply over in pieces: here the first byte of each comes alone. */
  @Test
  public void connectsWhenRepliesComeInPieces() throws Throwable
  {
    // The relay listens on loopback with a backlog of 1, since only the controller connects.
    final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket app = relay.accept(); Socket server = new Socket(InetAddress.getLoopbackAddress(), _port))
      {
        // No-delay asks TCP to send each small write at once, so the lone first byte goes out
        // before the rest.
        app.setTcpNoDelay(true);
        new Thread(() -> {
          try
          {
            // App-to-server bytes pass through unchanged. Shutting down output when the app side
            // ends lets the server see end of stream.
            app.getInputStream().transferTo(server.getOutputStream());
            server.shutdownOutput();
          }
          catch (IOException e) { }
        }).start();
        byte[] b = new byte[1024];
        // Each read from the server is sent as its first byte, a 20 ms pause, then the rest. A
        // one-byte read sends an empty remainder.
        for (int n; (n = server.getInputStream().read(b)) > 0; )
        {
          app.getOutputStream().write(b, 0, 1);
          Thread.sleep(20);
          app.getOutputStream().write(b, 1, n - 1);
        }
      }
      catch (Exception e) { }
    }).start();
    ChannelBasedSIMController.setRemoteReaderPort(relay.getLocalPort());
    try
    {
      SIMController c = SIMController.getInstance(SIMController.SERVICE_ANY, _ui, _app, null);
      String report = c.getServiceInfoString();
      c.close();
      assertTrue(report, report.contains("Slot [0]|" + RemoteReaderServer.READER_NAME + "\n"));
      assertTrue(report, report.contains("ATR|" + Util.a2hex(SimCard.get().getATR())));
    }
    finally
    {
      // Closing the relay ends its accept loop if no connection came.
      relay.close();
    }
  }

  /** With no AID the wallet is reached only by its TAR through the hub. */
  @Test
  public void exchangesAndRunsATypedScriptThroughTheHub() throws Exception
  {
    // Asking for the hub itself as an on-card application is expected to give null.
    assertNull(OnCardApplication.getInstance(OTIHub.getAID(), OTIHub.getTAR(), _ui, _app, null));
    OnCardApplication app = OnCardApplication.getInstance(null, WalletApplet.TAR, _ui, _app, null);
    byte[] apdu = new byte[261];
    // fetchBytes returns the 5 bytes written, and exchange returns the reply length: here just the
    // 2-byte SW.
    int n = app.exchange(apdu, Util.fetchBytes("80F0000000", apdu));
    assertEquals("9000", Util.a2hex(apdu, 0, n));
    // The comment line and blank line are skipped, leaving three commands. r[0] is null on
    // success, and commands with their replies fill r[1] to r[6].
    String[] r = app.runScript(GPCommander.text2CommandList("// two wallets, then the list\n80F1000000\n\n 80F1000000\n80F0000000\n", 0), true, null);
    assertNull(r[0]);
    assertEquals(7, r.length);
    assertEquals("80F0000000", r[5]);
    // The reply to the list command is two 16-byte entries and the SW: 34 bytes, 68 hex
    // characters.
    assertEquals(2 * (2 * 16 + 2), r[6].length());
    assertTrue(r[6], r[6].endsWith("9000"));
  }

  /** Wrong keys first: the card cryptogram does not match. */
  @Test
  public void opensSecureChannelsWithTheCardManagerAndThroughTheHub()
  {
    byte[] wrong = Util.hex2ba("404142434445464748494A4B4C4D4E40");
    // The key that does not match gives RES_ERR_SECURE_CHANNEL, and a later null-key call still
    // opens.
    assertEquals(OnCardApplication.RES_ERR_SECURE_CHANNEL, CardManager.getMe().createSecureChannel("SCP02", 0x55, SEC_LEVEL_C_MAC, wrong, wrong, wrong));
    assertEquals(0, CardManager.getMe().createSecureChannel(SEC_LEVEL_C_MAC, null, null, null));
    OnCardOTIHub hub = OnCardOTIHub.getRealme();
    assertEquals(0, hub.createSecureChannel(SEC_LEVEL_C_MAC, null, null, null));
    assertEquals("Build-20240715-3", hub.getVersion());
    // The hub's list is expected to match the card manager's 15 lines.
    assertEquals(15, ((String[]) hub.listCardInfo().elementAt(0)).length);
  }

  @Test
  public void listsTheCardContent()
  {
    String[] list = list();
    assertEquals(15, list.length);
    // trim drops any padding before the ISD entry.
    assertTrue(list[0], list[0].trim().startsWith("Issuer Security Domain [A000000003000000 "));
    assertTrue(list[0], list[0].endsWith("<0F SECURED  > P:9E"));
    assertLine(list, "Application [A000000701000104000601 ", "<07 SELECTABLE> P:00");
    assertLine(list, "Executable Load File [A0000007010001040006 ", "<01 LOADED   > P:00 1 Module");
    assertLine(list, "Executable Module [A000000701000104000601 ", "\"");
  }

  @Test
  public void parseListVectorNamesEachRecord()
  {
    Vector<Object> info = new Vector<Object>();
    info.add(null);
    info.add(Util.hex2ba("0F9E08A000000003000000"));
    info.add("Application");
    info.add(Util.hex2ba("0F8007A0000000031234"));
    info.add("Executable Load File");
    // One load file record followed by a vector of its two module records. The output has 5 lines:
    // ISD, application, load file and two modules.
    info.add(new Vector<Object>(Arrays.asList(Util.hex2ba("01000206A00000001801"), Util.hex2ba("07A0000000180101"), Util.hex2ba("07A0000000180102"))));
    String[] out = GPCommander.parseListVector(info);
    assertEquals(5, out.length);
    assertTrue(out[0], out[0].endsWith("<0F SECURED  > P:9E"));
    assertTrue(out[1], out[1].contains("Application(SD) [A0000000031234 ") && out[1].endsWith("<0F PERSONALIZED> P:80"));
    assertTrue(out[2], out[2].contains("Executable Load File [A00000001801 ") && out[2].endsWith("2 Modules"));
    assertTrue(out[4], out[4].contains("Executable Module [A0000000180102 "));
  }

  @Test
  public void downloadsACapFileWithProgress() throws Exception
  {
    CardManager cm = secured();
    final List<String> progress = new ArrayList<String>();
    // The entity records each progress callback as the task id in hex and args[0]/args[1].
    UI.IUIEntity entity = new UI.IUIEntity()
    {
      @Override
      public void task(int taskId, Object... args)
      {
        progress.add(Util.hex(taskId) + " " + args[0] + "/" + args[1]);
      }

      @Override
      public Object exchangeInfo(int infoId, Object... args)
      {
        return null;
      }
    };
    // download returns the package AID's length and leaves that AID in the APDU buffer.
    assertEquals(TestCap.PACKAGE.length, cm.download(TestCap.build().getPath(), ISD, entity));
    assertEquals(Util.a2hex(TestCap.PACKAGE), Util.a2hex(cm.getApduBuffer(), 0, TestCap.PACKAGE.length));
    // Three blocks are reported as 1/3, 2/3 and 3/3 under one task id.
    assertEquals("[00040008 1/3, 00040008 2/3, 00040008 3/3]", progress.toString());
    assertLine(list(), "Executable Load File [A00000001801 ", "1 Module");
  }

  @Test
  public void installsMakesSelectableAndLocksByGPScripts()
  {
    CardManager cm = secured();
    byte[] instance = Util.hex2ba("A000000018475041432D3202");
    // Install only, without make-selectable, so the list shows INSTALLED.
    byte[] install = GPCommander.generateInstallCommand(WALLET_PACKAGE, WalletApplet.AID, instance, 0, null, null, null, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, null, GPCommander.BITMAP_INSTALL_INSTALL);
    assertEquals(0, cm.runGPScript(new byte[][] {install}, null));
    assertLine(list(), "Application [A000000018475041432D3202 ", "<03 INSTALLED> P:00");
    byte[] selectable = GPCommander.generateInstallCommand(null, null, instance, 0, null, null, null, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, null, GPCommander.BITMAP_INSTALL_MAKESELECTABLE);
    byte[] lock = GPCommander.generateSetStatusCommand(instance, GPCommander.MODE_SETSTATUS_APPICATION, GPCommander.BITMAP_SETSTATUS_LOCK);
    assertEquals(0, cm.runGPScript(new byte[][] {selectable, lock}, null));
    // Making selectable and locking in one script gives 87, shown as (L)SELECTABLE.
    assertLine(list(), "Application [A000000018475041432D3202 ", "<87 (L)SELECTABLE> P:00");
    // A second install of the same instance fails. The result carries the card's SW 6985 in its
    // low bits.
    assertEquals(0x40000 | 0x6985, cm.runGPScript(new byte[][] {install}, null));
  }

  @Test
  public void deletesApplicationsAndPackages()
  {
    CardManager cm = secured();
    // The package still has an application, so deletion without related objects fails with SW 6985
    // left in the buffer.
    assertEquals(2, cm.delete(WALLET_PACKAGE, false));
    assertEquals("6985", Util.a2hex(cm.getApduBuffer(), 0, 2));
    assertEquals(0, cm.delete(WalletApplet.AID, false));
    assertEquals(0, cm.delete(WALLET_PACKAGE, false));
    // true also deletes the related objects, so the hub's application goes with its package.
    assertEquals(0, cm.delete(HUB_PACKAGE, true));
    String all = Arrays.toString(list());
    for (String aid : new String[] {"A000000018475041432D31", "A00000001847504143", "A000000701000104000601", "A0000007010001040006"})
      assertFalse(all, all.contains("[" + aid + " "));
  }

  /** The DAP and the token verify with the public keys; the card takes the signed commands. */
  @Test
  public void signedLoadAndInstallCommands() throws Exception
  {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    // A 1024-bit key gives 128-byte signatures, the size taken from the commands below.
    g.initialize(1024);
    KeyPair dap = g.generateKeyPair();
    KeyPair token = g.generateKeyPair();
    int mode = GPCommander.BITMAP_LOAD_ACTION_INSTALL | GPCommander.BITMAP_LOAD_ACTION_LOAD | GPCommander.BITMAP_LOAD_SUN_SEQ;
    Vector<Object> dapInfo = new Vector<Object>(Arrays.asList(Util.a2hex(ISD), prv(dap)));
    // A 120-byte command limit forces the long parts of the load into chained commands.
    byte[][] load = toBytes(GPCommander.generateLoadCommands2(TestCap.build().getPath(), ISD, dapInfo, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, prv(token), mode, 120));
    // The token makes the INSTALL [for load] too long for 120 bytes: two chained commands.
    assertEquals("80E68200", Util.a2hex(load[0], 0, 4));
    assertEquals("80E60200", Util.a2hex(load[1], 0, 4));
    // The hash follows the 5 header bytes, a length byte and the 6-byte package AID (7), a length
    // byte and the 8-byte ISD AID (9), and its own length byte (1).
    byte[] hash = Arrays.copyOfRange(load[0], 5 + 7 + 9 + 1, 5 + 7 + 9 + 1 + 20);
    // The DAP block's length 81 8D is 141: 2 + 8 for the ISD AID element plus 3 + 128 for the
    // signature element.
    assertEquals("E2818D4F08" + Util.a2hex(ISD) + "C38180", Util.a2hex(load[2], 5, 16));
    byte[] dapSignature = Arrays.copyOfRange(load[2], 5 + 16, 5 + 16 + 99);
    dapSignature = Arrays.copyOf(dapSignature, 128);
    // The first LOAD holds 99 signature bytes after its header and the 16 bytes above. The next
    // LOAD holds the other 29 after its 5-byte header: 99 + 29 = 128.
    System.arraycopy(load[3], 5, dapSignature, 99, 29);
    assertTrue(verify(dap, hash, dapSignature));

    Vector install = GPCommander.generateInstallCommand2(TestCap.PACKAGE, TestCap.APPLET, TestCap.APPLET, new byte[] {0}, null, null, null, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, prv(token), GPCommander.BITMAP_INSTALL_INSTALL | GPCommander.BITMAP_INSTALL_MAKESELECTABLE, 250);
    byte[] c = Util.hex2ba((String) install.get(0));
    // The last 128 bytes are the token, and with the 2 bytes before them removed, lc bytes of data
    // were signed.
    int lc = (c[4] & 0xFF) - 2 - 128;
    byte[] signed = Arrays.copyOfRange(c, 2, 5 + lc);
    // The token covers P1, P2, Lc and the data, with Lc set to the signed length.
    signed[2] = (byte) lc;
    assertTrue(verify(token, signed, Arrays.copyOfRange(c, c.length - 128, c.length)));

    CardManager cm = secured();
    assertEquals(TestCap.PACKAGE.length, cm.download(load, null));
    assertEquals(0, cm.runGPScript(new byte[][] {c}, null));
    assertLine(list(), "Application [A0000000180101 ", "<07 SELECTABLE> P:00");
  }

  /** By component each component starts a LOAD; the C4 length ahead of the first covers them all. */
  @Test
  public void loadsByComponent() throws Exception
  {
    int mode = GPCommander.BITMAP_LOAD_ACTION_INSTALL | GPCommander.BITMAP_LOAD_ACTION_LOAD | GPCommander.BITMAP_LOAD_BY_COMPONENT;
    // By component, with a 250-byte limit, the LOADs split at component borders.
    byte[][] load = toBytes(GPCommander.generateLoadCommands2(TestCap.build().getPath(), ISD, null, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, SPACE_LIMIT_IGNORE, null, mode, 250));
    assertEquals(TestCap.PACKAGE.length, secured().download(load, null));
    assertLine(list(), "Executable Load File [A00000001801 ", "1 Module");
  }

  /** At C-MAC each command carries a MAC the card checks, the ICV chained; with no security none. */
  @Test
  public void scp02WrapsGPCommandsAtCMacAndAtEncCMac()
  {
    final CardManager cm = CardManager.getMe();
    final String[] commands = {"80F28000024F00", "80F24000024F00", "80CA006600", "80E40000074F05A000000999"};
    final int[] levels = {SEC_LEVEL_C_MAC, OnCardApplication.SEC_LEVEL_ENC_C_MAC, OnCardApplication.SEC_LEVEL_NO_SECURITY};
    final String[][] out = new String[levels.length][commands.length];
    assertEquals(0, cm.runSession(new OnCardApplication.ApplicationSession()
    {
      @Override
      public int inSession()
      {
        for (int l = 0; l < levels.length; l++)
        {
          // Each pass opens the channel again at the next level before sending all four commands.
          int r = cm.createSecureChannel("SCP02", 0x55, levels[l], null, null, null);
          if (r != 0)
            return r;
          for (int c = 0; c < commands.length; c++)
            out[l][c] = Util.a2hex(cm.getApduBuffer(), 0, cm.sendApdu(Util.fetchBytes(commands[c], cm.getApduBuffer())));
        }
        return 0;
      }
    }));
    for (int c = 0; c < 3; c++)
      assertTrue(out[0][c], out[0][c].length() > 4 && out[0][c].endsWith("9000"));
    assertEquals("6A88", out[0][3]);
    // Equal replies at every level show that wrapping and MAC checks never reach what the caller
    // sees.
    assertEquals(Arrays.asList(out[0]), Arrays.asList(out[1]));
    assertEquals(Arrays.asList(out[0]), Arrays.asList(out[2]));
  }

  /** A script at C-MAC in a session opened at ENC+C-MAC: the channel is opened again at C-MAC. */
  @Test
  public void checkSCOpensTheChannelAgainAtAnotherLevel()
  {
    final CardManager cm = CardManager.getMe();
    assertEquals(0, cm.runSession(new OnCardApplication.ApplicationSession()
    {
      @Override
      public int inSession()
      {
        int r = cm.createSecureChannel("SCP02", 0x55, OnCardApplication.SEC_LEVEL_ENC_C_MAC, null, null, null);
        // The session's channel is at ENC+C-MAC, and the script runs at C-MAC. A 0 result shows
        // the script still succeeds.
        return (r != 0) ? r : cm.runGPScript(new byte[][] {Util.hex2ba("80F28000024F00")}, null);
      }
    }));
  }

  @Test
  public void tunnelExchangeRefusesWhatWouldBreakTheChannel() throws Throwable
  {
    SIMController c = SIMController.getInstance(SIMController.SERVICE_ANY, _ui, _app, null);
    SIMController.ITunnel t = c.createTunnel(WalletApplet.AID, null);
    byte[] b = new byte[261];
    // 33028 is 0x8104, named ERROR_TUNNEL_INVALID_APDU in ErrorNamesTest. A 260-byte buffer and a
    // 3-byte command are both refused.
    assertEquals(33028, t.exchange(new byte[260], 5));
    assertEquals(33028, t.exchange(b, 3));
    for (String header : new String[] {"80600000", "80900000", "00A40400", "00700000"})
      assertEquals(header, 33028, t.exchange(b, Util.fetchBytes(header, b)));
    // A header alone gets Le 00.
    assertEquals(2, t.exchange(b, Util.fetchBytes("80F00000", b)));
    assertEquals(0x9000, Util.getU2(b, 0));
    assertEquals(0, t.close());
    // After close, 33031 is 0x8107, ERROR_TUNNEL_TERMINATED, for exchange and for a second close.
    assertEquals(33031, t.exchange(b, 5));
    assertEquals(33031, t.close());
    c.close();
  }

  private static CardManager secured()
  {
    // Each call opens a new C-MAC channel with null keys and fails the test unless it gives 0.
    CardManager cm = CardManager.getMe();
    assertEquals(0, cm.createSecureChannel(SEC_LEVEL_C_MAC, null, null, null));
    return cm;
  }

  private static String[] list()
  {
    // The first element of listCardInfo is the card's lines as a String array.
    return (String[]) secured().listCardInfo().elementAt(0);
  }

  private static void assertLine(String[] list, String start, String end)
  {
    // A line passes if it contains start and ends with end, anywhere in the list.
    for (String s : list)
      if (s.contains(start) && s.endsWith(end))
        return;
    fail(start + "..." + end + " not in " + Arrays.toString(list));
  }

  /** Sign_RSA_PKCS1_SHA's key parts: modulus and private exponent in hex. */
  private static Vector<String> prv(KeyPair k)
  {
    RSAPrivateKey p = (RSAPrivateKey) k.getPrivate();
    // Unsigned bytes keep any extra leading zero byte that BigInteger.toByteArray can add out of
    // the hex.
    return new Vector<String>(Arrays.asList(Util.a2hex(BigIntegers.asUnsignedByteArray(p.getModulus())), Util.a2hex(BigIntegers.asUnsignedByteArray(p.getPrivateExponent()))));
  }

  private static boolean verify(KeyPair k, byte[] data, byte[] signature) throws Exception
  {
    // SHA1withRSA checks the PKCS#1 v1.5 signature over the SHA-1 of data.
    Signature s = Signature.getInstance("SHA1withRSA");
    s.initVerify(k.getPublic());
    s.update(data);
    return s.verify(signature);
  }

  private static byte[][] toBytes(Vector v)
  {
    // The generators return hex strings, and each becomes one command's bytes.
    byte[][] b = new byte[v.size()][];
    for (int i = 0; i < b.length; i++)
      b[i] = Util.hex2ba((String) v.get(i));
    return b;
  }
}
