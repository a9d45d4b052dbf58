package blackboard.util.resolver;

import blackboard.data.user.User;

/**
 * Resolves the variables of the user in use: <code>@X@user.pk_string@X@</code>.
 */
public class UserResolver extends IdentifiableResolver
{
  public UserResolver( User userInContext )
  {
    // A null user leaves its variables as written: the base resolver returns null.
    super( "user", userInContext );
  }
}
