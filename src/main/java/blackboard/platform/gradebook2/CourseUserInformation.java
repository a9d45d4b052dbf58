/*
 * Maps a course_users row, with user, course and child course ids as mapped columns. The member's
 * name parts, role names, user name, student id, limited-grader flag and dates are carried as
 * plain fields. Name getters format the stored name parts through the current locale in one of
 * three styles. getShortNameIncludingCourse loads the child course to append its course id.
 * fixDataType turns a CourseMembership id into an id of this type with the same key, and the id
 * constructor applies it.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
@Table(value="course_users")
public class CourseUserInformation extends AbstractIdentifiable
                                   implements Serializable
{
  private String _title;
  private String _firstName;
  private String _middleName;
  private String _lastName;
  private String _otherName;
  private String _suffix;
  private String _courseRoleName;
  private String _orgRoleName;
  private String _courseRoleIdentifier;
  private String _studentId;
  private String _userName;
  private boolean _isLimitedGrader;
  private Date _lastAccessDate;
  private Date _lastModifyTime;

  @UpdateUse(Use.None)
  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;
  @Column("available_ind")
  private boolean _available;
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  @Column("child_crsmain_pk1")
  @RefersTo(Course.class)
  private Id _childCourseId;
  
  /**
   * Data type of this class; fixDataType rebuilds membership ids with it.
   */
  public final static DataType DATA_TYPE = new DataType(CourseUserInformation.class);

  public CourseUserInformation()
  {
  }

  public CourseUserInformation(Id courseUserId)
  {
    // A membership id is converted so the stored id carries this class's data type. A null id
    // fails in fixDataType when its data type is read.
    setId(fixDataType(courseUserId));
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    this._userId = userId;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    this._title = title;
  }

  public String getMiddleName()
  {
    return _middleName;
  }

  public void setMiddleName(String middleName)
  {
    this._middleName = middleName;
  }

  public String getOtherName()
  {
    return _otherName;
  }

  public void setOtherName(String otherName)
  {
    this._otherName = otherName;
  }

  public String getSuffix()
  {
    return _suffix;
  }

  public void setSuffix(String suffix)
  {
    this._suffix = suffix;
  }

  public String getFirstName()
  {
    return _firstName;
  }

  public void setFirstName(String firstName)
  {
    this._firstName = firstName;
  }

  public String getLastName()
  {
    return _lastName;
  }

  public void setLastName(String lastName)
  {
    this._lastName = lastName;
  }

  public String getUserName()
  {
    return _userName;
  }

  /**
   * Despite the parameter name, this sets the user name string, not _userId.
   */
  public void setUserName(String userId)
  {
    this._userName = userId;
  }
  
  public String getStudentId()
  {
    return _studentId;
  }
  
  public void setStudentId(String id)
  {
    this._studentId = id;
  }
  
  public void setLimitedGrader(boolean isLimitedGrader)
  {
    this._isLimitedGrader = isLimitedGrader;
  }
  
  public boolean getLimitedGrader()
  {
    return _isLimitedGrader;
  }

  public Date getLastAccessDate()
  {
    return _lastAccessDate;
  }

  public void setLastAccessDate(Date lastAccessDate)
  {
    this._lastAccessDate = lastAccessDate;
  }

  public String getExtendedLastName()
  {
    return getFormattedName(BbLocale.Name.EXTENDED_SURNAME);
  }

  public String getFullName()
  {
    return getFormattedName(BbLocale.Name.LONG);
  }
  
  public String getShortName()
  {
    return getFormattedName(BbLocale.Name.SHORT);
  }
  
  public String getFormattedName(BbLocale.Name nameFormat)
  {
    // The locale is looked up on every call rather than stored, so the output follows whatever
    // locale the manager returns at that moment.
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    return locale.formatName(_firstName, _middleName, _lastName, 
                             _title, _otherName, _suffix, nameFormat);
  }
  
  /**
   * If this CourseUserInformation came from a child course,
   * return "short name(course)"
   * 
   * @return the short name, with the child course id appended if present
   */
  public String getShortNameIncludingCourse()
  {
    String name = getShortName();
    
    // Only a valid child course id triggers a load; otherwise the plain short name is returned.
    if (Id.isValid(_childCourseId))
    {
      try
      {
        // The course is loaded on each call. A PersistenceException leaves the name without the
        // suffix instead of failing.
        Course course = CourseDbLoader.Default.getInstance().loadById(_childCourseId);
        // For example, short name S and child course id C101 give S(C101), with no space before
        // the parenthesis.
        name += "(" + course.getCourseId() + ")";
      }
      catch (PersistenceException e)
      {
        // don't add on
      }
    }
    
    return name;
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("\n CourseUserInformation[");
    sb.append("[title:").append(_title).append("]");
    sb.append("[firstName:").append(_firstName).append("]");
    sb.append("[middleName:").append(_middleName).append("]");
    sb.append("[lastName:").append(_lastName).append("]");
    sb.append("[otherName:").append(_otherName).append("]");
    sb.append("[suffix:").append(_suffix).append("]");
    sb.append("[userName:").append(_userName).append("]");
    
    // Only the name parts, user name and row id are printed; roles, dates and the user and course
    // ids are left out.
    sb.append("[courseUserId:").append(getId().getExternalString()).append("] ]");
    
    return sb.toString();
  }

  public boolean isAvailable()
  {
    return _available;
  }

  public void setAvailable(boolean available)
  {
    this._available = available;
  }

  public static Id fixDataType(Id studentId)
  {
    // Only CourseMembership ids are rebuilt, and they must be PkId instances. The key is kept and
    // the data type switched to this class, so a membership id with key 42 becomes an id of this
    // type with key 42. Any other id is returned unchanged.
    if (studentId.getDataType().equals(CourseMembership.DATA_TYPE))
    {
      try
      {
        return Id.generateId(DATA_TYPE, ((PkId)studentId).getKey());
      }
      catch (PersistenceException e)
      {
        // An id generation failure is rethrown unchecked, so this method and the constructor that
        // calls it declare no checked exception.
        throw new RuntimeException(e);
      }
    }
    
    return studentId;
  }

  public Date getLastModifyTime()
  {
    return _lastModifyTime;
  }

  public void setLastModifyTime(Date lastModifyTime)
  {
    this._lastModifyTime = lastModifyTime;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    this._courseId = id;
  }

  public Id getChildCourseId()
  {
    return _childCourseId;
  }

  public void setChildCourseId(Id id)
  {
    this._childCourseId = id;
  }
  
  public String getChildCourseIdentifer()
  {
    Id childCoursePkId = getChildCourseId();
    // Resolves the child course's course id string through the course manager on every call,
    // without caching it.
    return CourseManagerFactory.getInstance().getCourseIdByCoursePkId(childCoursePkId);
  }
  
  public String getCourseRoleName()
  {
    return _courseRoleName;
  }
  
  public void setCourseRoleName(String courseRoleName)
  {
    _courseRoleName = courseRoleName; 
  }
  
  public String getOrgRoleName()
  {
    return _orgRoleName;
  }
  
  public void setOrgRoleName(String orgRoleName)
  {
    _orgRoleName = orgRoleName; 
  }
  
  public String getCourseRoleIdentifier()
  {
    return _courseRoleIdentifier;
  }
  
  public void setCourseRoleIdentifier(String courseRoleIdentifier)
  {
    _courseRoleIdentifier = courseRoleIdentifier; 
  }
  
}
