package blackboard.data.content;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.validation.constraints.NotNull;

/**
 * The ContentUser class represents that a piece of content is only visible
 * to a certain subset of users.
 * <p>
 * Only certain types of users are allowed to have overrides. ContentUsers
 * can be persisted using the PAPI and their <code>Id</code> attributes can be 
 * used to associate these overrides with a custom <code>Persister</code> or
 * <code>Loader</code>. 
 */
@Table(value="course_content_users")
public class ContentUser extends AbstractIdentifiable
{
  /**
   * Maps one row of course_content_users linking a content item to a course membership.
   */
  public static final DataType DATA_TYPE = new DataType(ContentUser.class);

  @Column(value = "content_pk1", def = ContentUserDef.CONTENT_ID)
  @RefersTo(Content.class)
  private Id _contentId;

  @Column(value = "course_users_pk1", def = ContentUserDef.MEMBERSHIP_ID)
  @RefersTo(CourseMembership.class)
  private Id _membershipId;
  
  /**
   * Defaults to false, so a new ContentUser does not hide the item unless setHidden(true) is
   * called.
   */
  @Column(value = "hidden_ind", def = ContentUserDef.HIDDEN)
  private boolean _hidden;
  
  /**
   * Leaves both ids null, which fails the NotNull checks until they are set.
   */
  public ContentUser()
  {
    
  }

  public ContentUser(Id contentId, Id membershipId)
  {
    _contentId = contentId;
    _membershipId = membershipId;
  }
  
  /**
   * A ContentUser will always have not null for content id
   * @return content id
   */
  @NotNull(bundle = "data_validation", message = "required")
  public Id getContentId()
  {
    return _contentId;
  }

  public void setContentId(Id contentId)
  {
    _contentId = contentId;
  }

  /**
   * A ContentUser will always have not null for membership id
   * @return membership id
   */
  @NotNull(bundle = "data_validation", message = "required")
  public Id getMembershipId()
  {
    return _membershipId;
  }

  public void setMembershipId(Id membershipId)
  {
    _membershipId = membershipId;
  }
  
  /**
   * Returns whether this <code>ContentUser</code> is hidden from the user.
   *
   * @return true if this <code>ContentUser</code> is hidden, false otherwise.
   */
  public boolean isHidden()
  {
    return _hidden;
  }

  /**
   * Sets whether this ContentUser will hide the content item 
   * from the user.
   *
   * @param hidden
   *          true if this contentUser hides the content item from the user
   */
  public void setHidden(boolean hidden)
  {
    _hidden = hidden;
  }
}
