package blackboard.data.discussionboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Unread counts for one course: an overall figure, a course-level figure and one entry per group.
 */
public class SimpleDiscussionBoardUnreadCount
{
  String _courseName;
  String _courseUrl;
  int _totalUnreadCount;
  int _courseUnreadCount;  

  /**
   * No argument is checked, so null names or URLs and negative counts are stored as given.
   */
  public SimpleDiscussionBoardUnreadCount(String courseName, String courseUrl, int totalUnreadCount, int courseUnreadCount)
  {
    _courseName = courseName;
    _courseUrl = courseUrl;
    _totalUnreadCount = totalUnreadCount;
    _courseUnreadCount = courseUnreadCount;
  }

  /**
   * Starts empty. The getter hands out this same list, so callers can add groups to it directly.
   * The setter replaces it, null included.
   */
  List<SimpleGroupDiscussionBoardUnreadCount> groupUnreadCountList = new ArrayList<SimpleGroupDiscussionBoardUnreadCount>();

  public String getCourseName()
  {
    return _courseName;
  }

  public void setCourseName(String courseName)
  {
    _courseName = courseName;
  }

  public String getCourseUrl()
  {
    return _courseUrl;
  }

  public void setCourseUrl(String courseUrl)
  {
    _courseUrl = courseUrl;
  }

  public int getTotalUnreadCount()
  {
    return _totalUnreadCount;
  }

  public void setTotalUnreadCount(int totalUnreadCount)
  {
    _totalUnreadCount = totalUnreadCount;
  }

  public int getCourseUnreadCount()
  {
    return _courseUnreadCount;
  }

  public void setCourseUnreadCount(int courseUnreadCount)
  {
    _courseUnreadCount = courseUnreadCount;
  }

  public List<SimpleGroupDiscussionBoardUnreadCount> getGroupUnreadCountList()
  {
    return groupUnreadCountList;
  }

  public void setGroupUnreadCountList(List<SimpleGroupDiscussionBoardUnreadCount> groupUnreadCountList)
  {
    this.groupUnreadCountList = groupUnreadCountList;
  }

}
