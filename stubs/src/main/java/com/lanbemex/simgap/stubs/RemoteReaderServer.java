package com.lanbemex.simgap.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a server: the remote reader server that CBDriver.RMService talks to, over the
 * simulated SIM card (SimCard.get()), on 127.0.0.1 only. Each message is a code, a big-endian
 * 16-bit length and the payload; each ack carries the request code with its nibbles swapped:
 * HELLO E0, GET_READERS 10 (names each ending in 0), POWER_ON 15 (the ATR), POWER_OFF 17, SEND 19
 * (an APDU, answered with the card's response), EXIT E1; anything else, or SEND while the card is
 * off, gets FF.
 * <p>
 * Run: {@code java com.lanbemex.simgap.stubs.RemoteReaderServer [port]} (port 9999 by default),
 * or in-process {@link #start(int)} and {@link #stop()}.
 */
public class RemoteReaderServer
{
  public static final String READER_NAME = "Simulated UICC Reader 0";

  private static ServerSocket _server = null;
  private static final List<Socket> _clients = new ArrayList<Socket>();
  private static String[] _readers;

  /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port. */
  public static synchronized int start(int port) throws IOException
  {
    return start(port, READER_NAME);
  }

  /**
   * The same, GET_READERS naming these readers; the protocol names no reader in its other
   * commands, so each of them reaches the one card.
   */
  public static synchronized int start(int port, String... readers) throws IOException
  {
    if (_server != null)
      throw new IllegalStateException("Remote reader server already running on port " + _server.getLocalPort());
    final ServerSocket server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
    _server = server;
    _readers = readers.clone();
    Thread t = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        accept(server);
      }
    }, "remote-reader-" + server.getLocalPort());
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  /** Closes the listening socket and every open connection. */
  public static synchronized void stop()
  {
    close(_server);
    _server = null;
    synchronized (_clients)
    {
      for (Socket s : _clients)
        close(s);
      _clients.clear();
    }
  }

  public static void main(String[] args) throws Exception
  {
    int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 9999);
    System.out.println("Remote reader server on 127.0.0.1:" + port + " (" + READER_NAME + ")");
    Thread.currentThread().join();
  }

  private static void accept(ServerSocket server)
  {
    while (!server.isClosed())
    {
      try
      {
        final Socket s = server.accept();
        synchronized (_clients)
        {
          _clients.add(s);
        }
        Thread t = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            serve(s);
          }
        }, "remote-reader-client");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e)
      {
        // closed by stop()
      }
    }
  }

  private static void serve(Socket s)
  {
    boolean powered = false;
    try
    {
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      while (true)
      {
        int code = in.readUnsignedByte();
        byte[] payload = new byte[in.readUnsignedShort()];
        in.readFully(payload);
        byte[] reply = new byte[0];
        int ack = ((code & 0x0F) << 4) | (code >> 4);
        switch (code)
        {
        case 0xE0:
        case 0xE1:
        case 0x17:
          break;
        case 0x10:
          reply = (String.join("\0", _readers) + "\0").getBytes(StandardCharsets.US_ASCII);
          break;
        case 0x15:
          reply = SimCard.get().powerOn();
          powered = true;
          break;
        case 0x19:
          if (powered)
            reply = SimCard.get().transmit(payload);
          else
            ack = 0xFF;
          break;
        default:
          ack = 0xFF;
        }
        if (code == 0x17)
          powered = false;
        byte[] msg = new byte[3 + reply.length];
        msg[0] = (byte) ack;
        msg[1] = (byte) (reply.length >> 8);
        msg[2] = (byte) reply.length;
        System.arraycopy(reply, 0, msg, 3, reply.length);
        out.write(msg);
        out.flush();
        if (code == 0xE1)
          break;
      }
    }
    catch (EOFException e)
    {
      // the client went away
    }
    catch (IOException e)
    {
      // closed by stop() or by the client
    }
    finally
    {
      close(s);
      synchronized (_clients)
      {
        _clients.remove(s);
      }
    }
  }

  private static void close(java.io.Closeable c)
  {
    try
    {
      if (c != null)
        c.close();
    }
    catch (IOException e)
    {
      // nothing to do
    }
  }
}
