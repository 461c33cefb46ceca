/*
 * Opens each Android service that SimHost puts the card behind: OMAPI binding, carrier services
 * and SEEK. For each one, a controller made in TestUI's long task must report the requested type
 * and slot name. It must then exchange one command with the wallet applet and let CardManager open
 * a secure channel over that same service. Further tests check the order in which SERVICE_ANY and
 * a service mask pick a service. Others check how carrier services fail without a subscription, or
 * without privileges and permissions, through the reason code, the permission requests and the
 * error report.
 */
package com.lanbemex.simgap.drv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.lanbemex.simgap.OnCardApplication;
import com.lanbemex.simgap.SIMController;
import com.lanbemex.simgap.SIMControllerException;
import com.lanbemex.simgap.TestUI;
import com.lanbemex.simgap.apps.CardManager;
import com.lanbemex.simgap.stubs.SimCard;
import com.lanbemex.simgap.stubs.SimHost;
import com.lanbemex.simgap.stubs.WalletApplet;
import com.lanbemex.simgap.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's services: OMAPI binding, carrier services and SEEK, over SimHost. As in an
 * app, the library runs in a long task while the main thread loops and delivers the binding.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidServicesTest
{
  /**
   * The same key is passed for all three secure-channel keys.
   */
  private static final byte[] KEY = Util.hex2ba("404142434445464748494A4B4C4D4E4F");

  private final Application _app = RuntimeEnvironment.getApplication();
  private final TestUI _ui = new TestUI(_app, null);

  @Before
  public void prepareHost()
  {
    // Runs before each test so that no card state or host setup carries over from an earlier test.
    SimCard.reset();
    SimHost.install(_app);
  }

  /** Connects over the service, makes one exchange with the wallet applet, opens the secure channel. */
  private void connectExchangeAndSecure(final int service, final String slot) throws Throwable
  {
    _ui.inLongTask(() -> {
      SIMController c = SIMController.getInstance(service, _ui, _app, null);
      assertEquals(service, c.getServiceType());
      String report = SIMController.getServiceErrorInfoString(service);
      // The report lists the slot under the name each service uses: SIM1 for both OMAPI services,
      // and SIM1_0@ followed by the subscription id for carrier services.
      assertTrue(report, report.contains("Slot [0]|" + slot + "\n"));

      SIMController.ITunnel t = c.createTunnel(WalletApplet.AID, null);
      byte[] apdu = new byte[261];
      Util.fetchBytes(Util.hex2ba("80F0000000"), apdu);
      // The command is five bytes long; n is the response length, and its last two bytes must be
      // the 0x9000 status word.
      int n = t.exchange(apdu, 5);
      assertEquals(0x9000, Util.getU2(apdu, n - 2));
      t.close();
      c.close();

      CardManager cm = CardManager.getMe();
      // CardManager is pinned to the service under test, so the secure channel below runs over
      // that service too.
      cm.specificServiceType(service);
      assertEquals(0, cm.createSecureChannel(OnCardApplication.SEC_LEVEL_C_MAC, KEY, KEY, KEY));
    });
  }

  @Test
  public void omapiAndroidBinding() throws Throwable
  {
    connectExchangeAndSecure(SIMController.SERVICE_OMAPI_ANDROID_BINDING, "SIM1");
  }

  @Test
  public void carrierServices() throws Throwable
  {
    connectExchangeAndSecure(SIMController.SERVICE_CARRIER_SERVICES, "SIM1_0@" + SimHost.SUB_ID);
  }

  @Test
  public void omapiSeek() throws Throwable
  {
    connectExchangeAndSecure(SIMController.SERVICE_OMAPI_SEEK_FOR_ANDROID, "SIM1");
  }

  /** The code's order: OMAPI binding, carrier services, SEEK. */
  @Test
  public void firstServiceThatConnectsWins() throws Throwable
  {
    _ui.inLongTask(() -> {
      SIMController c = SIMController.getInstance(SIMController.SERVICE_ANY, _ui, _app, null);
      assertEquals(SIMController.SERVICE_OMAPI_ANDROID_BINDING, c.getServiceType());
      c.close();
      // With SEEK and carrier services both allowed, carrier services wins because it comes
      // earlier in the order.
      c = SIMController.getInstance(SIMController.SERVICE_OMAPI_SEEK_FOR_ANDROID | SIMController.SERVICE_CARRIER_SERVICES, _ui, _app, null);
      assertEquals(SIMController.SERVICE_CARRIER_SERVICES, c.getServiceType());
      c.close();
    });
  }

  /** No SIM in the phone: no slot to reach, and the reason is named. */
  @Test
  public void carrierServicesWithoutACard() throws Throwable
  {
    // Calling this with no arguments leaves the shadow with no active subscriptions, so there is
    // no slot to reach.
    shadowOf(_app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
    try
    {
      SIMController.getInstance(SIMController.SERVICE_CARRIER_SERVICES, _ui, _app, null);
      fail();
    }
    catch (SIMControllerException e)
    {
      assertEquals("ERROR_DEVICE_NOT_SUPPORTED", SIMControllerException.getReasonName(e.getReason()));
    }
    String report = SIMController.getServiceErrorInfoString(SIMController.SERVICE_CARRIER_SERVICES);
    assertTrue(report, report.contains("Fetch SIM slots failed. (number=0)"));
  }

  /** Without carrier privileges and phone permissions, both are requested and the refusals reported. */
  @Test
  public void carrierServicesAskForPhonePermissions() throws Throwable
  {
    shadowOf(_app.getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(SimHost.SUB_ID, false);
    // The carrier privilege for SimHost's subscription is removed and READ_PHONE_STATE is denied.
    shadowOf(_app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    try
    {
      SIMController.getInstance(SIMController.SERVICE_CARRIER_SERVICES, _ui, _app, null);
      fail();
    }
    catch (SIMControllerException e)
    {
      assertEquals(SIMControllerException.ERROR_DEVICE_NOT_SUPPORTED, e.getReason());
    }
    // TestUI records two requests, with call types 322 then 323, and answers each with the current
    // grants, so both are refused.
    assertEquals("[322, 323]", _ui.permissionRequests.toString());
    String report = SIMController.getServiceErrorInfoString(SIMController.SERVICE_CARRIER_SERVICES);
    assertTrue(report, report.contains("Code=322, 1 Results"));
    assertTrue(report, report.contains("android.permission.MODIFY_PHONE_STATE Refused"));
    assertTrue(report, report.contains("android.permission.READ_PHONE_STATE Refused"));
  }
}
