package blackboard.data.discussionboard;

import blackboard.base.BbEnum;
import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;

/**
 * Object to hold id mapping and user preferences for message and search sort
 * orders, last visit date/time and user role with respect to the forum
 */
@PublicAPI
public class UserForumSettings extends BbObject
{
  private static final long serialVersionUID = -3303348511193851326L;

  /**
   * The data type for this class
   */
  public static final DataType DATA_TYPE = new DataType(UserForumSettings.class);

  /**
   * Creates a new UserForumSettings
   */
  public UserForumSettings()
  {
    // Defaults: unset user and forum ids, role PARTICIPANT through ForumRole.DEFAULT, subscribed
    // flag "N", no last visit and no user.
    _bbAttributes.setId("users_pk1", Id.UNSET_ID);
    _bbAttributes.setId("ForumId", Id.UNSET_ID);
    _bbAttributes.setString("msg_sort", null);
    _bbAttributes.setString("srch_sort", null);
    _bbAttributes.setBbEnum("forum_role", ForumRole.DEFAULT);
    _bbAttributes.setCalendar("dt_last_visit", null);
    _bbAttributes.setString("alias", null);
    _bbAttributes.setString("subscribed_ind", "N");
    _bbAttributes.setBbObject("user", null);

  }

  /**
   * Creates a new UserForumSettings based on another UserForumSettings.
   */
  public UserForumSettings(UserForumSettings ufs)
  {
    // this() runs first, so a null source yields an object holding the defaults.
    this();
    if (ufs != null)
    {
      try
      {
        // On success, the whole attribute map is replaced by the clone of the source's map.
        _bbAttributes = (BbAttributes) ufs.getBbAttributes().clone();
      }
      catch (CloneNotSupportedException e)
      {
        // If cloning fails, the error is only logged and the defaults from this() remain.
        LogServiceFactory.getInstance().logError("Could not clone the _bbAttributes", e);
      }
    }
  }

  /**
   * Gets the DataType for database connections
   * 
   * @return DataType the data type
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Obtain the Id for the active user
   * 
   * @return Id for the active user.
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId("users_pk1");
  }

  /**
   * Set the Id for the active user.
   * 
   * @param id for the active user.
   */
  public void setUserId(Id id)
  {
    _bbAttributes.setId("users_pk1", id);
  }

  /**
   * Obtain the user's message sort order
   * 
   * @return the message sort type
   */
  public String getMessageSort()
  {
    return _bbAttributes.getSafeString("msg_sort");
  }

  /**
   * Set the user's message sort order
   * 
   * @param val the sort order
   */
  public void setMessageSort(String val)
  {
    _bbAttributes.setString("msg_sort", val);
  }

  /**
   * Obtain the user's search sort order
   * 
   * @return the sort order
   */
  public String getSearchSort()
  {
    return _bbAttributes.getSafeString("srch_sort");
  }

  /**
   * Set the user's search sort order
   * 
   * @param val the sort order
   */
  public void setSearchSort(String val)
  {
    _bbAttributes.setString("srch_sort", val);
  }

  /**
   * Get the forum id
   * 
   * @return the forum id
   */
  public Id getForumId()
  {
    return _bbAttributes.getSafeId("ForumId");
  }

  /**
   * Set the forum id
   * 
   * @param id the forum id
   */
  public void setForumId(Id id)
  {
    _bbAttributes.setId("ForumId", id);
  }

  /**
   * True if reader role, false otherwise.
   * 
   * @return boolean whether the reader role is set
   */
  public boolean getIsLockedOut()
  {
    // Only READER counts as locked out. BLOCKED and every other role return false.
    ForumRole fr = getForumRole();
    if (fr == ForumRole.READER)
    {
      return true;
    }
    return false;
  }

  /**
   * Set the reader role.
   * 
   * @param val boolean indicating reader role value
   */
  public void setIsLockedOut(boolean val)
  {
    // Passing false does nothing; the current role is kept, not reset.
    if (val)
    {
      setForumRole(ForumRole.READER);
    }
  }

  /**
   * True if manager role, false otherwise.
   * 
   * @return boolean value of manager role
   */
  public boolean getAdminInd()
  {
    // Only MANAGER counts as admin. BUILDER and every other role return false.
    ForumRole fr = (ForumRole) _bbAttributes.getBbEnum("forum_role");
    return (fr == ForumRole.MANAGER);
  }

  /**
   * Set the manager role.
   * 
   * @param val Boolean to which the manager role should be set
   */
  public void setAdminInd(boolean val)
  {
    // Passing false leaves the role unchanged. Passing true overwrites any role, READER included.
    if (val)
    {
      _bbAttributes.setBbEnum("forum_role", ForumRole.MANAGER);
    }
  }

  /**
   * Get the internal alias
   * 
   * @return internal alias
   */
  public String getAlias()
  {
    return _bbAttributes.getSafeString("alias");
  }

  /**
   * Set the internal alias
   * 
   * @param val
   */
  public void setAlias(String val)
  {
    _bbAttributes.setString("alias", val);
  }

