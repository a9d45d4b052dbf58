package blackboard.util.resolver;

import blackboard.data.discussionboard.Conference;

/**
 * Resolves the variables of the discussion board conference in use: <code>@X@conference.pk_string@X@</code>.
 */
public class ConferenceResolver extends IdentifiableResolver
{
  public ConferenceResolver( Conference conferenceInContext )
  {
    // A null conference leaves its variables as written, since the base resolver then returns
    // null.
    super( "conference", conferenceInContext );
  }
}
