/*
 * Holds the settings of one wiki as a mutable value object, implementing both the course and the
 * group wiki interfaces so the same instance can be handed to either kind of LearnWikiService
 * method. Most members just store and return a field. The two String setters turn text into
 * platform ids, the course one by a database lookup and the group one by building the id directly.
 * getGroup loads the group again on each call from the stored group id. The three flags are kept
 * as primitive booleans behind Boolean accessors.
 */
package blackboard.platform.wiki;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.util.Calendar;

public class LearnWikiImpl implements LearnWiki, GroupLearnWiki{

  private String _name;
  private FormattedText _description;

  private Id _courseId;
  private Id _groupId;

  private Calendar _startDate;
  private Calendar _endDate;

  //flags
  private boolean _readOnly;
  /**
   * Stored as a primitive, so the Boolean setters unbox their argument; passing null to any of
   * them throws NullPointerException.
   */
  private boolean _commentReadOnly;
  /**
   * Only reachable through the GroupLearnWiki accessors; defaults to false until set.
   */
  private boolean _groupViewableOnly;
  private boolean _available;

  //wiki content id
  private String _idString;
  private String _uniqueIdentifier;

  @Override
  public void setIdString(String idString)
  {
    _idString = idString;
  }

  @Override
  public String getIdString()
  {
    return _idString;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public void setName(String name)
  {
    _name = name;
  }

  @Override
  public FormattedText getDescription()
  {
    return _description;
  }

  @Override
  public void setDescription(FormattedText description)
  {
    _description = description;
  }

  @Override
  public Id getCourseId()
  {
    return _courseId;
  }

  @Override
  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  @Override
  public Id getGroupId()
  {
    return _groupId;
  }

  @Override
  public void setGroupId(Id groupId)
  {
    _groupId = groupId;
  }

  @Override
  public Calendar getStartDate()
  {
    return _startDate;
  }

  @Override
  public Calendar getEndDate()
  {
    return _endDate;
  }

  @Override
  public Boolean getIsReadOnly()
  {
    return _readOnly;
  }

  @Override
  public void setIsReadOnly(Boolean readOnly)
  {
    _readOnly = readOnly;
  }

  @Override
  public Boolean getIsCommentReadOnly()
  {
    return _commentReadOnly;
  }

  @Override
  public void setIsCommentReadOnly(Boolean commentReadOnly)
  {
    _commentReadOnly = commentReadOnly;
  }

  @Override
  public Boolean getIsGroupViewableOnly()
  {
    return _groupViewableOnly;
  }

  @Override
  public void setIsGroupViewableOnly(Boolean groupViewableOnly)
  {
    _groupViewableOnly = groupViewableOnly;
  }

  @Override
  public void setIsAvailable(boolean available)
  {
    _available = available;
  }

  @Override
  public boolean getIsAvailable()
  {
    return _available;
  }

  /**
   * Takes the course's text course id, not a primary key; the course is loaded so that its real Id
   * is what gets stored.
   */
  public void setCourseId(String courseIdStr) throws PersistenceException
  {
    if(StringUtil.isEmpty(courseIdStr))
    {
      // Null and empty strings are rejected before any database access happens.
      throw new IllegalArgumentException("Invalid CourseId: courseIdStr=" + courseIdStr);
    }

    Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseIdStr);
    // Replaces any Id set earlier through the Id overload of setCourseId.
    _courseId = course.getId();
  }

  /**
   * Unlike setCourseId(String), this builds the group Id straight from the text without looking
   * the group up, so an unknown group is only noticed later by getGroup.
   */
  public void setGroupId(String groupIdStr) throws PersistenceException
  {
    if(StringUtil.isEmpty(groupIdStr))
    {
      throw new IllegalArgumentException("Invalid GroupId: groupIdStr=" + groupIdStr);
    }

    _groupId = Id.generateId(Group.DATA_TYPE, groupIdStr);
  }

  @Override
  public void setStartDate(Calendar startDate)
  {
    _startDate = startDate;
  }

  @Override
  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }

  /**
   * Returns null when no valid group id is set or when the group cannot be found; the missing key
   * is logged instead of being thrown.
   */
  @Override
  public Group getGroup()
  {
    Group group = null;
    if(Id.isValidPkId(_groupId))
    {
      try
      {
        group = GroupDAO.get().loadById(_groupId);
      }
      catch(KeyNotFoundException e)
      {
        LogServiceFactory.getInstance().logError("Could not load group with id: " + _groupId.toExternalString(), e);
      }
    }

    return group;
  }

  @Override
  public String getUniqueIdentifier()
  {
    return _uniqueIdentifier;
  }
}
