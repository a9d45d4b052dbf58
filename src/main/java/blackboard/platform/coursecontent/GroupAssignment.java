/*
 * Maps one row of the course_content_group table, linking a content item to a course group and
 * storing the group's name, position and an assigned flag. The content item is loaded lazily from
 * its id and cached in a transient field, so it is not serialized and gets loaded again after
 * deserialization. hasAttempts asks GroupAttemptDAO for an attempt count under this record's own
 * id on every call.
 */
package blackboard.platform.coursecontent;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.data.course.Group;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;

/**
 * Assigns a content item (a group assignment) to one course group.
 */
@Table("course_content_group")
public class GroupAssignment extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(GroupAssignment.class);

  @Column("course_contents_pk1")
  @RefersTo(Content.class)
  private Id contentId;

  /**
   * Cache filled by getContent; it has no column mapping, unlike the fields around it.
   */
  private transient Content content;

  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id groupId;

  @Column(value = "group_name", multiByte = true)
  private String groupName;

  @Column("group_position")
  private Integer groupPosition;

  /**
   * New records start as assigned; only setAssigned changes the value.
   */
  @Column("assigned_ind")
  private boolean assigned = true;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getContentId()
  {
    return contentId;
  }

  public void setContentId(Id contentId)
  {
    this.contentId = contentId;
  }

  /**
   * The assigned content item, loaded on first use; null when it cannot be loaded.
   */
  public Content getContent()
  {
    // Loads only when nothing is cached and the id is valid; with an invalid id the method returns
    // the null cache without touching the database.
    if (content == null && Id.isValid(contentId))
    {
      try
      {
        content = ContentDbLoader.Default.getInstance().loadById(contentId);
      }
      catch (PersistenceException e)
      {
        // A failed load leaves the cache null, so the next call tries to load again.
        return null;
      }
    }
    return content;
  }

  public Id getGroupId()
  {
    return groupId;
  }

  public void setGroupId(Id groupId)
  {
    this.groupId = groupId;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  public Integer getGroupPosition()
  {
    return groupPosition;
  }

  public void setGroupPosition(Integer groupPosition)
  {
    this.groupPosition = groupPosition;
  }

  /**
   * False once the group was unassigned but kept because it has attempts.
   */
  public boolean isAssigned()
  {
    return assigned;
  }

  public void setAssigned(boolean assigned)
  {
    this.assigned = assigned;
  }

  /**
   * Whether the group has made any attempt on this assignment.
   */
  public boolean hasAttempts()
  {
    // The count is looked up by getId(), the id of this record, not by contentId or groupId; any
    // count above zero gives true.
    return GroupAttemptDAO.get().getNumberOfAttemptsByGroup(getId()) > 0;
  }
}
