/*
 * A mapped row of the "announcement_status" table that ties one announcement to one user together
 * with a hidden value. The fields are package-private and the accessors store and return them
 * unchanged.
 */
package blackboard.data.announcement;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

@Table("announcement_status")
public class AnnouncementStatus extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(AnnouncementStatus.class);

  /**
   * The "Y" value for the hidden column; setHidden accepts any string and nothing here compares
   * against this constant.
   */
  public static final String HIDDEN_Y = "Y";

  @Column("announcements_pk1")
  @RefersTo(Announcement.class)
  Id announcementId;

  @Column("users_pk1")
  @RefersTo(User.class)
  Id userId;

  @Column("hidden")
  String hidden;

  public Id getAnnouncementId()
  {
    return announcementId;
  }

  public void setAnnouncementId(Id announcementId)
  {
    this.announcementId = announcementId;
  }

  public Id getUserId()
  {
    return userId;
  }

  public void setUserId(Id userId)
  {
    this.userId = userId;
  }

  public String getHidden()
  {
    return hidden;
  }

  public void setHidden(String hidden)
  {
    this.hidden = hidden;
  }

  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
