package blackboard.data.course;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbLink;
import blackboard.data.BbObject;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.Entitled;
import blackboard.platform.security.Entitlements;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class models a user's membership in a course.
 */
@PublicAPI
@Cacheable
public class CourseMembership extends BbObject implements Available, Validatable
{

  /** Serial version UID. */
  private static final long serialVersionUID = 1985466685312845611L;

  /** The default duration length to use for due date exceptions. */
  private static final int DEFAULT_DUE_DATE_EXCEPTION_DURATION = 172800;

  /**
   * The data type for course memberships.
   */
  public static final DataType DATA_TYPE = new DataType(CourseMembership.class);

  /**
   * Color index value meaning that no color is assigned. ( {@value #COLOR_INDEX_NOT_DEFINED})
   */
  public static final int COLOR_INDEX_NOT_DEFINED = -1;

  /** Context attribute key under which the removable course roles are cached. */
  public static final String REMOVABLE_ROLES_KEY = "removable_roles";

  /**
   * Constructor.
   */
  public CourseMembership()
  {
    super();
    _bbAttributes.setId("UserId", Id.UNSET_ID);
    _bbAttributes.setId("CourseId", Id.UNSET_ID);
    _bbAttributes.setId("DataSourceId", Id.UNSET_ID);
    // The role is stored as an identifier string. It starts as the DEFAULT role, which is STUDENT.
    _bbAttributes.setString("Role", Role.DEFAULT.getIdentifier());

    // Set defaults for new and primitive fields.
    _bbAttributes.setObject("FavoriteLinks", new BbList(BbLink.class));
    _bbAttributes.setObject("ImageFile", BbFile.UNSET_FILE);
    _bbAttributes.setString("Introduction", null);
    _bbAttributes.setString("Notes", null);
    _bbAttributes.setString("PersonalInfo", null);
    _bbAttributes.setBoolean("HasCartridgeAccess", false);
    _bbAttributes.setBoolean("IsAvailable", true);
    _bbAttributes.setBoolean("ReceiveEmail", true);
    _bbAttributes.setBoolean("IncludedInRoster", true);
    _bbAttributes.setBoolean("IsLimitedGrader", false);
    _bbAttributes.setInteger("DisplayOrder", null);
    _bbAttributes.setInteger("RowStatus", 0);
    _bbAttributes.setInteger("RowStatusCache", 0);
    _bbAttributes.setInteger("RowStatusCrsDisable", 0);
    _bbAttributes.setCalendar("EnrollmentDate", null);
    _bbAttributes.setCalendar("LastAccessDate", null);
    _bbAttributes.setId("ChildCourseId", Id.UNSET_ID);
    //The color index selects the color used for the course. A value that is not positive
    //means no color is assigned and the default colors are used.
    _bbAttributes.setInteger("ColorIndex", 0);
    _bbAttributes.setBoolean("UserHasHidden", false);
    _bbAttributes.setInteger("DueDateException", null);
    _bbAttributes.setObject("User");
    _bbAttributes.setString("BatchUID", null);
  }

  /**
   * Accessor for the property: UserId.
   *
   * @return The UserId.
   */
  public Id getUserId()
  {
    return _bbAttributes.getSafeId("UserId");
  }

  /**
   * Sets the value of the property: UserId.
   *
   * @param iUserId
   *          The new UserId value.
   */
  public void setUserId(Id iUserId)
  {
    _bbAttributes.setId("UserId", iUserId);
  }

  public Integer getDisplayOrder()
  {
    return _bbAttributes.getInteger("DisplayOrder");
  }

  public void setDisplayOrder(Integer displayOrder)
  {
    _bbAttributes.setInteger("DisplayOrder", displayOrder);
  }

  /**
   * Accessor for the property: CourseId.
   *
   * @return The CourseId.
   */
  public Id getCourseId()
  {
    return _bbAttributes.getSafeId("CourseId");
  }

  /**
   * Sets the value of the property: CourseId.
   *
   * @param iCourseId
   *          The new CourseId value.
   */
  public void setCourseId(Id iCourseId)
  {
    this._bbAttributes.setId("CourseId", iCourseId);
  }

