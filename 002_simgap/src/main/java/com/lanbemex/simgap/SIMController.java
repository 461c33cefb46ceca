/*
 * Defines the abstract face of a SIM access service: a subclass opens logical channels through
 * IChannelDriver, builds ITunnel objects for talking to an on-card application, and reports
 * diagnostic items per service. The static entry points hand nonnegative service values to
 * ChannelBasedSIMController and answer negative ones themselves, with null or an "(Unknown n)"
 * label. The service type is fixed by the constructor and only read afterwards.
 */
package com.lanbemex.simgap;

import com.lanbemex.simgap.drv.ChannelBasedSIMController;
import com.lanbemex.simgap.ui.UI;

public abstract class SIMController
{
  /**
   * Overwritten by the constructor, so getServiceType reports whatever the subclass passed rather
   * than this SERVICE_ANY default.
   */
  private int                           _svc                         = SERVICE_ANY;

  protected UI                          _ui                          = null;

  /**
   * The internal and public service values are distinct single bits, with SERVICE_ANY as 0, so
   * they can be tested or combined as a mask.
   */
  protected final static int            SERVICE_INTERNAL_TELEPHONY_A = 0x00000080;
  protected final static int            SERVICE_INTERNAL_TELEPHONY_S = 0x00000100;
  protected final static int            SERVICE_INTERNAL_REMOTE_READER = 0x00000200;
  public final static int               SERVICE_ANY = 0;
  public final static int               SERVICE_CARRIER_SERVICES = 0x00000001;
  public final static int               SERVICE_OMAPI_ANDROID_BINDING = 0x00000002;
  public final static int               SERVICE_OMAPI_SEEK_FOR_ANDROID = 0x00000004;

  protected SIMController(int service, UI ui)
  {
    _svc = service;
    _ui = ui;
  }

  public abstract int connectService(Object parameter1, Object parameter2);

  public abstract String[] getServiceInfo();

  protected interface IChannelDriver
  {
    public int getChannelNumber();

    public int getATR(byte[] buffer);

    public int getSelectResponse(byte[] buffer);

    public int xchange(byte[] src, int srcLen);

    public int close();
  }

  protected abstract IChannelDriver openChannel(byte[] selectData);

  protected abstract void initServiceInfo();

  protected abstract int addServiceInfoItem(String subject, String description, int errorCode);

  public abstract String getServiceInfoString();

  /**
   * Gives subclasses in other packages, such as ChannelBasedSIMController in drv, a way to raise
   * SIMControllerException, whose constructor is private and whose own throwIt is package-private.
   */
  protected static void throwIt(int reason) throws SIMControllerException
  {
    SIMControllerException.throwIt(reason);
  }

  public abstract void close();

  public interface ITunnel
  {
    public int getChannelInfo();

    public int getSIMInfo(byte[] buffer);

    public int getApplicationInfo(byte[] buffer);

    public int exchange(byte[] apdu, int length);

    public int close();
  }

  public abstract ITunnel createTunnel(byte[] aid, byte[] tar) throws SIMControllerException;

  public int getServiceType()
  {
    return _svc;
  }

  public static String getServiceTypeName (int type)
  {
    if (type >= 0)
      return ChannelBasedSIMController.getServiceTypeName(type);
    else
      return "(Unknown "+type+")";
  }

  public static String[] getServiceErrorInfo (int service)
  {
    if (service >= 0)
      return ChannelBasedSIMController.getServiceErrorInfo(service);
    else
      return null;
  }

  public static String getServiceErrorInfoString (int service)
  {
    if (service >= 0)
      return ChannelBasedSIMController.getServiceErrorInfoString(service);
    else
      return null;
  }

  /**
   * A negative services value yields null instead of an exception; every other value, including
   * SERVICE_ANY, is resolved by ChannelBasedSIMController.
   */
  public static SIMController getInstance(int services, UI ui, Object para1, Object para2) throws SIMControllerException
  {
    if (services >= 0)
      return ChannelBasedSIMController.getInstance(services, ui, para1, para2);
    else
      return null;
  }
}
