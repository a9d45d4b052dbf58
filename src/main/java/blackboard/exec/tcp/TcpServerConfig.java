/*
 * Holds the exec socket server's port, thread count, handshake and shutdown codes and both
 * handshake replies in one immutable object, which configure replaces as a whole.
 */
package blackboard.exec.tcp;

/**
 * Settings of the exec socket server, set from <code>bb-config.properties</code> when the
 * configuration service starts.
 */
public class TcpServerConfig
{
  /**
   * Volatile so that a thread reading the instance after configure sees the fully built new
   * object; each configure call replaces any earlier one.
   */
  private static volatile TcpServerConfig _instance;

  private final int _port;
  private final int _numThreads;
  private final long _handshakeCode;
  private final long _shutdownCode;
  private final long _invalidHandshakeReply;
  private final long _validHandshakeReply;

  private TcpServerConfig( int port, int numThreads, long handshakeCode, long shutdownCode,
      long invalidHandshakeReply, long validHandshakeReply )
  {
    _port = port;
    _numThreads = numThreads;
    _handshakeCode = handshakeCode;
    _shutdownCode = shutdownCode;
    _invalidHandshakeReply = invalidHandshakeReply;
    _validHandshakeReply = validHandshakeReply;
  }

  public static void configure( int port, int numThreads, long handshakeCode, long shutdownCode,
      long invalidHandshakeReply, long validHandshakeReply )
  {
    _instance = new TcpServerConfig( port, numThreads, handshakeCode, shutdownCode, invalidHandshakeReply,
        validHandshakeReply );
  }
}
