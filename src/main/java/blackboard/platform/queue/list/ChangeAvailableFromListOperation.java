/*
 * Queues and runs a bulk job that sets the availability flag on each user, or each course or
 * organization, returned by a saved search. createTask stores the search URL, the caller's search
 * type, the source type, the target flag and the item count; parseArgs reads the flag back into
 * _isAvailable. getCustomizedRowHandler picks the user or course handler from the search type.
 * Each handler reloads the record by id, ignoring row status, and records a failure if the record
 * can't be modified. Otherwise it sets the flag and persists the record, reporting a validation
 * failure as a failed status.
 */
package blackboard.platform.queue.list;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ChangeAvailableFromListOperation extends IterativeHandlerOperation
{
  private static final String AVAILABLE_ARG = "isAvailable";
  private static final String TYPE_CODE = "ChangeAvailableFromList";
  /**
   * Stays false until parseArgs runs. Boolean.parseBoolean also gives false when the argument is
   * missing.
   */
  private boolean _isAvailable;
  
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  public String getDisplayName()
  {
    return super.getDisplayName() + ": Change Availability";
  }
  
  protected RowHandler getCustomizedRowHandler()
  {
    // The comparison ignores case. "USER" and "COURSE" each get their own handler, and any other
    // search type yields null.
    if(_searchType.equalsIgnoreCase("USER"))
      return new UserListQueryRowHandler();
    else  if(_searchType.equalsIgnoreCase("COURSE")) 
      return new CourseListQueryRowHandler();
    else
      return null;
  }
  
  protected String getResultSummarize()
  {
    return getResultSummarize(null);
  }
  
  private String getResultSummarize(String strLocale)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("admin", strLocale);
    StringBuilder message = new StringBuilder("admin.selectAll.changeAvailable.task.resultMessage");
    // For example, "USER" with true gives
    // "admin.selectAll.changeAvailable.task.resultMessage.users.available". Any other search type
    // gets ".courseOrgs".
    message.append(_searchType.equalsIgnoreCase("USER") ? ".users" : ".courseOrgs");
    message.append(_isAvailable ? ".available" : ".unavailable");
    String[] param = new String[] { String.valueOf(_successCount),
                                    String.valueOf(_failedCount) };
    return bundle.getString(message.toString(), param);
  }

  public String getStatusSummary(String strLocale)
  {
    return getResultSummarize(strLocale);
  }

  protected void parseArgs() throws PersistenceException
  {
    super.parseArgs();
    _isAvailable = Boolean.parseBoolean(_argMap.get(AVAILABLE_ARG));
  }  
  
  protected static Map<String, String> createArgs(String selectAllSearchUrl, String searchType, String sourceType,
      boolean isAvailable, int originalItemsCount)
  {
    Map<String, String> args = createArgs(selectAllSearchUrl, searchType, sourceType, originalItemsCount);
    // The flag is stored as the string "true" or "false", which parseArgs turns back into a
    // boolean.
    args.put(AVAILABLE_ARG, String.valueOf(isAvailable));
    return args;
  }
  
  /**
   * Unlike the other createTask methods in this document, the search type comes from the caller
   * and decides at run time which row handler is used.
   */
  public static QueueTask createTask(String selectAllSearchUrl, String searchType, Id userId, String sourceType,
                                      boolean isAvailable, int originalItemsCount) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    task.setTitle("Change availability: " + searchType);
    task.setType(TYPE_CODE);
    
    Map<String,String> argMap = createArgs(selectAllSearchUrl, searchType, sourceType, isAvailable, originalItemsCount);
    
    task.setArguments(ObjectSerializer.serializeObject(argMap));
    
    task.setInitiatorUserId(userId);

    
    return task;
  }
  
  private class UserListQueryRowHandler implements RowHandler
  {
    /**
     * init runs only on the first row, using that row's query container and result set; later rows
     * reuse that binding.
     */
    private DbBbObjectMapUnmarshaller _userUnmarshaller = new DbBbObjectMapUnmarshaller(_userMap, "u");
    private boolean isInitialed = false;
    
    public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      if(!isInitialed){
        _userUnmarshaller.init(query.getContainer(), rst);
        isInitialed = true;
      }
      
      User user_old = (User) _userUnmarshaller.unmarshall();
      // Only the unmarshalled id is used. The user is reloaded, ignoring row status, so the check
      // and the update apply to the stored record.
      User user = UserDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(user_old.getId());

      if(!isUserModifiable(user))
      {
        // A user that can't be modified gets a failure status under the user name and the
        // "changeAvailable" argument, and is returned rather than null.
        updateStatus(user.getUserName(),
                     false,
                     null,
                     false,
                     "changeAvailable");
        
        return user;
      }
        
      user.setIsAvailable(_isAvailable);
      try {
        // Only ValidationException is caught here, so a PersistenceException from persist leaves
        // processRow.
        UserDbPersister.Default.getInstance().persist(user);
      } catch(ValidationException e) {
        updateStatus(user.getUserName(), false, e.getMessage());
        LogServiceFactory.getInstance().logError("Error processing Change availability: user" + user.getId().toExternalString(), e);
        
        return null;
      }
      
      // Success is reported under the user name.
      updateStatus(user.getUserName(),
        true);
      
      return user;
    }
    
  }
  
  private class CourseListQueryRowHandler implements RowHandler
  {
    private DbBbObjectMapUnmarshaller _courseUnmarshaller = new DbBbObjectMapUnmarshaller(_courseMap, "cm");
    
    public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      // Unlike the user handler, this one calls init again on every row.
      _courseUnmarshaller.init(query.getContainer(), rst);
      Course course_old = (Course) _courseUnmarshaller.unmarshall();
      Course course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(course_old.getId());
      
      if(!isCourseModifiable(course))
      {
        // The failure for a course that can't be modified is keyed by its external id, while the
        // two updateStatus calls below use the title.
        updateStatus(course.getId().toExternalString(),
                     false,
                     null,
                     false,
                     "changeAvailable");
        
        return course;
      }
      
      course.setIsAvailable(_isAvailable);
      try{
        // Only a validation failure is reported and turned into a null return; other persistence
        // errors propagate.
        CourseDbPersister.Default.getInstance().persist(course);
      } catch(ValidationException e) {
        updateStatus(course.getTitle(),false, e.getMessage());
        LogServiceFactory.getInstance().logError("Error processing Change availability: course" + course.getId().toExternalString(), e);
        
        return null;
      }
      
      updateStatus(course.getTitle(),
        true);
      
      return course;
    }
    
  }

}
