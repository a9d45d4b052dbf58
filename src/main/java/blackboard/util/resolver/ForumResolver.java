package blackboard.util.resolver;

import blackboard.data.discussionboard.Forum;

/**
 * Resolves the variables of the discussion board forum in use: <code>@X@forum.pk_string@X@</code>.
 */
public class ForumResolver extends IdentifiableResolver
{
  public ForumResolver( Forum forumInContext )
  {
    // A null forum leaves its variables as written: the base resolver returns null.
    super( "forum", forumInContext );
  }
}
