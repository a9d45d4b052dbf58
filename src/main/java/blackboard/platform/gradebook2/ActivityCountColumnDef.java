package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

/**
 * A <code>ActivityCountColumnDef</code> is the persistence object for the column definition.
 */
@Table("interactive_count_col_def")
public class ActivityCountColumnDef extends AbstractIdentifiable
{

  /**
   * Public construction
   */
  public ActivityCountColumnDef()
  {
  }

  /**
   * A full constructor
   *
   * @param gradableItemId
   *          The gradable item id
   * @param triggerCount
   *          The trigger count
   * @param activityType
   *          The activity type
   * @param logicalAnd
   *          True if ActivityTypes will be ANDed. False if ORed.
   */
  public ActivityCountColumnDef(Id gradableItemId, int triggerCount, String activityType, boolean logicalAnd)
  {
    // The activity type is stored unchanged; null is accepted.
    _gradableItemId = gradableItemId;
    _triggerCount = triggerCount;
    _activityType = activityType;
    // This overrides the default of true set on the field.
    _logicalAnd = logicalAnd;
  }

  /**
   * The persist datatype.
   */
  public static final DataType DATA_TYPE = new DataType(ActivityCountColumnDef.class);

  /**
   * Gets the gradable item represented by the column definition.
   *
   * @return The id of a gradable item.
   */
  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  /**
   * Sets the gradable item represented by the column definition.
   *
   * @param gradableItemId
   *          The id of a gradable item.
   */
  public void setGradableItemId(Id gradableItemId)
  {
    // The mapped column is excluded from updates, so the link to the gradable item is fixed once
    // the row is inserted.
    _gradableItemId = gradableItemId;
  }

  /**
   * Gets the count the student must reach to trigger an update to the gradebook.
   *
   * @return An integer.
   */
  public int getTriggerCount()
  {
    return _triggerCount;
  }

  /**
   * Sets the count the student must reach to trigger an update to the gradebook.
   *
   * @param triggerCount
   *          An integer.
   */
  public void setTriggerCount(int triggerCount)
  {
    // No range check is made here; zero or negative values are stored as given.
    _triggerCount = triggerCount;
  }

  /**
   * Gets the type of activity.
   *
   * @return The activity type.
   */
  public String getActivityType()
  {
    return _activityType;
  }

  /**
   * Sets the type of activity.
   *
   * @param activityType
   *          The activity type.
   */
  public void setActivityType(String activityType)
  {
    // The column is mapped as multibyte, so non-ASCII activity type names are kept.
    _activityType = activityType;
  }

  /**
   * Returns true if the logcal AND of ActivityTypes is used. False if logical OR is used.
   *
   * @return If the ActivityTypes are ANDed or ORed.
   */
  public boolean isLogicalAnd()
  {
    return _logicalAnd;
  }

  /**
   * Sets the logical AND property.
   *
   * @param logicalAnd
   */
  public void setLogicalAnd(boolean logicalAnd)
  {
    _logicalAnd = logicalAnd;
  }

  /**
   * The gradable item's id.
   */
  @Column(value = "gradebook_main_pk1")
  @UpdateUse(Use.None)
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;

  /**
   * The trigger count for the ActivityType.
   */
  @Column("trigger_count")
  private int _triggerCount;

  /**
   * The activity type for the column definition.
   */
  @Column(value = "activity_type", multiByte = true)
  private String _activityType;

  /**
   * Defaults to true, so a definition built with the no-argument constructor combines activity
   * types with AND.
   */
  @Column("logical_and_ind")
  private boolean _logicalAnd = true;
}
