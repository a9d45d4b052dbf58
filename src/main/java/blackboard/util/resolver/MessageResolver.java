package blackboard.util.resolver;

import blackboard.data.discussionboard.Message;

/**
 * Resolves the variables of the discussion board message in use: <code>@X@message.pk_string@X@</code>.
 */
public class MessageResolver extends IdentifiableResolver
{
  public MessageResolver( Message messageInContext )
  {
    // A null message leaves its variables as written: the base resolver returns null.
    super( "message", messageInContext );
  }
}
