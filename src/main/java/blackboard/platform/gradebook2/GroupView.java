package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.List;

/**
 * Stores view of Group
 *
 */
@Table(value = "groups")
public class GroupView extends AbstractIdentifiable {

  /**
   * View over the groups table; membership is not a mapped column and stays null until
   * setMembership is called.
   */
  public static final DataType DATA_TYPE = new DataType(GroupView.class);

  /**
   * Constructor
   */
  public GroupView() {

  }

  /**
   * @return true if the group is available
   */
  public boolean isAvailable() {
    return _available;
  }

  public void setAvailable(boolean available) {
    _available = available;
  }

  /**
   * @returns course id associated with this group
   */
  public Id getCourseId() {
    return _courseId;
  }

  /**
   * @param courseId set course id this group belongs to
   */
  public void setCourseId(Id courseId) {
    _courseId = courseId;
  }

  /**
   * @return the description of this group
   */
  public String getDescription() {
    return _description;
  }

  /**
   * @param description set description for this group
   */
  public void setDescription(String description) {
    _description = description;
  }

  /**
   * @return the title of this group
   */
  public String getTitle() {
    return _title;
  }

  /**
   * @param title set the title of this group
   */
  public void setTitle(String title) {
    _title = title;
  }

  /**
   * @return the membership for this group
   */
  public List<GroupMembershipView> getMembership() {
    return _membership;
  }

  /**
   * @param membership set membership for this group
   */
  public void setMembership(List<GroupMembershipView> membership) {
    _membership = membership;
  }

  /**
   * @return external ID as String
   */
  public String getExternalId() {
    // PkId ids give the raw primary key as a string; any other Id type uses its external string
    // form. A null id fails here with a NullPointerException.
    Id id = getId();
    if (id instanceof PkId) {
      return IdWrapper.getPk1AsString(id);
    } else
      return id.getExternalString();
  }

  /**
   * multiByte marks the column for non-ASCII text; the description is also stored as a LOB.
   */
  @Column(value = "group_name", multiByte = true)
  private String _title;

  @Column(value = "group_desc", multiByte = true, lob = true)
  private String _description;

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  @Column("available_ind")
  private boolean _available;

  /**
   * Not annotated, so it is never loaded or saved by the table mapping.
   */
  private List<GroupMembershipView> _membership;

}
