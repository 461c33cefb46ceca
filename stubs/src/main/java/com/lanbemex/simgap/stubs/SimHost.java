package com.lanbemex.simgap.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.se.omapi.ISecureElementService;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.ISms;
import com.android.internal.telephony.IccProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stand-in set-up of the Android host's SIM services under Robolectric, the host here: one call
 * per run, before the app calls the library, puts the simulated card behind every SIM route of
 * the host. The test resources' robolectric.properties must also name the two shadows:
 * shadows=com.lanbemex.simgap.stubs.ShadowIccTelephonyManager,com.lanbemex.simgap.stubs.ShadowSecureElementStub
 */
public class SimHost
{
  /** The one active subscription, on slot 0, holding the card. */
  public static final int SUB_ID = 1;

  public static void install(Application app)
  {
    // OMAPI: android.se.omapi.SEService binds com.android.se/.SecureElementService; as on a
    // device, the connection is reported later on the main thread, and unbinding reports nothing.
    ShadowApplication sa = shadowOf(app);
    Intent se = new Intent(ISecureElementService.class.getName())
        .setClassName("com.android.se", "com.android.se.SecureElementService");
    sa.setComponentNameAndServiceForBindServiceForIntent(se, se.getComponent(), new SecureElementService());
    sa.setUnbindServiceCallsOnServiceDisconnected(false);

    // The OMAPI feature checked before binding, and SEEK's service package (looked for below
    // API 28).
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    pm.setSystemFeature(PackageManager.FEATURE_SE_OMAPI_UICC, true);
    PackageInfo seek = new PackageInfo();
    seek.packageName = "org.simalliance.openmobileapi.service";
    pm.installPackage(seek);

    // Telephony: one active subscription with the card's ICCID on the test network 001-01, a
    // ready SIM in slot 0, and carrier privileges for this app, so the ICC logical channel
    // calls need no phone permissions.
    TelephonyManager tm = app.getSystemService(TelephonyManager.class);
    if (!(Shadow.extract(tm) instanceof ShadowIccTelephonyManager))
      throw new IllegalStateException("robolectric.properties lacks shadows=" + ShadowIccTelephonyManager.class.getName());
    SubscriptionInfo sub = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
        .setId(SUB_ID)
        .setSimSlotIndex(0)
        .setIccId(SimCard.get().getIccId())
        .setDisplayName("SIM1")
        .setCarrierName("Test network")
        .setMcc("001")
        .setMnc("01")
        .buildSubscriptionInfo();
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sub);
    ShadowSubscriptionManager.setDefaultSubscriptionId(SUB_ID);

    ShadowTelephonyManager st = shadowOf(tm);
    st.setTelephonyManagerForSubscriptionId(SUB_ID, new TelephonyManager(app, SUB_ID));
    st.setSimState(0, TelephonyManager.SIM_STATE_READY);
    // Carrier privileges are set outright here. On a device they follow from access rules on the
    // UICC, or from carrier config, matching the app's signing certificate.
    st.setHasCarrierPrivileges(SUB_ID, true);

    // ADN and SMS routes: the SIM phone book and the ICC SMS calls over the card's EF_ADN and
    // EF_SMS, Android's own ICC phone book provider (content://icc/adn) over the first, and the
    // permissions that the SDK's SMS and ADN helpers check.
    ShadowServiceManager.addBinderService("simphonebook", IIccPhoneBook.class, new IccPhoneBook());
    ShadowServiceManager.addBinderService("isms", ISms.class, new IccSms());
    Robolectric.setupContentProvider(IccProvider.class, "icc");
    // These are granted with no user prompt. On a device, the contacts, phone state and SMS
    // permissions among them are runtime permissions that the user must grant.
    sa.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS, "android.permission.WRITE_SMS",
        Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
  }
}
