package blackboard.platform.content;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.Content;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * Determines when a course content item becomes visible to a user.
 *
 */
@Table(value="course_content_avail")
public class ContentAvailable extends AbstractIdentifiable
{
  /**
   * Data type key for this mapped table, shared by every instance.
   */
  public static final DataType DATA_TYPE = new DataType(ContentAvailable.class);
  
  /**
   * The referred to course_contents.pk1.
   */
  @Column(value = "course_contents_pk1")
  @RefersTo(value = Content.class)
  private Id _contentId;

  /**
   * The referred to users.pk1.
   */
  @Column(value = "users_pk1")
  @RefersTo(value = User.class)
  private Id _userId;

  /**
   * First available date.
   */
  @Column(value = "first_available")
  private Calendar _firstAvailable;

  /**
   * Empty constructor.
   */
  public ContentAvailable()
  {
  }

  /**
   * Constructor.
   * @param contentId
   * @param userId
   * @param firstAvailable
   */
  public ContentAvailable(Id contentId, Id userId, Calendar firstAvailable)
  {
    // The values are stored as passed, with no null or validity checks, so a row may be built with
    // any of them unset.
    _contentId = contentId;
    _userId = userId;
    _firstAvailable = firstAvailable;
  }

  /**
   * The course_contents PK.
   * @return The course_contents PK.
   */
  public Id getContentId()
  {
    return _contentId;
  }

  /**
   * The users PK.
   * @return The users PK.
   */
  public Id getUserId()
  {
    return _userId;
  }

  /**
   * 
   * @return The first available date.
   */
  public Calendar getFirstAvailable()
  {
    return _firstAvailable;
  }
}
