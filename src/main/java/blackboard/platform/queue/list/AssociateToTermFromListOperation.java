/*
 * Queues and runs a bulk job that attaches each course row returned by a saved search to one term.
 * createTask builds a QueueTask whose serialized argument map holds the search URL, the fixed
 * search type "COURSE", the source type, the term id and the item count. When the task runs,
 * parseArgs restores the term id into _strTermId, and getCustomizedRowHandler returns a handler
 * that reloads each course, skips it if it can't be modified, and asks the term manager to link
 * it. The handler reads _strTermId, which only parseArgs sets. The result text comes from the
 * "admin" bundle, filled with the success and failure counts.
 */
package blackboard.platform.queue.list;

import blackboard.data.course.Course;
import blackboard.persist.CourseTypes;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.term.Term;
import blackboard.platform.term.TermManager;
import blackboard.platform.term.TermManagerFactory;
import blackboard.util.ObjectSerializer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class AssociateToTermFromListOperation extends IterativeHandlerOperation
{
  /**
   * Key for the term id in the argument map. createArgs writes it and parseArgs reads it back, so
   * both sides must use the same key.
   */
  private static final String TERMID_ARG = "termId";
  /**
   * createTask sets this code on the task and getTypeCode returns it, so the two stay equal.
   */
  private static final String TYPE_CODE = "AssociateToTermFromList";
  private String _strTermId = null;
  
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  public String getDisplayName()
  {
    return super.getDisplayName() + ": AssociateToTerm";
  }
  
  protected RowHandler getCustomizedRowHandler()
  {
    // The comparison ignores case, and only "COURSE" gets a handler; any other search type yields
    // null. createTask always passes "COURSE".
    if(_searchType.equalsIgnoreCase("COURSE")) 
      return new CourseListQueryRowHandler();
    else
      return null;
  }
  
  protected String getResultSummarize()
  {
    return getResultSummarize(null);
  }
  
  /**
   * The no-argument variant passes a null locale straight to getBundle.
   */
  private String getResultSummarize(String strLocale)
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("admin", strLocale);
    StringBuilder message = new StringBuilder("admin.selectAll.associateToTerm.task.resultMessage");
    // The suffix is ".courses" only when the source type equals the COURSES constant's name; any
    // other value gets ".orgs", so COURSES gives
    // "admin.selectAll.associateToTerm.task.resultMessage.courses".
    message.append(_courseSourceType.equals(CourseTypes.COURSES.name()) ? ".courses" : ".orgs");
    // The bundle message receives the success count first, then the failure count.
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
    _strTermId =  _argMap.get(TERMID_ARG); 
  }  
  
  protected static Map<String, String> createArgs(String selectAllSearchUrl, String searchType, String sourceType,
      String termId, int originalItemsCount)
  {
    // The inherited createArgs fills the common keys, and the term id is added on top.
    Map<String, String> args = createArgs(selectAllSearchUrl, searchType, sourceType, originalItemsCount);
    args.put(TERMID_ARG, termId);
    return args;
  }
  
  public static QueueTask createTask(String selectAllSearchUrl, Id userId, String sourceType,
                                     String termId, int originalItemsCount) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    task.setTitle("Associate Term To: " + (sourceType.equals(CourseTypes.COURSES.name()) ? "Courses" : "Orgs" ));
    task.setType(TYPE_CODE);
    
    Map<String,String> argMap = createArgs(selectAllSearchUrl, "COURSE", sourceType, termId, originalItemsCount);
    
    task.setArguments(ObjectSerializer.serializeObject(argMap));
    
    task.setInitiatorUserId(userId);

    
    return task;
  }
  
  private class CourseListQueryRowHandler implements RowHandler
  {
    private DbBbObjectMapUnmarshaller _courseUnmarshaller;
    
    public CourseListQueryRowHandler()
    {
      // "cm" is the column alias prefix the unmarshaller uses when it reads course-map columns
      // from the row.
      _courseUnmarshaller = new DbBbObjectMapUnmarshaller(_courseMap, "cm");
    }
    
    public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException
    {
      TermManager termManager = TermManagerFactory.getInstance();
      Id termId = null;
      
      _courseUnmarshaller.init(query.getContainer(), rst);
      // Only the unmarshalled id is used. The course is reloaded by id, ignoring row status, so
      // the check and the term link work on the stored record.
      Course course_old = (Course) _courseUnmarshaller.unmarshall();
      Course course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus(course_old.getId());
      
      // A course that can't be modified returns null and records no status at all, success or
      // failure.
      if(!isCourseModifiable(course))
        return null;
      
      try{
        
        // The term id string is turned into a Term-typed Id again on each row.
        termId = Id.generateId(Term.DATA_TYPE, _strTermId);
        termManager.addCourseToTerm(course.getId(), termId);
        
      } catch(Exception e) {
        LogServiceFactory.getInstance().logError("Error processing AssiciateTo Term " + _strTermId +
                                                 " to Course: course " + course.getId().toExternalString(), e);
        
        return null;
      }
      
      // Only a successful link reports success, keyed by the course title.
      updateStatus(course.getTitle(),
        true);
      
      return course;
    }
    
  }

}
