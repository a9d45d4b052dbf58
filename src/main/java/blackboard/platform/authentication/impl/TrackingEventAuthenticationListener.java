/*
 * Turns authentication events into tracking events: onAuthenticationEvent picks a helper by event
 * type, and each helper builds a TrackingEvent with a type, status, data text, session key and
 * user id, then posts it through the tracking event manager. A successful login also stamps the
 * user's last login time in the database. Event types not named in the switch produce nothing.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.user.UserDbPersisterEx;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationListener;
import blackboard.platform.session.BbSession;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.util.StringUtil;

import java.util.Calendar;

public class TrackingEventAuthenticationListener implements AuthenticationListener
{
  public static final String EXTENSION_ID = "blackboard.platform.trackingEventAuthListener";

  /** {@inheritDoc} */
  public void onAuthenticationEvent(AuthenticationEvent event)
  {
    // Both failed-login kinds share one helper, so password and username failures are recorded the
    // same way apart from the event's own message.
    switch(event.getEventType())
    {
      case Login:
        trackLogin(event.getSession());
        break;
      case FailedLogin_Password:
        trackFailedLogin(event);
        break;
      case FailedLogin_Username:
        trackFailedLogin(event);
        break;
      case Logout:
        trackLogout(event.getSession());
        break;
      case SessionExpire:
        trackSessionExpired(event.getSession());
        break;
    }
  }

  private void trackLogin(BbSession session)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    event.setData("Login succeeded.");
    event.setSessionId(session.getBbSessionKey());
    event.setUserId(session.getUserId());

    // The tracking event is posted before the last-login update, so it is recorded even when the
    // update below fails.
    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
    
    try
    {
      UserDbPersisterEx.Default_2.getInstance().updateLastLoginDate(session.getUserId(), Calendar.getInstance());
    }
    catch(Exception e)
    {
      // Any failure from the persister, checked or not, is rethrown as an unchecked
      // PersistenceRuntimeException that keeps the original cause and propagates out of
      // onAuthenticationEvent.
      String msg = String.format("Error updating user last login date. [%s]", e.getMessage());
      throw new PersistenceRuntimeException(msg, e);
    }
  }

  private void trackFailedLogin(AuthenticationEvent ae)
  {
    BbSession session = ae.getSession();
    // The text is built in up to three parts: with username "user1" and message "bad password" it
    // reads "Login failed for userid user1 : bad password", and with both empty it stays "Login
    // failed".
    String eventData = "Login failed";
    String username = session.getUserName();
    if (StringUtil.notEmpty(username))
    {
      eventData += " for userid " + username;
    }
    if (StringUtil.notEmpty(ae.getMessage()))
    {
      eventData += " : " + ae.getMessage();
    }

    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.LOGIN_ATTEMPT);
    event.setStatus(TrackingEvent.Status.FAILURE);
    event.setData(eventData);
    event.setSessionId(session.getBbSessionKey());
    event.setUserId(session.getUserId());

    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }

  private void trackSessionExpired(BbSession session)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.SESSION_TIMEOUT);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    // For a session key "abc" the data reads "_abc_1".
    event.setData("_" + session.getBbSessionKey() + "_" + 1);
    event.setSessionId(session.getBbSessionKey());
    event.setUserId(session.getUserId());

    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }

  private void trackLogout(BbSession session)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(TrackingEvent.Type.LOGOUT);
    event.setStatus(TrackingEvent.Status.SUCCESS);
    event.setData("Logout succeeded.");
    Id userId = session.getUserId();
    // When the session has no user id, the event is posted without one.
    if(userId != null)
    {
      event.setUserId(userId);
    }

    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }

}
