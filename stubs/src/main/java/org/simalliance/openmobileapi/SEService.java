/*
 * getReaders and openSession fail until the posted task sets _connected; shutdown closes all
 * sessions and clears that flag.
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanbemex.simgap.stubs.SimCard;

/**
 * Stand-in for SEEK's org.simalliance.openmobileapi (outside code that no registry serves): only
 * the members the project calls, over the simulated SIM card. As SEEK's service binding on a
 * device, it connects later on the main thread and calls back serviceConnected there.
 */
public class SEService
{
  public interface CallBack
  {
    void serviceConnected(SEService service);
  }

  private volatile boolean _connected;
  private Reader[] _readers;

  public SEService(Context context, CallBack listener)
  {
    _readers = new Reader[] {new Reader(this, "SIM1", SimCard.get())};
    new Handler(Looper.getMainLooper()).post(() -> {
      _connected = true;
      if (listener != null)
        listener.serviceConnected(this);
    });
  }

  public boolean isConnected()
  {
    return _connected;
  }

  public Reader[] getReaders()
  {
    if (!_connected)
      throw new IllegalStateException("Service not connected");
    return _readers.clone();
  }

  public String getVersion()
  {
    return "3.1";
  }

  public void shutdown()
  {
    if (_readers != null)
      for (Reader r : _readers)
        r.closeSessions();
    _connected = false;
  }
}
