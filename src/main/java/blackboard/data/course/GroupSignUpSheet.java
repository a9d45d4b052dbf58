/*
 * Maps one row of group_signup_sheet to the group it belongs to. It carries the sheet's name, its
 * formatted description and whether members are shown, and each field names its column for the
 * mapping layer.
 */
package blackboard.data.course;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The sign-up sheet through which students join a self-enrolled group.
 */
@Table("group_signup_sheet")
public class GroupSignUpSheet extends AbstractIdentifiable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(GroupSignUpSheet.class);

  @Column("groups_pk1")
  @RefersTo(Group.class)
  private Id groupId;

  /**
   * multiByte marks the name column as holding multi-byte text.
   */
  @Column(value = "name", multiByte = true)
  private String name;

  /**
   * One FormattedText spans two columns, the text and its format type, and lob marks the text
   * column as a large object.
   */
  @Column(value = { "description", "description_format_type" }, lob = true, multiByte = true)
  private FormattedText description;

  /**
   * Stored in show_members_ind. As a primitive boolean it is false until set or loaded.
   */
  @Column("show_members_ind")
  private boolean showGroupMembers;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getGroupId()
  {
    return groupId;
  }

  public void setGroupId(Id groupId)
  {
    this.groupId = groupId;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public FormattedText getDescription()
  {
    return description;
  }

  public void setDescription(FormattedText description)
  {
    this.description = description;
  }

  public boolean isShowGroupMembers()
  {
    return showGroupMembers;
  }

  public void setShowGroupMembers(boolean showGroupMembers)
  {
    this.showGroupMembers = showGroupMembers;
  }
}
