package blackboard.util.resolver;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Resolves <code>@X@target_user.pk_string@X@</code> to the user a page acts on, given by the
 * context attribute <code>target_user_id</code> (an external id).
 */
public class TargetUserResolver implements ResolverComponent
{
  public static final String ATTRIBUTE = "target_user_id";

  public String[] getKeys()
  {
    return new String[] { "target_user" };
  }

  public String resolve( String method, String[] attributes )
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Read from the current context on each call, so the value set at that moment is used.
    Object id = ctx.getAttribute( ATTRIBUTE );
    // Whatever object the attribute holds is rendered by toString.
    return id != null && "pk_string".equalsIgnoreCase( method ) ? id.toString() : null;
  }
}
