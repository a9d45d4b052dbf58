package blackboard.util.resolver;

import blackboard.data.navigation.NavigationApplication;

/**
 * Resolves the variables of the application (tool) in use: <code>@X@application.pk_string@X@</code>.
 */
public class ApplicationResolver extends IdentifiableResolver
{
  public ApplicationResolver( NavigationApplication applicationInContext )
  {
    // A null application leaves its variables as written, since the base resolver then returns
    // null.
    super( "application", applicationInContext );
  }
}
