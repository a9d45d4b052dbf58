package blackboard.platform.course;

import blackboard.data.course.Group;
import blackboard.data.course.GroupCode;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.impl.GroupCodeDAO;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.util.ExceptionUtil;

import java.text.Normalizer;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Manager for creating and retrieving group codes.
 */

public class GroupCodeManager
{
  /**
   * Get the group code of a group Id.
   * @param groupId - blackboard.persist.Id
   * @return the group code - String
   */
  public static String getGroupCode(Id groupId)
  {
    try 
    {
      GroupCodeDAO gcDAO = new GroupCodeDAO();
      GroupCode gc = gcDAO.loadByGroupId(groupId);
      return gc.getBatchUID(); 
    } 
    catch (Throwable ex) 
    {
      ExceptionUtil.checkForThreadDeath(ex);
      return null;
    }
  }
  
  public static String getGroupCode(Id groupId, Id courseId)
  {
    try 
    {
      GroupCodeDAO gcDAO = new GroupCodeDAO();
      GroupCode gc = gcDAO.loadByGroupAndCourseId(groupId, courseId);
      return gc.getBatchUID(); 
    } 
    catch (Throwable ex) 
    {
      ExceptionUtil.checkForThreadDeath(ex);
      return null;
    }
  }
  
  /**
   * Get group id based on the group code
   * @param groupCode - String
   * @return group id - blackboard.persist.Id
   */
  public static Id getGroupId(String groupCode, Id courseId) 
  {
    try 
    {
      GroupCodeDAO gcDAO = new GroupCodeDAO();
      GroupCode gc = gcDAO.loadByBatchUIDAndCourseId(cleanString(groupCode), courseId);
      return gc.getGroupId();
    }
    catch (Throwable ex) 
    {
      ExceptionUtil.checkForThreadDeath(ex);
      return null;
    }
  }
  
  /**
   * returns true if a group code exists for a group in a course
   * @param groupId - blackboard.persist.Id
   * @param courseId - blackboard.persist.Id
   * @return True, False
   */
  public static boolean hasGroupCode(Id groupId, Id courseId)
  {
    return (getGroupCode(groupId, courseId) != null);
  }
  
  public static boolean isGroupCode(String groupCode, Id courseId)
  {
    Id gcId = getGroupId(groupCode, courseId);
    return (gcId != null);
  }

  /**
   * Add a group code for a group in a course. Group code must be unique in a
   * course
   * @param groupId - blackboard.persist.Id
   * @param courseId - blackboard.persist.Id
   * @param groupCode - String
   */
  public static void addGroupCode(Id groupId, Id courseId, String groupCode) 
    throws PersistenceException
  {
    try 
    {
      GroupCode gc = new GroupCode();
      GroupCodeDAO gcDAO = new GroupCodeDAO();
      gc.setGroupId(groupId);
      gc.setCourseId(courseId);
      gc.setBatchUID(cleanString(groupCode));
      gcDAO.persist(gc);
    } 
    catch (Throwable ex) 
    {
      ExceptionUtil.checkForThreadDeath(ex);
      throw new PersistenceException("Fail to persist group code", ex);     
    }
  }
  
  /**
   * Generate a new group code for a group
   * @param groupId - blackboard.persist.Id
   * @param courseId - blackboard.persist.Id
   * @return the generated group code - String
   */
  public static String createGroupCode(Id groupId, Id courseId)
  {
    String groupCode = getGroupCode(groupId, courseId);
    if (null != groupCode)
    {
      return groupCode;
    }
    else
    {
      try 
      { 
        BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager(); 
        GroupDbLoader groupDbLoader = (GroupDbLoader) bbPm.getLoader("GroupDbLoader"); 
        Group group = groupDbLoader.loadById(groupId);  
        
        String title = group.getTitle();
        String candidateGroupCode = title.replaceAll(" ", "_gc_");
        String suffix = "";
        int i = 0;
        while(isGroupCode(candidateGroupCode + suffix, courseId))
        {
          suffix = "_gc_" + String.valueOf(i++);
        }
        
        // The uniqueness probe and this insert are separate calls, so a concurrent insert between
        // them is not prevented here.
        addGroupCode(groupId, courseId, candidateGroupCode + suffix);
        
        // Returns the uncleaned form; the stored batch UID is the NFC-normalized, HTML-escaped
        // version.
        return candidateGroupCode + suffix;
      }
      catch (Throwable ex) 
      {
        ExceptionUtil.checkForThreadDeath(ex);
        return null;   
      }
    }
  }
  
  /**
   * Normalizes a string to NFC and escapes HTML special characters
   * @param s - String
   * @return a cleaned string
   */
  private static String cleanString(String s)
  {
    // NFC first, so differently composed forms of the same text end up as the same stored code.
    String clean = Normalizer.normalize(s, Normalizer.Form.NFC);
    
    //escape HTML special characters
    clean = StringEscapeUtils.escapeHtml(clean);
    return clean;
  }
}
