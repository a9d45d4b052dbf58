package blackboard.util.resolver;

import blackboard.data.navigation.Tab;

/**
 * Resolves the variables of the tab in use: <code>@X@tab.pk_string@X@</code>.
 */
public class TabResolver extends IdentifiableResolver
{
  public TabResolver( Tab tabInContext )
  {
    // A null tab leaves its variables as written: the base resolver returns null.
    super( "tab", tabInContext );
  }
}
