package blackboard.util.resolver;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Resolves <code>@X@system_role.id@X@</code> to the system role of the user in the context.
 */
public class SystemRoleResolver implements ResolverComponent
{
  public String[] getKeys()
  {
    return new String[] { "system_role" };
  }

  public String resolve( String method, String[] attributes )
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    // Without a context user, or for a method other than "id", the variable stays as written.
    return user != null && "id".equalsIgnoreCase( method ) ? user.getSystemRole().getIdentifier() : null;
  }
}
