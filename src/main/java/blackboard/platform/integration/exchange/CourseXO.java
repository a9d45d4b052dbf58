/*
 * Wraps a Course as an exchange object that supplies its id, an internal launch URL built by
 * InternalLaunchHelper, the local institution name, and the tab-group id string for the course's
 * navigation tab. The tab-group lookup checks ContextCachingLoader first and queries TabManager
 * only on a cache miss, then saves the result under the tab handle so later calls skip the query.
 */
package blackboard.platform.integration.exchange;

import blackboard.data.course.Course;
import blackboard.data.navigation.Tab;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.launch.InternalLaunchHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.navigation.tab.TabManager;
import blackboard.platform.navigation.tab.TabManagerFactory;
import blackboard.util.ContextCachingLoader;
import blackboard.util.GeneralUtil;

public class CourseXO implements ExchangeObject 
{

  private Course _course = null;
  
  public CourseXO(Course course) 
  {
    this._course = course;
  }

  @Override
  public Id getId() 
  {
    return _course.getId();
  }

  @Override
  public String getLaunchUrl() throws IntegrationException  
  {
    return InternalLaunchHelper.getInstance().getUrl(this);
  }
  
  public String getInstitutionName()
  {
    return GeneralUtil.getLocalInstitutionName();
  }
  
  public String getTabTabGroupStr()
  {
    try
    {
      TabManager tabMgr = TabManagerFactory.getInstance();
      
      Id tabId = null;

      String coursesHandle = null;
      
      // Community-level courses resolve against the community tab handle, and every other service
      // level against the courses tab.
      if (_course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
      {
        coursesHandle = Tab.TabType.community.getHandle();
      }
      else
      {
        coursesHandle = Tab.TabType.courses.getHandle();
      }  
      
      // A cached value returns at once and skips both the tab lookup and the cache write below.
      String tabTabGrpStr = ContextCachingLoader.getTabTabGroupId(coursesHandle);
      
      if (tabTabGrpStr != null)
      {
        return tabTabGrpStr;
      }
      
      tabId = tabMgr.loadByNavigationItem(coursesHandle).getId();

      tabTabGrpStr = tabMgr.getTabTabGroupIdStr(null, tabId);
  
      if (coursesHandle != null)
      {
        ContextCachingLoader.saveTabTabGroupId(coursesHandle, tabTabGrpStr);
      }
      
      return tabTabGrpStr;
      
    } catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("Unexpected exception", e);
    }
    
    // Reached only when loading the tab fails with PersistenceException; the error is logged and
    // "0" is returned instead of throwing.
    return "0";
   
  }
  

}
