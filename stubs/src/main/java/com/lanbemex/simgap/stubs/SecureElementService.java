package com.lanbemex.simgap.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;

import android.os.ServiceSpecificException;
import android.se.omapi.ISecureElementChannel;
import android.se.omapi.ISecureElementListener;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.se.omapi.ISecureElementSession;
import android.se.omapi.SEService;

/**
 * Stand-in for Android's secure element service (a host part): the binder of
 * com.android.se/.SecureElementService that android.se.omapi.SEService binds to. One UICC reader,
 * SIM1, holding the simulated card; sessions open logical channels on it with MANAGE CHANNEL and
 * SELECT. SimHost registers it with Robolectric's bindService; ShadowSecureElementStub lets
 * SEService take it from the binder.
 */
public class SecureElementService extends ISecureElementService.Stub
{
  public static final String READER = "SIM1";

  private final Reader _reader = new Reader();

  @Override
  public String[] getReaders()
  {
    return new String[] {READER};
  }

  @Override
  public ISecureElementReader getReader(String name)
  {
    return _reader;
  }

  /** A UICC reader raises no NFC events for any package. */
  @Override
  public boolean[] isNfcEventAllowed(String reader, byte[] aid, String[] packageNames, int userId)
  {
    return new boolean[packageNames.length];
  }

  @Override
  public int getInterfaceVersion()
  {
    return VERSION;
  }

  @Override
  public String getInterfaceHash()
  {
    return HASH;
  }

  private static class Reader extends ISecureElementReader.Stub
  {
    private final List<Session> _sessions = new ArrayList<Session>();

    @Override
    public boolean isSecureElementPresent()
    {
      return SimCard.get().getATR() != null;
    }

    @Override
    public ISecureElementSession openSession()
    {
      Session s = new Session(SimCard.get());
      synchronized (_sessions)
      {
        _sessions.add(s);
      }
      return s;
    }

    @Override
    public void closeSessions()
    {
      synchronized (_sessions)
      {
        for (Session s : _sessions)
          s.close();
        _sessions.clear();
      }
    }

    /** Resetting the card is not offered to applications. */
    @Override
    public boolean reset()
    {
      return false;
    }

    @Override
    public int getInterfaceVersion()
    {
      return VERSION;
    }

    @Override
    public String getInterfaceHash()
    {
      return HASH;
    }
  }

  private static class Session extends ISecureElementSession.Stub
  {
    private final SimCard _card;
    private final List<Channel> _channels = new ArrayList<Channel>();
    private boolean _closed = false;

    Session(SimCard card)
    {
      _card = card;
    }

    @Override
    public byte[] getAtr()
    {
      return _card.getATR();
    }

    @Override
    public void close()
    {
      closeChannels();
      _closed = true;
    }

    @Override
    public void closeChannels()
    {
      synchronized (_channels)
      {
        for (Channel c : _channels)
          c.close();
        _channels.clear();
      }
    }

    @Override
    public boolean isClosed()
    {
      return _closed;
    }

    /** The basic channel of a UICC belongs to the modem: no application gets it. */
    @Override
    public ISecureElementChannel openBasicChannel(byte[] aid, byte p2, ISecureElementListener listener)
    {
      return null;
    }

    /**
     * Returns null when the card has no free channel; an AID not on the card is reported as
     * NO_SUCH_ELEMENT_ERROR, which the client turns into NoSuchElementException.
     */
    @Override
    public ISecureElementChannel openLogicalChannel(byte[] aid, byte p2, ISecureElementListener listener)
    {
      if (_closed)
        throw new ServiceSpecificException(SEService.IO_ERROR, "Session is closed");
      Channel c;
      try
      {
        c = new Channel(LogicalChannel.open(_card, aid, p2));
      }
      catch (MissingResourceException e)
      {
        return null;
      }
      catch (NoSuchElementException e)
      {
        throw new ServiceSpecificException(SEService.NO_SUCH_ELEMENT_ERROR, e.getMessage());
      }
      synchronized (_channels)
      {
        _channels.add(c);
      }
      return c;
    }

    @Override
    public int getInterfaceVersion()
    {
      return VERSION;
    }

    @Override
    public String getInterfaceHash()
    {
      return HASH;
    }
  }

  private static class Channel extends ISecureElementChannel.Stub
  {
    private final LogicalChannel _lc;

    Channel(LogicalChannel lc)
    {
      _lc = lc;
    }

    @Override
    public void close()
    {
      _lc.close();
    }

    @Override
    public boolean isClosed()
    {
      return _lc.isClosed();
    }

    @Override
    public boolean isBasicChannel()
    {
      return false;
    }

    @Override
    public byte[] getSelectResponse()
    {
      return _lc.getSelectResponse();
    }

    /** The service refuses MANAGE CHANNEL and SELECT by name: the channel keeps its application. */
    @Override
    public byte[] transmit(byte[] command)
    {
      LogicalChannel.checkAppCommand(command);
      if (_lc.isClosed())
        throw new IllegalStateException("Channel is closed");
      return _lc.transmit(command);
    }

    /** Selecting the next application with a partial AID: this card has none. */
    @Override
    public boolean selectNext()
    {
      return false;
    }

    @Override
    public int getInterfaceVersion()
    {
      return VERSION;
    }

    @Override
    public String getInterfaceHash()
    {
      return HASH;
    }
  }
}
