package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * Content review statuses track changes to a Content object (such as marking it
 * as reviewed) to make marking content as reviewed faster by reducing database
 * load.
 *
 */
@PublicAPI
public class AggregateReviewStatus extends BbObject
{
  /**
   * The basic persistence information for this class.
   */
  private static final long serialVersionUID = -2150134826736932397L;
  /**
   * One shared DataType per class; getDataType returns this same instance.
   */
  public static final DataType DATA_TYPE = new DataType(
                              AggregateReviewStatus.class);

  public DataType getDataType() {
    return DATA_TYPE;
  }

  public AggregateReviewStatus()
  {
    // Both ids start as UNSET_ID and both counts at zero, so a fresh status reports nothing
    // reviewed out of nothing reviewable.
    _bbAttributes.setId(AggregateReviewStatusDef.USER_ID, Id.UNSET_ID);
    _bbAttributes.setId(AggregateReviewStatusDef.COURSE_ID, Id.UNSET_ID);
    _bbAttributes.setInteger(AggregateReviewStatusDef.REVIEWABLE_COUNT, 0);
    _bbAttributes.setInteger(AggregateReviewStatusDef.REVIEWED_COUNT, 0);
  }

  /**
   * Gets the number of reviewable items.
   */
  public int getReviewableCount()
  {
    return _bbAttributes.getSafeInteger(AggregateReviewStatusDef.REVIEWABLE_COUNT);
  }

  /**
   * Gets the number of reviewed items.
   */
  public int getReviewedCount()
  {
    return _bbAttributes.getSafeInteger(AggregateReviewStatusDef.REVIEWED_COUNT);
  }

  /**
   * Gets the User ID who is being tracked.
   */
  public Id getUserId()
  {
    // Plain getId, not the safe variant, so the raw stored value is returned as is.
    return _bbAttributes.getId(AggregateReviewStatusDef.USER_ID);
  }

  /**
   * Gets the Course ID of the root folder for the aggregate of content objects
   * being tracked.
   */
  public Id getCourseId()
  {
    return _bbAttributes.getId(AggregateReviewStatusDef.COURSE_ID);
  }

}
