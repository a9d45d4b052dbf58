package blackboard.platform.nautilus.internal;

import blackboard.util.ILoggerFactory;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.Serializable;
import java.util.Set;

/**
 * Configuration class for Nautilus Blitz operations. 
 * Carries configuration data for Blitz operations like blitz puts and deletions in a single object.
 *
 */
public class NautilusBlitzConfig implements Serializable
{
  private static final long serialVersionUID = 4484855369623973313L;

  /**
   * Used to create a NautilusBlitzConfig for single-course blitzes
   *
   * @param courseId blitz course id
   * @param blitzDataType used to determine blitz data path
   * @param hostName
   * @param sourceName
   */
  public NautilusBlitzConfig(String courseId, String blitzDataType, String hostName, String sourceName)
  {
    _courseId = courseId;
    _blitzDataType = blitzDataType;
    _hostName = hostName;
    _sourceName = sourceName;
  }

  /**
   * Used to create a NautilusBlitzConfig for multi-course blitzes
   *
   * @param courseIdsSet set of course Ids to blitz
   * @param blitzDataType used to determine blitz data path
   * @param sourceName
   */
  public NautilusBlitzConfig(Set<String> courseIdsSet, String blitzDataType, String sourceName)
  {
    // The caller's set is stored as given, so later changes the caller makes to it show up here.
    _courseIdsSet = courseIdsSet;
    _blitzDataType = blitzDataType;
    _sourceName = sourceName;
  }

  public String getHostName()
  {
    return _hostName;
  }

  public void setHostName(String hostName)
  {
    _hostName = hostName;
  }

  public String getSourceName()
  {
    return _sourceName;
  }

  public void setSourceName(String sourceName)
  {
    _sourceName = sourceName;
  }

  public ILoggerFactory getLoggerFactory()
  {
    return _loggerFactory;
  }

  public void setLoggerFactory(ILoggerFactory loggerFactory)
  {
    _loggerFactory = loggerFactory;
  }

  /** Used to determine blitz data path */
  public String getBlitzDataType()
  {
    return _blitzDataType;
  }

  /** Returns single CourseId or, if not set and only one course id exists in courseIdsSet, stores and returns it. */
  public String getCourseId()
  {
    // Has a side effect: with no single course id and a set of exactly one element, that element
    // is cached in _courseId. With a set of two or more it stays null.
    if (StringUtil.isEmpty(_courseId) && (_courseIdsSet != null && _courseIdsSet.size() == 1))
      _courseId = _courseIdsSet.iterator().next();

    return _courseId;
  }

  /** Returns courseIdsSet, or null if not set. */
  public Set<String> getCourseIdsSet()
  {
    return _courseIdsSet;
  }

  /** Returns courseId(s) as string, for logging; returns null for no courses */
  public String getAllCourseIds()
  {
    String allIds = getCourseId();

    // For a set of two or more the whole set is shown, e.g. "[a, b]"; with one element getCourseId
    // has already returned it.
    if (_courseIdsSet != null && _courseIdsSet.size() > 1)
      allIds =  _courseIdsSet.toString();

    return allIds;
  }

  /** Returns the Blitz task title for job monitoring */
  public String getTaskTitle()
  {
    return _taskTitle;
  }

  public void setTaskTitle(String taskTitle)
  {
    _taskTitle = taskTitle;
  }

  public String getTaskId()
  {
    // Created lazily and kept, so repeated calls return the same id unless setTaskId changes it;
    // an empty string set here is also replaced.
    if(StringUtil.isEmpty(_taskId))
    {
      _taskId = UuidFactory.createUuid();
    }

    return _taskId;
  }

  public void setTaskId(String taskId)
  {
    _taskId = taskId;
  }

  public boolean getCheckUserSettings()
  {
    return _checkUserSettings;
  }

  public void setCheckUserSettings(boolean checking)
  {
    _checkUserSettings = checking;
  }

  private String _taskId;
  /** Used to determine blitz data path */
  private final String _blitzDataType;

  /** CourseId to blitz */
  private String _courseId;

  /** CourseIdsSet to blitz across multiple courses */
  private Set<String> _courseIdsSet;

  /** String name passed by client to specify the host to blitz to */
  private String _hostName;

  /** String name passed by client to specify the source */
  private String _sourceName;

  /** Object used for logging */
  private ILoggerFactory _loggerFactory;

  /** Blitz task title for job monitoring */
  private String _taskTitle;

  /** flag to indicate to check user settings data when processing course(s) */
  private boolean _checkUserSettings = false;
}
