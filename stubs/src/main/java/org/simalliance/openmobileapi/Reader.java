/*
 * Keeps the sessions it opens on its single card so that closeSessions can close their channels
 * and forget them.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.lanbemex.simgap.stubs.SimCard;

/** Stand-in for SEEK's Reader (see SEService): one slot holding the simulated card. */
public class Reader
{
  private final SEService _service;
  private final String _name;
  private final SimCard _card;
  private final List<Session> _sessions = new ArrayList<Session>();

  Reader(SEService service, String name, SimCard card)
  {
    _service = service;
    _name = name;
    _card = card;
  }

  public String getName()
  {
    return _name;
  }

  public boolean isSecureElementPresent()
  {
    return _card != null;
  }

  public Session openSession() throws IOException
  {
    if (!_service.isConnected())
      throw new IllegalStateException("Service not connected");
    if (_card == null)
      throw new IOException("No secure element in " + _name);
    Session s = new Session(_card);
    synchronized (_sessions)
    {
      _sessions.add(s);
    }
    return s;
  }

  public void closeSessions()
  {
    synchronized (_sessions)
    {
      for (Session s : _sessions)
        s.closeChannels();
      _sessions.clear();
    }
  }
}