  /**
   * Accessor for the property: DataSourceId.
   *
   * @return The DataSourceId.
   */
  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId("DataSourceId");
  }

  /**
   * Sets the value of the property: DataSourceId.
   *
   * @param iDataSourceId
   *          The new DataSourceId value.
   */
  public void setDataSourceId(Id iDataSourceId)
  {
    _bbAttributes.setId("DataSourceId", iDataSourceId);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.data.Available#getIsAvailable()
   */
  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }

  /*
   * (non-Javadoc)
   * @see blackboard.data.Available#setIsAvailable(boolean)
   */
  @Override
  public void setIsAvailable(boolean bIsAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", bIsAvailable);
  }

  /**
   * Accessor for the property: Role.
   *
   * @return The Role.
   */
  public Role getRole()
  {
    // Any stored identifier resolves to a Role. Unknown identifiers become an ad hoc Role built
    // from the string, not DEFAULT.
    return Role.mapToUserCourseRole(_bbAttributes.getString("Role"));
  }

  /**
   * Sets the value of the property: Role.
   *
   * @param eRole
   *          The new Role value.
   */
  public void setRole(Role eRole)
  {
    // A null role is stored as the DEFAULT identifier, so the attribute is never null.
    Role role = (null == eRole) ? Role.DEFAULT : eRole;
    _bbAttributes.setString("Role", role.getIdentifier());
  }

  /**
   * Sets the value of the property: Role.
   * Fallback to DEFAULT if string does not match an enum value or identifier
   *
   * @param strTemp
   *               The new role as string
   */
  public void parseAndSetRole(String strTemp)
  {
    Role[] courseRoles = Role.getAllCourseRoles();
    for(Role courseRole : courseRoles)
    {
      // Matches either the field name or the identifier, case sensitively. The first role that
      // matches wins. Unmatched or null input becomes DEFAULT.
      if (StringUtil.isEqual(strTemp, courseRole.toFieldName()) || StringUtil.isEqual(strTemp, courseRole.getIdentifier()))
      {
        setRole(courseRole);
        return;
      }
    }
    setRole(Role.DEFAULT);
  }

  /**
   * Get the role of this CourseMembership as a string.
   *
   * @return The role as a string.
   */
  public String getRoleAsString()
  {
    // Uses the BbEnum external form when there is one. Otherwise, for example for database-backed
    // roles, it falls back to the identifier.
    String role = XmlUtil.writeBbEnum(getRole());
    if (StringUtil.notEmpty(role))
      return role;

    //the role value is a course role
    return getRole().getIdentifier();
  }

  /**
   * Retrieves a list of course role identifiers associated with the list of
   * roles received.
   * @param roles - list of course roles
   * @return list of course role identifiers.
   */
  public static List<String> getRoleIdentifers(List<Role> roles)
  {
    List<String> courseRoles = new ArrayList<String>();
    for(Role role : roles)
    {
      courseRoles.add(role.getIdentifier());
    }
    return courseRoles;
  }

  /**
   * Accessor for the property: HasCartridgeAccess.
   *
   * @return The HasCartridgeAccess.
   */
  public boolean getHasCartridgeAccess()
  {
    return _bbAttributes.getSafeBoolean("HasCartridgeAccess");
  }

  /**
   * Sets the value of the property: HasCartridgeAccess.
   *
   * @param bHasCartridgeAccess
   *          The new HasCartridgeAccess value.
   */
  public void setHasCartridgeAccess(boolean bHasCartridgeAccess)
  {
    _bbAttributes.setBoolean("HasCartridgeAccess", bHasCartridgeAccess);
  }

  /**
   * Accessor for the property: ReceiveEmail.
   *
   * @return The ReceiveEmail.
   */
  public boolean getReceiveEmail()
  {
    return _bbAttributes.getSafeBoolean("ReceiveEmail");
  }

  /**
   * Sets the value of the property: ReceiveEmail.
   *
   * @param bReceiveEmail
   *          The new ReceiveEmail value.
   */
  public void setReceiveEmail(boolean bReceiveEmail)
  {
    _bbAttributes.setBoolean("ReceiveEmail", bReceiveEmail);
  }

  /**
   * Accessor for the property: IncludedInRoster.
   *
   * @return The IncludedInRoster.
   */
  public boolean getIncludedInRoster()
  {
    return _bbAttributes.getSafeBoolean("IncludedInRoster");
  }

  /**
   * Sets the value of the property: IncludedInRoster.
   *
   * @param bIncludedInRoster
   *          The new IncludedInRoster value.
   */
  public void setIncludedInRoster(boolean bIncludedInRoster)
  {
    _bbAttributes.setBoolean("IncludedInRoster", bIncludedInRoster);
  }

  /**
   * Accessor for the property: LimitedGrader.
   *
   * @return The LimitedGrader.
   */
  public boolean getIsLimitedGrader()
  {
    return _bbAttributes.getSafeBoolean("IsLimitedGrader");
  }

  /**
   * Sets the value of the property: LimitedGrader.
   *
   * @param bLimitedGrader
   *          The new LimitedGrader value.
   */
  public void setIsLimitedGrader(boolean bLimitedGrader)
  {
    _bbAttributes.setBoolean("IsLimitedGrader", bLimitedGrader);
  }

  /**
   * Accessor for the property: DueDateException.
   *
   * @return The DueDateException.
   */
  public DueDateExceptionType getDueDateExceptionType()
  {
    // A null stored value maps to Normal, zero or a negative value maps to Unlimited, and any
    // positive value maps to Limited.
    return DueDateExceptionType.fromInteger(_bbAttributes.getInteger("DueDateException"));
  }

  /**
   * Sets the value of the property: DueDateException.
   *
   * @param flag
   */
  public void setDueDateExceptionType(DueDateExceptionType flag)
  {
    // Limited stores DEFAULT_DUE_DATE_EXCEPTION_DURATION, Unlimited stores 0, and Normal or null
    // stores null. Any custom positive value set earlier is overwritten.
    _bbAttributes.setInteger("DueDateException", DueDateExceptionType.toInteger(flag));
  }

  /**
   * Accessor for the property: DueDateException.
   *
   * @return The DueDateException.
   */
  public Integer getDueDateException()
  {
    return _bbAttributes.getInteger("DueDateException");
  }

  /**
   * Sets the value of the property: DueDateException.
   *
   * @param value
   */
  public void setDueDateException(Integer value)
  {
    _bbAttributes.setInteger("DueDateException", value);
  }

  /**
   * Accessor for the property: FavoriteLinks.
   *
   * @return The FavoriteLinks.
   */
  @Deprecated
  public BbList<BbLink> getFavoriteLinks()
  {
    return (BbList<BbLink>) _bbAttributes.getObject("FavoriteLinks");
  }

  /**
   * Sets the value of the property: FavoriteLinks.
   *
   * @param favoriteLinks
   *          The new FavoriteLinks value.
   */
  @Deprecated
  public void setFavoriteLinks(BbList<BbLink> favoriteLinks)
  {
    _bbAttributes.setObject("FavoriteLinks", favoriteLinks);
  }

  /**
   * Append a favorite link to this membership's list.
   *
   * @param favoriteLink
   *          The link to append.
   */
  @Deprecated
  public void appendFavoriteLink(BbLink favoriteLink)
  {
    // Lazily recreates the list if it was set to null, so appending never fails for that reason.
    BbList<BbLink> list = (BbList<BbLink>) _bbAttributes.getObject("FavoriteLinks");
    if (null == list)
    {
      list = new BbList<BbLink>(BbLink.class);
      _bbAttributes.setObject("FavoriteLinks", list);
    }
    list.add(favoriteLink);
  }

  /**
   * Accessor for the property: ImageFile.
   *
   * @return The ImageFile.
   */
  @Deprecated
  public BbFile getImageFile()
  {
    return (BbFile) _bbAttributes.getObject("ImageFile");
  }

  /**
   * Sets the value of the property: ImageFile.
   *
   * @param imageFile
   *          The new ImageFile value.
   */
  @Deprecated
  public void setImageFile(BbFile imageFile)
  {
    _bbAttributes.setObject("ImageFile", imageFile);
  }

  /**
   * Accessor for the property: Introduction.
   *
   * @return The Introduction.
   */
  @Deprecated
  public String getIntroduction()
  {
    return _bbAttributes.getSafeString("Introduction");
  }

  /**
   * Sets the value of the property: Introduction.
   *
   * @param strIntroduction
   *          The new Introduction value.
   */
  @Deprecated
  public void setIntroduction(String strIntroduction)
  {
    _bbAttributes.setString("Introduction", strIntroduction);
  }

  /**
   * Accessor for the property: PersonalInfo.
   *
   * @return The PersonalInfo.
   */
  @Deprecated
  public String getPersonalInfo()
  {
    return _bbAttributes.getSafeString("PersonalInfo");
  }

  /**
   * Sets the value of the property: PersonalInfo.
   *
   * @param strPersonalInfo
   *          The new PersonalInfo value.
   */
  @Deprecated
  public void setPersonalInfo(String strPersonalInfo)
  {
    _bbAttributes.setString("PersonalInfo", strPersonalInfo);
  }

  /**
   * Accessor for the property: Notes.
   *
   * @return The Notes.
   */
  @Deprecated
  public String getNotes()
  {
    return _bbAttributes.getSafeString("Notes");
  }

  /**
   * Sets the value of the property: Notes.
   *
   * @param strNotes
   *          The new Notes value.
   */
  @Deprecated
  public void setNotes(String strNotes)
  {
    _bbAttributes.setString("Notes", strNotes);
  }

  /**
   * Accessor for the property: EnrollmentDate.
   *
   * @return The EnrollmentDate.
   */
  public Calendar getEnrollmentDate()
  {
    return _bbAttributes.getCalendar("EnrollmentDate");
  }

  /**
   * Sets the value of the property: EnrollmentDate.
   *
   * @param cEnrollmentDate
   *          The new EnrollmentDate value.
   */
  public void setEnrollmentDate(Calendar cEnrollmentDate)
  {
    _bbAttributes.setCalendar("EnrollmentDate", cEnrollmentDate);
  }

  /**
   * Accessor for the property: LastAccessDate.
   *
   * @return The LastAccessDate.
   */
  public Calendar getLastAccessDate()
  {
    return _bbAttributes.getCalendar("LastAccessDate");
  }

  /**
   * Sets the value of the property: LastAccessDate.
   *
   * @param cLastAccessDate
   *          The new LastAccessDate value.
   */
  public void setLastAccessDate(Calendar cLastAccessDate)
  {
    _bbAttributes.setCalendar("LastAccessDate", cLastAccessDate);
  }

  /**
   * @return The child courseId
   */
  public Id getChildCourseId()
  {
    return _bbAttributes.getSafeId("ChildCourseId");
  }

  /**
   * Sets the childCourseId
   *
   * @param courseId
   */
  public void setChildCourseId(Id courseId)
  {
    _bbAttributes.setId("ChildCourseId", courseId);
  }

  /**
   * Accessor for the user that this course membership models a record for. If the user is not set, the user key can be
   * obtained from the CourseMembership object using the getUserId method.
   *
   * @return The internal User being stored by the CourseMembership.
   */
  public User getUser()
  {
    return (User)_bbAttributes.getObject("User");
  }

  /**
   * Set the internal User for this CourseMembership.
   *
   * @param user
   *          The user to be set.
   */
  public void setUser(User user)
  {
    // The user id is copied from the user, so the two always agree after this call. A null user
    // fails here, before anything is stored.
    this.setUserId(user.getId());
    _bbAttributes.setObject("User", user);
  }

  /**
   * Accessor for the batch UID of this course membership.
   *
   * @return The batch UID.
   */
  public String getBatchUID()
  {
    return _bbAttributes.getSafeString("BatchUID");
  }

  /**
   * Set the batch UID of this course membership.
   *
   * @param batchUID
   *          The batch UID.
   */
  public void setBatchUID(String batchUID)
  {
    _bbAttributes.setString("BatchUID", batchUID);
  }

  /**
   * Color index value to be used for a course. By default the value is -1 which reverts back to an automatically assigned color.
   *
   * @return a positive colorIndex, or COLOR_INDEX_NOT_DEFINED when no color is assigned.
   */
  public int getColorIndex()
  {
    Integer color = _bbAttributes.getInteger("ColorIndex");
    // A stored value of 0 or less, including the constructor default of 0, is reported as
    // COLOR_INDEX_NOT_DEFINED. For example, a stored 0 reads back as -1.
    if (color != null && color > 0)
      return color.intValue();
    else
      return COLOR_INDEX_NOT_DEFINED;
  }

  /**
   * Set a color index value to be used for a course. COLOR_INDEX_NOT_DEFINED reverts back to an automatically assigned color;
   * smaller values are rejected.
   *
   * @param colorIndex
   */
  public void setColorIndex(int colorIndex) throws IllegalArgumentException
  {
    // Accepts -1 and 0 as well as positive values. Both -1 and 0 later read back as
    // COLOR_INDEX_NOT_DEFINED.
    if (colorIndex < COLOR_INDEX_NOT_DEFINED)
      throw new IllegalArgumentException("colorIndex must be greater than " + (COLOR_INDEX_NOT_DEFINED) + ", was " + colorIndex);

    _bbAttributes.setInteger("ColorIndex", colorIndex);
  }

  /**
   * Indicate whether this course is hidden from a user's "Course List".
   *
   * @return true if the user hides this course from their "Courses List" else return false
   */
  public boolean getIsCourseHiddenFromUser()
  {
    return _bbAttributes.getSafeBoolean("UserHasHidden");
  }

  /**
   * Manually hides or show this course to user's 'Course' list.
   *
   * @param isCourseHidden
   */
  public void setCourseHiddenFromUser(boolean isCourseHidden)
  {
    _bbAttributes.setBoolean("UserHasHidden", isCourseHidden);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }


  /*
   * (non-Javadoc)
   * @see blackboard.data.Validatable#validate()
   */
  @Override
  public void validate() throws ValidationException
  {
    final ValidationException ve = new ValidationException();

    final Id iCourseId = getCourseId();
    final Id iUserId = getUserId();

    if (iCourseId.equals(Id.UNSET_ID))
    {
      ve.addWarning(new ValidationWarning("Required field not set", "CourseId value must be set."));
    }

    if (iUserId.equals(Id.UNSET_ID))
    {
      ve.addWarning(new ValidationWarning("Required field not set", "UserId value must be set."));
    }

    // An invalid data source id is replaced with data source key 2 rather than being reported.
    // This happens even if validation then fails on the user or course id.
    final Id dsId = getDataSourceId();
    if (!Id.isValid(dsId))
    {
      setDataSourceId(Id.toId(BbDataSource.DATA_TYPE, 2));
    }

    Integer displayOrder = getDisplayOrder();
    Role role = getRole();


    // A display order is kept only when it is at least 1 and the role is neither student nor
    // guest. In every other case it is cleared to null, so for example 0 becomes null.
    if ( (displayOrder != null && displayOrder < 1)
            || RoleUtil.isStudentRole(role) || RoleUtil.isGuestRole(role))
    {
      displayOrder = null;
      setDisplayOrder(displayOrder);
    }

    // The missing-field warnings are collected first so that one exception reports both the course
    // id and the user id when both are unset.
    if(ve.getWarnings().size() > 0)
    {
      throw ve;
    }

  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if(( o == null ) || ( getClass() != o.getClass() ))
    {
      return false;
    }

    final CourseMembership that = (CourseMembership) o;

    // Two memberships are equal when their own id, course id and user id all match. Two unsaved
    // memberships for the same user and course, both with an unset id, are therefore equal.
    return new EqualsBuilder().append(getId(), that.getId()).append(getCourseId(), that.getCourseId()).append(getUserId(), that.getUserId()).isEquals();
  }

  /*
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Uses the same three fields as equals, so equal objects produce equal hash codes.
    return new HashCodeBuilder().append(getId()).append(getCourseId()).append(getUserId()).toHashCode();
  }

  /**
   * This enumeration represents all of the role buckets supported in CourseMembership.
   *
   */
  public enum RoleBucket
  {
    /**
     * Equivalent to null in CourseMembership.Role.
     */
    UNSET(""),
    /**
     * User is a teaching instructor.
     */
    TEACHING("TEACHING"),
    /**
     * User is a non-teaching instructor.
     */
    SUPPORTING("SUPPORTING"),
    /**
     * User is taking the course ( CourseMembership.Role.Student).
     */
    TAKING("TAKING"),
    /**
     * User is visiting the course (CourseMembership.Role.Guest).
     */
    VISITING("VISITING"),
    /**
     * Represents any RoleBucket is not supported
     */
    NOT_SUPPORTED("ROLEBUCKET_NOT_SUPPORTED");

    private final String _roleBucket;

    private RoleBucket(String roleBucket)
    {
      _roleBucket = roleBucket;
    }

    @Override
    public String toString()
    {
      return _roleBucket;
    }

    /**
     * Returns a RoleBucket based on the input String given.
     *
     * @param target
     *          String that is one of the values of RoleBucket.
     * @return a valid RoleBucket. If the String is null, RoleBucket.UNSET is returned; if it isn't a valid RoleBucket,
     *         RoleBucket.NOT_SUPPORTED is returned.
     */
    public static RoleBucket fromString(String target)
    {
      if (null == target)
        return UNSET;

      // Surrounding whitespace is ignored. An empty or blank string matches UNSET, whose value is
      // "".
      target = target.trim();
      for (RoleBucket roleBucket : RoleBucket.values())
      {
        if (roleBucket.toString().equals(target))
        {
          return roleBucket;
        }
      }
      return NOT_SUPPORTED;
    }

    public static RoleBucket fromCourseRole(CourseRole role)
    {
      if(null == role)
        return UNSET;

      // Any role that acts as an instructor is TEACHING, and this check runs before the identifier
      // checks. Any other role that is not student or guest falls to SUPPORTING.
      if (role.isActAsInstructor())
        return TEACHING;
      else if (role.getIdentifier().equals(CourseRole.Ident.Student.getIdentifier()))
        return TAKING;
      else if (role.getIdentifier().equals(CourseRole.Ident.Guest.getIdentifier()))
        return VISITING;
      else
        return SUPPORTING;
    }

    /**
     * List that defines an order of roles
     * 0 - Teaching
     * 1 - Supporting
     * 2 - Taking
     * 3 - Visiting
     * @return List of buckets.
     */
    public static List<RoleBucket> getSortList()
    {
      List<RoleBucket> sortList = new ArrayList<RoleBucket>();

      // The list order is the display order. Its position index is the sort key, and UNSET and
      // NOT_SUPPORTED are not included.
      sortList.add(RoleBucket.TEACHING);
      sortList.add(RoleBucket.SUPPORTING);
      sortList.add(RoleBucket.TAKING);
      sortList.add(RoleBucket.VISITING);

      return sortList;
    }

  }

  @JsonSerialize(using = blackboard.data.course.CourseMembership.Role.Serializer.class)
  @JsonDeserialize(using = blackboard.data.course.CourseMembership.Role.DeserializerFactory.class)
  public static final class Role extends BbEnum implements Entitled, Serializable
  {

    /** Serial version UID. */
    private static final long serialVersionUID = -7082818407700724735L;

    /**
     * This member represents a user that is an Instructor in a particular course.
     */
    public static final Role INSTRUCTOR = new Role("INSTRUCTOR", 0, CourseRole.Ident.Instructor.getIdentifier());

    /**
     * This member represents a user that is an Teaching Assistant in a particular course.
     */
    public static final Role TEACHING_ASSISTANT = new Role("TEACHING_ASSISTANT", 10, CourseRole.Ident.TeachingAssistant.getIdentifier());

    /**
     * This member represents a user that is a Course Builder in a particular course.
     */
    public static final Role COURSE_BUILDER = new Role("COURSE_BUILDER", 20, CourseRole.Ident.CourseBuilder.getIdentifier());

    /**
     * This member represents a user that is a Grader in a particular course.
     */
    public static final Role GRADER = new Role("GRADER", 30, CourseRole.Ident.Grader.getIdentifier());

    /**
     * This member represents a user that is a Student in a particular course.
     */
    public static final Role STUDENT = new Role("STUDENT", 40, CourseRole.Ident.Student.getIdentifier());

    /**
     * This member represents a user that is a Guest in a particular course.
     */
    public static final Role GUEST = new Role("GUEST", 50, CourseRole.Ident.Guest.getIdentifier());

    /**
     * This member represents a null (non-existent) Role. It is an alias of STUDENT.
     */
    public static final Role NONE = (Role) defineAlias(STUDENT);

    /**
     * This member represents the 'default' course role.
     */
    public static final Role DEFAULT = (Role) defineDefault(STUDENT);

    private final int _precedence;
    private final String _identifier;

    private CourseRole _dbRole = null;

    /**
     * Constructor.
     *
     * @param enumFieldName
     * @param precedence
     * @param identifier
     */
    public Role(String enumFieldName, int precedence, String identifier)
    {
      super(enumFieldName);
      _precedence = precedence;
      _identifier = identifier;
    }

    /**
     * Compares role precedence.
     *
     * @param role
     * @return a negative value, zero, or a positive value if this role has priority over role, is equal to role, or has
     *         lesser importance than role.
     */
    public int comparePrecedence(Role role)
    {
      // Lower precedence values outrank higher ones. For example, INSTRUCTOR (0) compared with
      // STUDENT (40) gives -40, so INSTRUCTOR takes priority.
      return _precedence - role._precedence;
    }

    /**
     * Returns the entitlements assigned to this role.
     *
     * @return entitlements for role
    */
    @Override
    public Entitlements getEntitlements()
    {
      return SecurityDbUtil.getEntitlementDbLoader().loadByCourseRole(this);
    }

   /**
     * Return the DB backing for this course role object
     */

    public CourseRole getDbRole(){
      // The database role is loaded lazily and kept on this instance. If the load fails, the error
      // is logged, the method returns null, and the next call tries again.
      if (_dbRole == null ){
        try {
          _dbRole = CourseRoleDbLoader.Default.getInstance().loadByCourseRole(this);
        } catch (PersistenceException e) {
          LogServiceFactory.getInstance().logError("Failed to find db backing role for " + _identifier, e);
        }
      }
      return _dbRole;
    }

    /**
     * Return the system role objects for the course
     */
    public static Role[] getAllCourseRoles() {
      return getValues(); //use the cache when reading the CourseRole's from the DB.
    }

    /**
     * Return the system role objects for the course
     */
    public static Role[] getValues()
    {
        return getValues(false);
    }

    /**
     *  Refresh the Context cache (when role's are added after startup).
     *
     * @return a fresh list of CourseRoles
     */
    private static List<CourseRole> refreshRemoveableRolesCache() throws PersistenceException {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      List<CourseRole> newRoles = CourseRoleDbLoader.Default.getInstance().loadRemovable();
      // The fresh list replaces the cached one in the current context only.
      ctx.setAttribute(REMOVABLE_ROLES_KEY, newRoles);
      return newRoles;
    }

    /**
     * Return the the system roles PLUS the db-backed course role objects for the course.
     */
    public static Role[] getValues(boolean forceReload)
    {
      // The result always starts with the fixed system roles. Roles loaded from the database are
      // appended after them with precedence 100, so every one of them ranks below GUEST (50) in
      // comparePrecedence.
      Role[] fixedRoles = (Role[]) BbEnum.getValues(Role.class);

      List<CourseRole> newRoles = null;

      try{
        // When forceReload is true, the database is queried and the context cache is overwritten.
        // Otherwise the cached list is used, and it is loaded only on first use, when the
        // attribute is still null.
        if(forceReload) {
          newRoles = refreshRemoveableRolesCache();
        }
        else {
          Context ctx = ContextManagerFactory.getInstance().getContext();
          newRoles = (List<CourseRole>)ctx.getAttribute(REMOVABLE_ROLES_KEY);
          if(newRoles == null)
          {
            newRoles = refreshRemoveableRolesCache();
          }
        }
      }
      catch (PersistenceException pe)
      {
        // errors are only logged when not running in a remote client
        boolean runningInRemoteClient = false;
        try {
          // Any failure while reading the context is ignored, and the error is then treated as
          // local, so it is logged.
          runningInRemoteClient = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getIsRemote();
        }
        catch (Exception e)
        {
          // never mind
        }

        if ( !runningInRemoteClient )
          LogServiceFactory.getInstance().logError("Error loading additional CourseRole objects", pe);
      }

      if ( newRoles == null || newRoles.isEmpty() ) {
        // no non-System course roles found
        return fixedRoles;
      }
      else {
        ArrayList<Role> roles = new ArrayList<Role>();
        for (Role role : fixedRoles )
          roles.add(role);
        for (CourseRole role : newRoles )
          roles.add(new Role(role.getIdentifier(), 100, role.getIdentifier()));

        return roles.toArray(new Role[roles.size()]);
      }
    }

    /**
     * Clear the cached removable roles (re-fetched on next request)
     */
    public static void clearContextRoleCache()
    {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      // Setting the attribute to null makes the next getValues call reload from the database.
      ctx.setAttribute(REMOVABLE_ROLES_KEY, null);
    }

    /**
     * Return the Role enum type
     */
    public static Role fromExternalString(String externalString) throws IllegalArgumentException
    {
      try{
        return (Role) BbEnum.fromExternalString(externalString, Role.class);
      } catch (IllegalArgumentException iae) {
        // Falls back to the text after the last ':' in the external string, or to the whole string
        // when there is no ':'. With the default behaviour, this never fails and always returns a
        // Role.
        String fieldName = externalString.substring(externalString.lastIndexOf(':') + 1);
        return mapToUserCourseRole(fieldName);
      }
    }

    // return the db-backed role object with the identifier specified
    public static Role fromIdentifier(String identifier)
    {
      // Tries the cached role list first. Only on a miss does it force a reload from the database,
      // so roles added after startup can still be resolved.
      Role role = getIdentifier(identifier, getValues());

      if(role == null)
      {
        role = getIdentifier(identifier, getValues(true));
      }
      
      return role;
    }

    // retrieve the role for the identifier from the collection of roles passed
    private static Role getIdentifier(String identifier, Role[] roles)
    {
      for (Role role : roles)
      {
        // Matching ignores case, so "student" and "STUDENT" resolve to the same role.
        if ( StringUtil.isEqualIgnoreCase(role.getIdentifier(), identifier))
          return role;
      }

      return null;
    }

    /**
     * Return the Role enum type
     */
    public static Role fromFieldName(String fieldName) throws IllegalArgumentException
    {
      return (Role) fromFieldName(fieldName, Role.class);
    }

    /**
     * Return the Role enum type
     */
    public static BbEnum fromFieldName(String fieldName, Class<?> enumClass) throws IllegalArgumentException
    {
      return fromFieldName(fieldName, enumClass, false);
    }

    /**
     * Return the Role enum type
     */
    public static BbEnum fromFieldName(String fieldName, Class<?> enumClass, boolean returnDefault) throws IllegalArgumentException
    {
      try{
        return BbEnum.fromFieldName(fieldName, enumClass, returnDefault);
      } catch (IllegalArgumentException ie) {
        // When the BbEnum lookup rejects the name, it is treated as a role identifier. With
        // returnDefault set to false, this can return null instead of throwing.
        return mapToUserCourseRole(fieldName, returnDefault);
      }
    }

    /**
     * Return the identifier for the Role enum type
     */
    public String getIdentifier()
    {
      return _identifier;
    }



    public static Role mapToUserCourseRole(String identifier)
    {
      return mapToUserCourseRole(identifier, true);
    }

    /**
     * Resolves an identifier to a Role in three stages. First it checks the fixed roles and the
     * cached removable roles, ignoring case. If nothing matches and returnDefault is true, it
     * builds an unsaved Role from the identifier without going to the database. Otherwise it loads
     * the role by identifier and returns null when it is absent or the load fails.
     */
    public static Role mapToUserCourseRole(String identifier, boolean returnDefault)
    {
      //High performance lookup for the common course roles
      Role[] builtinRoles = getValues();
      for(Role role : builtinRoles)
      {
        if( role.getIdentifier().equalsIgnoreCase(identifier))
          return role;
      }

      //Fall back to a role built from the identifier
      if(returnDefault)
      {
        // This Role is not checked against the database. Any string, including null, becomes a
        // role whose field name and identifier are that string, with precedence 100.
        return new Role(identifier, 100, identifier);
      }

      //Otherwise query for identifer, and cache the result if non-null
      try
      {
        CourseRole customRole = CourseRoleDbLoader.Default.getInstance().loadByIdentifier(identifier);

        if(customRole == null )
          return null;

        Role newRole = new Role(customRole.getIdentifier(), 100, customRole.getIdentifier());

        //Update the context cache
        Context ctx = ContextManagerFactory.getInstance().getContext();
        // The new role is added to the list that is already cached, not to a copy. If nothing has
        // been cached yet, the role is not stored, and the next getValues call loads the full
        // list.
        List<CourseRole> newRoles = (List<CourseRole>)ctx.getAttribute(REMOVABLE_ROLES_KEY);
        if(newRoles != null)
        {
          newRoles.add(customRole);
        }

        return newRole;

      } catch (KeyNotFoundException e) {
        // An unknown identifier is an expected result here, so it returns null without logging.
        // Other persistence failures are logged and also return null.
        return null; //Absorb this exception

      } catch (PersistenceException e) {
        LogServiceFactory.getInstance().logError(String.format("Failed attempt to map a non-existent custom course role with identifier [%s]", identifier), e);
      }

      return null;
    }

    @Override
    public boolean equals(Object obj)
    {
      // Equality, hashing and ordering all use only the field name. Precedence and identifier are
      // ignored, so two roles with the same field name are equal even if their identifiers differ.
      if(obj!=null&&obj instanceof Role){
        return ((Role) obj).toFieldName().equals(this.toFieldName());
      }else{
        return false;
      }
    }

    @Override
    public int compareTo(Object obj)
    {
      if(obj == null){
        return 1;}
      Role target = (Role)obj;
      // Orders roles alphabetically by field name. Use comparePrecedence to order by importance.
      return  this.toFieldName().compareTo(target.toFieldName());
    }

    @Override
    public int hashCode()
    {
      return this.toFieldName().hashCode();
    }

    public static class Serializer extends
        JsonSerializer<Role>
    {
      @Override
      public void serialize(Role value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
          JsonProcessingException
      {
        // The JSON value is the role identifier, not the field name. The deserializer reads it
        // back through fromIdentifier.
        jgen.writeString(value.getIdentifier());
      }
    }

    public static class RoleDeserializer extends
        blackboard.base.BbEnum.Deserializer
    {
      public RoleDeserializer(Class<Role> courseRoleClass)
      {
        super(courseRoleClass);
      }

      @Override
      public BbEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws JsonParseException, IOException
      {
        BbEnum result = null;
        try
        {
          // Exceptions during lookup are swallowed so that a missing role and a failed lookup both
          // produce the same IllegalArgumentException below.
          result = Role.fromIdentifier(jp.getText());
        }
        catch (SecurityException | IllegalArgumentException e)
        {
          result = null;
        }

        if (result == null)
        {
          throw new IllegalArgumentException(String.format("could not deserialize %s into a Course Role", jp.getText()));
        }
        return result;
      }

    }

    public static class DeserializerFactory extends
        blackboard.base.BbEnum.DeserializerFactory
    {
      @Override
      public JsonDeserializer<BbEnum> createContextual(DeserializationContext ctxt, BeanProperty property)
          throws JsonMappingException
      {
        // Every property gets the same Role-specific deserializer, whatever its declared type.
        return new RoleDeserializer(Role.class);
      }

    }

  }

  /**
   * Holder class for Bb system course membership count. This is trivial storage object to facilitate a map of Course Role and communicating their
   * membership counts in a single function.
   */

  public static final class CourseMembershipCount
  {
    private Long count;
    private CourseRole.Ident courseRoleIdent;
    private String ident;
    private CourseRole courseRole;

    /**
     * @return the count
     */
    public Long getCount()
    {
      return count;
    }

    /**
     * @param count
     *          the count to set
     */
    public void setCount(Long count)
    {
      this.count = count;
    }

    /**
     * @return the courseRoleIdent
     */
    public CourseRole.Ident getCourseRoleIdent()
    {
      return courseRoleIdent;
    }

    /**
     * @param courseRoleIdent
     *          the courseRoleIdent to set
     */
    public void setCourseRoleIdent(CourseRole.Ident courseRoleIdent)
    {
      this.courseRoleIdent = courseRoleIdent;
    }

    public CourseRole getCourseRole()
    {
      return courseRole;
    }

    public void setCourseRole(CourseRole courseRole)
    {
      this.courseRole = courseRole;
    }

    /**
     * @return the ident
     */
    public String getIdent()
    {
      return ident;
    }

    /**
     * @param ident
     *          the ident to set
     */
    public void setIdent(String ident)
    {
      this.ident = ident;
    }
  }

  /**
   * This enum represents the different states for due date exceptions.
   */
  public enum DueDateExceptionType
  {
    Limited, Unlimited, Normal;

    /**
     * Check the surrogate values for an exception, return false for normal
     * @param value surrogate
     * @return true if value is an exception
     */
    public static boolean isExcepted(DueDateExceptionType value)
    {
      // A null value counts as not excepted, the same as Normal.
      return (value != null && value != DueDateExceptionType.Normal);
    }

    /**
     * Convert a integer object to an exception type
     * @param value
     * @return the exception type
     */
    public static DueDateExceptionType fromInteger(Integer value)
    {
      // For example, null gives Normal, 0 or -5 gives Unlimited, and 172800 gives Limited.
      if (null == value)
      {
        return DueDateExceptionType.Normal;
      }
      else if (value <= 0)
      {
        return DueDateExceptionType.Unlimited;
      }

      return DueDateExceptionType.Limited;
    }

    /**
     * Convert the exception into a surogate integer object
     * @param value
     * @return the surrogate integer, or null for a normal due date
     */
    public static Integer toInteger(DueDateExceptionType value)
    {
      if (value == DueDateExceptionType.Limited)
      {
        return DEFAULT_DUE_DATE_EXCEPTION_DURATION;
      }
      else if (value == DueDateExceptionType.Unlimited)
      {
        return 0;
      }

      // Normal and null both produce null, which fromInteger maps back to Normal, so the round
      // trip is consistent.
      return null;
    }
  }
}
