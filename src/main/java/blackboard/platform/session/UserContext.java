package blackboard.platform.session;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * The user of the current request, as seen from a session.
 */
public interface UserContext
{
  public Id getUserId();

  public User getUser();

  public String encodeUserContext(String url);
}
