package blackboard.util.resolver;

import blackboard.data.course.Group;

/**
 * Resolves the variables of the course group in use: <code>@X@group.pk_string@X@</code>.
 */
public class GroupResolver extends IdentifiableResolver
{
  public GroupResolver( Group groupInContext )
  {
    // A null group leaves its variables as written: the base resolver returns null.
    super( "group", groupInContext );
  }
}
