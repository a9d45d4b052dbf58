package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;

import java.util.Calendar;

/**
 * A <code>ActivityCount</code> represents the count for a given activity.
 */
@Table("interactive_count")
public class ActivityCount extends AbstractIdentifiable
{

  /**
   * The persist datatype.
   */
  public static final DataType DATA_TYPE = new DataType(ActivityCount.class);

  /**
   * Gets the id of the column definition. The column definition represents the rule held in the system.
   *
   * @return The column definition id.
   */
  public Id getColDefId()
  {
    // Null when this count has not been tied to a column definition.
    return _colDefId;
  }

  /**
   * Sets the id of the column definition. The column definition represents the rule held in the system.
   *
   * @param colDefId
   *          The column definition id.
   */
  public void setColDefId(Id colDefId)
  {
    // The mapped column is excluded from updates, so a changed value is only written when the row
    // is inserted.
    _colDefId = colDefId;
  }

  /**
   * Gets the attempt for which this activity count is defined.
   *
   * @return The id of an AttemptDetail object.
   */
  public Id getAttemptId()
  {
    return _attemptId;
  }

  /**
   * Sets the attempt for which this activity count is defined.
   *
   * @param attemptId
   *          The id of an AttemptDetail object.
   */
  public void setAttemptId(Id attemptId)
  {
    // Excluded from updates like the column definition id; set it before the first persist.
    _attemptId = attemptId;
  }

  /**
   * Gets the count of the activity
   *
   * @return An integer representing the count of the activity
   */
  public int getCount()
  {
    return _count;
  }

  /**
   * Sets the count of the activity
   *
   * @param count
   *          An integer representing the count of the activity
   */
  public void setCount(int count)
  {
    // No range check is made here; negative values are stored as given.
    _count = count;
  }

  /**
   * The id of the group attempt
   *
   * @param groupAttemptId
   */
  public void setGroupAttemptId(Id groupAttemptId)
  {
    // Excluded from updates, so it only reaches the database on insert.
    _groupAttemptId = groupAttemptId;

  }

  /***
   * The id of the group attempt
   *
   * @returns The Id of the Group Attempt
   */
  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  /**
   * Gets the calendar object representing the date the activity count was last modified.
   *
   * @return A Calendar object.
   */
  public Calendar getDateModified()
  {
    return _dateModified;
  }

  /**
   * Sets the calendar object representing the date the activity count was last modified.
   *
   * @param dateModified
   *          A Calendar object.
   */
  public void setDateModified(Calendar dateModified)
  {
    // The caller's Calendar is stored as is, so later changes to that object show up here.
    _dateModified = dateModified;
  }

  /**
   * The column definition id
   *
   * @see ActivityCountColumnDef
   */
  @Column("col_def_pk1")
  @UpdateUse(Use.None)
  @RefersTo(ActivityCountColumnDef.class)
  private Id _colDefId;

  /**
   * The attempt detail id
   *
   * @see AttemptDetail
   */
  @Column("attempt_pk1")
  @UpdateUse(Use.None)
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;

  /**
   * The Group attempt Id
   */
  @Column("group_attempt_pk1")
  @UpdateUse(Use.None)
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;

  /**
   * The count
   */
  @Column("count")
  private int _count;

  /**
   * The date modified.
   */
  @Column("date_modified")
  private Calendar _dateModified;
}
