package com.lanbemex.simgap.stubs;

import android.os.IBinder;
import android.se.omapi.ISecureElementService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in part of the secure element service (see SecureElementService): android.se.omapi.SEService
 * takes the service from the binder that bindService hands it, as on a device. Robolectric's own
 * shadow of ISecureElementService.Stub hands out its mock service instead; this one replaces it
 * through shadows= in robolectric.properties (see SimHost).
 */
@Implements(value = ISecureElementService.Stub.class, isInAndroidSdk = false)
public class ShadowSecureElementStub
{
  @Implementation
  protected static ISecureElementService asInterface(IBinder binder)
  {
    // Unlike generated AIDL code, a null binder throws and a remote binder gets no proxy.
    return (ISecureElementService) binder.queryLocalInterface(ISecureElementService.Stub.DESCRIPTOR);
  }
}
