package blackboard.platform.authentication.log;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.authentication.AuthenticationEvent;

/**
 * Logs the result of each authentication event.
 */
@PublicAPI
public interface AuthenticationLogger
{
  /**
   * All callers share one AuthenticationLoggerImpl instance.
   */
  static public final IFactory<? extends AuthenticationLogger> Factory = SingletonFactory.getFactory(new AuthenticationLoggerImpl());
  
  void logAuthenticationEvent(final AuthenticationEvent event);

  /**
   * Flushes the authentication log
   */
  void flush();
}
