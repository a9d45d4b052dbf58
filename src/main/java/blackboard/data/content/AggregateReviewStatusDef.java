package blackboard.data.content;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

/**
 * Content review status field definitions.
 *
 */
@PublicAPI
public interface AggregateReviewStatusDef extends BbObjectDef
{
  /**
   * The course Id to which this entry applies. (Type: id)
   */
  public static final String COURSE_ID = "CourseId";
  /**
   * The number of reviewable items not marked as reviewed by the user specified
   * by USER_ID. (Type: integer)
   */
  public static final String REVIEWABLE_COUNT = "ReviewableCount";
  /**
   * The number of reviewable items marked at reviewed by the user specified by
   * USER_ID. (Type: integer)
   */
  public static final String REVIEWED_COUNT = "ReviewedCount";
  /**
   * The user id who this entry applies. (Type: id)
   */
  public static final String USER_ID = "UserId";
}
