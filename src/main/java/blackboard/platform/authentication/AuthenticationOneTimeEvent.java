package blackboard.platform.authentication;

import blackboard.persist.Id;
import blackboard.platform.session.BbSession;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * This event's sole purpose is to expose the One-Time Ticket to the
 * Authentication Listeners. For normal events the oneTimeTicket will be null.
 * For auth events related to a One Time Login, this field will be set.
 *
 */
public class AuthenticationOneTimeEvent extends AuthenticationEvent
{

  /**
   * Null for events that are not part of a one-time login.
   */
  private String _oneTimeTicket;

  public AuthenticationOneTimeEvent(EventType eventType, Date timestamp, String username, String message,
                             Id authenticationProviderId, BbSession session, String ticket)
  {
    // Delegates with a null request, so the request-derived fields of the base event stay null.
    this(eventType, timestamp, username, message, authenticationProviderId, session, null, ticket);
  }

  public AuthenticationOneTimeEvent(EventType eventType, Date timestamp, String username, String message,
                             Id authenticationProviderId, BbSession session, HttpServletRequest request, String ticket)
  {
    super(eventType, timestamp, username, message, authenticationProviderId, session, request);
    _oneTimeTicket = ticket;
  }

  /**
   * @return the ticket associated with the One-time login, or null for a regular login
   */
  public String getOneTimeTicket()
  {
    return _oneTimeTicket;
  }

}
