package blackboard.platform.session;

import java.util.List;

public interface SessionInvalidationFilter
{
  /**
   * Name of the extension point that invalidation filters register under.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.sessionInvalidationFilter";
  
  /**
   * Returns the input list, minus any sessions the invalidator wants
   * to keep alive.
   * @param bbSessions
   * @return
   */
  public List<BbSession> filterInvalidSessions(List<BbSession> bbSessions);
}
