package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Attribute names used as keys in ContentStatus; they must match the strings used there.
 */
@PublicAPI
public interface ContentStatusDef extends BbObjectDef
{
  /**
   * The userId.
   */
  public static final String USER_ID = "UserId";
  /**
   * The reviewed date.
   */
  public static final String REVIEWED_DATE = "ReviewedDate";
  /**
   * True if content passes rule.
   */
  public static final String PASSES_RULE = "PassesRule";
  /**
   * True if content is in list of available groups.
   */
  public static final String AVAIL_GROUP = "AvailGroup";
  /**
   * The contentId.
   */
  public static final String CONTENT_ID = "ContentId";
  /**
   * The user.
   */
  public static final String USER = "User";
  /**
   * The membership.
   */
  public static final String MEMBERSHIP = "Membership";
}
