package blackboard.data.content;

import blackboard.data.IdentifiableDef;

/**
 * Property names referenced by the column mappings in ContentUser.
 */
public interface ContentUserDef extends IdentifiableDef
{
  /**
   * The content id
   */
  public static final String CONTENT_ID = "contentId";

  /**
   * The course membership id
   */
  public static final String MEMBERSHIP_ID = "membershipId";

  /**
   * Property name for the hidden flag.
   */
  public static final String HIDDEN = "hidden";

}
