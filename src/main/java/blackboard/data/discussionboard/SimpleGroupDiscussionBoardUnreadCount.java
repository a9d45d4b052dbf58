package blackboard.data.discussionboard;

/**
 * Plain holder for one group's unread count. No field is validated, so nulls and negative counts
 * pass through.
 */
public class SimpleGroupDiscussionBoardUnreadCount
{
  String _courseName;
  String _groupName;
  String _groupUrl; 
  int _groupUnreadCount;

  /**
   * The course name is stored with each group entry, alongside the group name and URL.
   */
  public SimpleGroupDiscussionBoardUnreadCount(String courseName, String groupName, String groupUrl, int groupUnreadCount)
  {
    _courseName = courseName;
    _groupName = groupName;
    _groupUrl = groupUrl;
    _groupUnreadCount = groupUnreadCount;
  }

  public int getGroupUnreadCount()
  {
    return _groupUnreadCount;
  }

  public void setGroupUnreadCount(int groupUnreadCount)
  {
    _groupUnreadCount = groupUnreadCount;
  }
  
  public String getCourseName()
  {
    return _courseName;
  }

  public void setCourseName(String courseName)
  {
    _courseName = courseName;
  }

  public String getGroupName()
  {
    return _groupName;
  }

  public void setGroupName(String groupName)
  {
    _groupName = groupName;
  }

  public String getGroupUrl()
  {
    return _groupUrl;
  }

  public void setGroupUrl(String groupUrl)
  {
    _groupUrl = groupUrl;
  }  

}
