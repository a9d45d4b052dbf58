package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * Exposes the WS_SESSIONS database table for establishing and maintaining sessions during web service calls.
 *
 * @see blackboard.data.AbstractIdentifiable
 */
@Table("ws_sessions")
public class WsSession
    extends AbstractIdentifiable
{
  /**
   * DataType object for this type.
   */
  public static final DataType DATA_TYPE = new DataType(WsSession.class);

  /**
   * Lookups and deletes in WsServiceManager take this string ID, not the table's primary key.
   */
  @Column(value="session_id", multiByte = true, def="session_id")
  private String _sessionId;

  /**
   * Plain mapped values; nothing in this class relates last-modified to expiry time.
   */
  @Column(value="last_modified", def="last_modified")
  private Calendar _lastModified;

  /**
   * Expiry of one-time passwords and sessions is handled by WsServiceManager housekeeping, not by
   * this class.
   */
  @Column(value="expiry_time", def="expiry_time")
  private Calendar _expiryTime;

  /**
   * Default constructor.
   */
  public WsSession()
  {
  }

  /**
   * Get the session ID.
   * @return sessionId The session id.
   */
  public String getSessionId()
  {
    // Returned as stored; may be null on a new object.
    return _sessionId;
  }

  /**
   * Sets the session ID.
   *
   * @param sessionId The session id.
   */
  public void setSessionId(String sessionId)
  {
    this._sessionId = sessionId;
  }

  /**
   * Get the time the last modification occurred.
   * @return The last modification time.
   */
  public Calendar getLastModified()
  {
    return _lastModified;
  }

  /**
   * Sets the time the last modification occurred.
   * @param lastModified The last modification time.
   */
  public void setLastModified(Calendar lastModified)
  {
    this._lastModified = lastModified;
  }

  /**
   * Get the time of expiration.
   * @return The expiry time.
   */
  public Calendar getExpiryTime()
  {
    return _expiryTime;
  }

  /**
   * Set the session's time of expiry.
   * @param expiryTime The expiry time.
   */
  public void setExpiryTime(Calendar expiryTime)
  {
    this._expiryTime = expiryTime;
  }
}