  /**
   * Get role for the user
   * 
   * @return role for the user
   */
  public ForumRole getForumRole()
  {
    return (ForumRole) _bbAttributes.getBbEnum("forum_role");
  }

  /**
   * Set role for the user
   * 
   * @param val role to be set for the user
   */
  public void setForumRole(ForumRole val)
  {
    _bbAttributes.setBbEnum("forum_role", val);
  }

  /**
   * Obtain the date/time of the user's last visit
   * 
   * @return the date/time of last visit (in user's calendar)
   */
  public Calendar getDtLastVisit()
  {
    // Returns null until a visit is recorded, because the constructor stores null here.
    return _bbAttributes.getCalendar("dt_last_visit");
  }

  /**
   * Set the date/time of the user's previous visit
   * 
   * @param val
   */
  public void setDtLastVisit(Calendar val)
  {
    _bbAttributes.setCalendar("dt_last_visit", val);
  }

  /**
   * Set user information
   * 
   * @param user
   * @deprecated - Use setUser
   */
  @Deprecated
  public void setUserInfo(User user)
  {
    // Writes the same "user" attribute as setUser, so the two methods are interchangeable.
    _bbAttributes.setBbObject("user", user);
  }

  /**
   * Set the user
   * 
   * @param user
   */
  public void setUser(User user)
  {
    _bbAttributes.setBbObject("user", user);
  }

  /**
   * Get the user
   * 
   * @return User the user
   */
  public User getUser()
  {
    return (User) (_bbAttributes.getBbObject("user"));
  }

  /**
   * Return subscribed indicator
   * 
   * @return String Y or N for if the forum has a subscription by the user
   */
  public String getSubscribedInd()
  {
    // Defaults to "N" from the constructor. Any other string is stored and returned unchanged.
    return _bbAttributes.getSafeString("subscribed_ind");
  }

  /**
   * Set subscribed indicator
   * 
   * @param subscribedInd String Y or N if the forum has subscription by the
   *          user
   */
  public void setSubscribedInd(String subscribedInd)
  {
    _bbAttributes.setString("subscribed_ind", subscribedInd);
  }

  /**
   * The user role for the forum
   */
  public static final class ForumRole extends BbEnum
  {
    public static final ForumRole MODERATOR = new ForumRole("MODERATOR");
    public static final ForumRole READER = new ForumRole("READER");
    public static final ForumRole MANAGER = new ForumRole("MANAGER");
    public static final ForumRole BUILDER = new ForumRole("BUILDER");
    public static final ForumRole GRADER = new ForumRole("GRADER");
    public static final ForumRole PARTICIPANT = new ForumRole("PARTICIPANT");
    public static final ForumRole BLOCKED = new ForumRole("BLOCKED");
    /**
     * PARTICIPANT is the default. The constructor uses it, and fromExternalString returns it for
     * null or empty input.
     */
    public static final ForumRole DEFAULT = (ForumRole) defineDefault(ForumRole.PARTICIPANT);

    private ForumRole(String enumFieldName)
    {
      super(enumFieldName);
    }

    /**
     * Builds a new array on every call, in this fixed order rather than declaration order. Callers
     * may modify the array without affecting other callers.
     */
    public static ForumRole[] getValues()
    {
      return new ForumRole[]
      { MANAGER, BUILDER, MODERATOR, GRADER, PARTICIPANT, READER, BLOCKED };
    }

    /**
     * Null or empty input yields DEFAULT. Any other string is passed to BbEnum.fromExternalString,
     * which is declared to throw IllegalArgumentException.
     */
    public static ForumRole fromExternalString(String externalString) throws IllegalArgumentException
    {
      if (null == externalString || externalString.equals(""))
      {
        return DEFAULT;
      }
      return (ForumRole) BbEnum.fromExternalString(externalString, ForumRole.class);
    }

    public String getLocalizedName()
    {
      BbResourceBundle dbBundle = BundleManagerFactory.getInstance().getBundle("discussion_board");
      // The key is built from the field name. For MANAGER it is manage.forum.users.role.MANAGER,
      // so each constant needs a matching entry in the discussion_board bundle.
      return dbBundle.getString("manage.forum.users.role." + toFieldName());
    }

    public String getName()
    {
      return toFieldName();
    }

  }

  /**
   * Validate user data
   */
  @Override
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();

    // Ids left at their unset defaults fail here, so both the user and the forum must be assigned
    // before saving.
    if (!getUserId().isSet())
    {
      ve.addWarning(new ValidationWarning("Required field not set", "users_pk1 must be set"));
    }

    if (!getForumId().isSet())
    {
      ve.addWarning(new ValidationWarning("Required field not set", "forummain_pk1 must be set"));
    }

    // 255 characters is the limit, so an alias of exactly 255 passes. A null alias skips this
    // check.
    if (null != getAlias() && getAlias().length() > 255)
    {
      ve.addWarning(new ValidationWarning("Alias exceeds max length", "alias must be 255 characters or less."));
    }

    // Every warning is collected before throwing, so one call reports all failed checks together.
    if (ve.getWarnings().size() > 0)
    {
      throw ve;
    }
  }
}
