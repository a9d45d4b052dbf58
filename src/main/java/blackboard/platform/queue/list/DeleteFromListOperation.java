/*
 * Deletes the users, courses or organizations, or enrollments that a saved search matches, as a
 * queued task. createTask packs the search URL, search type, source type and item count into a
 * serialized argument map on a QueueTask. When the task runs, getCustomizedRowHandler picks a row
 * handler from the search type. Each row is unmarshalled, checked for whether it may be modified,
 * deleted through its persister and recorded as a success or failure. The success and failure
 * counters held by the base class then fill a localized summary message chosen from the search
 * type and the course source type.
 */
package blackboard.platform.queue.list;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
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

@SuppressWarnings("serial")
public class DeleteFromListOperation extends IterativeHandlerOperation
{
  private static final String TYPE_CODE = "DeleteFromList";

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  @Override
  public String getDisplayName()
  {
    return super.getDisplayName() + ": Delete";
  }

  @Override
  protected RowHandler getCustomizedRowHandler()
  {
    // The search type is compared without regard to case, and any value other than these three
    // yields a null handler.
    if ( _searchType.equalsIgnoreCase( "USER" ) )
    {
      return new UserListQueryRowHandler();
    }
    else if ( _searchType.equalsIgnoreCase( "COURSE" ) )
    {
      return new CourseListQueryRowHandler();
    }
    else if ( _searchType.equalsIgnoreCase( "ENROLL" ) )
    {
      return new EnrollListQueryRowHandler();
    }
    return null;
  }

  @Override
  protected String getResultSummarize()
  {
    // Delegates with a null locale, so the bundle is looked up without naming one.
    return getResultSummarize( null );
  }

  private String getResultSummarize( String strLocale )
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "admin", strLocale );
    StringBuilder message = new StringBuilder( "admin.selectAll.delete.task.resultMessage" );
    // Key suffix example: "user" gives ".users" and "ENROLL" gives ".enrolls". Any other search
    // type falls through to the case-sensitive source type test, where "COURSES" gives ".courses"
    // and everything else gives ".orgs".
    message.append( _searchType.equalsIgnoreCase( "USER" ) ? ".users" : _searchType.equalsIgnoreCase( "ENROLL" ) ? ".enrolls"
        : _courseSourceType.equals( "COURSES" ) ? ".courses" : ".orgs" );
    // Success count then failure count, in the order the message parameters expect them.
    String[] param = { String.valueOf( _successCount ), String.valueOf( _failedCount ) };
    return bundle.getString( message.toString(), param );
  }

  @Override
  public String getStatusSummary( String strLocale )
  {
    return getResultSummarize( strLocale );
  }

  public static QueueTask createTask( String selectAllSearchUrl, String searchType, Id userId, String sourceType, int originalItemsCount ) throws PersistenceException
  {
    // Passes null for the admin-panel flag.
    return createTask( selectAllSearchUrl, searchType, userId, sourceType, originalItemsCount, null );
  }

  public static QueueTask createTask( String selectAllSearchUrl, String searchType, Id userId, String sourceType, int originalItemsCount, String isFromAdminPanel ) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    // The raw search type goes into the title, so "COURSE" gives "Delete : COURSE".
    task.setTitle( "Delete : " + searchType );
    task.setType( TYPE_CODE );

    Map<String, String> argMap = createArgs( selectAllSearchUrl, searchType, sourceType, originalItemsCount, isFromAdminPanel );
    task.setArguments( ObjectSerializer.serializeObject( argMap ) );

    task.setInitiatorUserId( userId );
    return task;
  }

  /**
   * RowHandler implementation that handles the user case: filter and deletes
   * users
   */
  private class UserListQueryRowHandler implements RowHandler
  {
    /**
     * Created once per handler and re-initialised for every row, so one handler instance serves
     * the whole result set.
     */
    private DbBbObjectMapUnmarshaller _userUnmarshaller;

    UserListQueryRowHandler()
    {
      // Reads user columns under the alias "u" of the search query.
      _userUnmarshaller = new DbBbObjectMapUnmarshaller( _userMap, "u" );
    }

    public Object processRow( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
    {
      _userUnmarshaller.init( query.getContainer(), rst );
      User user_old = (User) _userUnmarshaller.unmarshall();

      // reload the user regardless of its row status
      User user = UserDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus( user_old.getId() );
      // An unmodifiable user counts as a failure reported by user name, yet the user is still
      // returned. Only a delete exception returns null.
      if ( !isUserModifiable( user ) )
      {
        updateStatus( user.getUserName(), false, null, false, "delete" );
        return user;
      }
      try
      {
        UserDbPersister.Default.getInstance().delete( user );
      }
      catch ( Exception e )
      {
        // Failures are reported by internal id string but logged with the external id.
        updateStatus( user.getId().toString(), false, e.getMessage() );
        LogServiceFactory.getInstance().logError( "Error processing Delete: user" + user.getId().toExternalString(), e );
        return null;
      }
      updateStatus( user.getId().toString(), true );
      return user;
    }
  }

  /**
   * RowHandler implementation that handles the course case: filter and deletes
   * course
   */
  private class CourseListQueryRowHandler implements RowHandler
  {
    private DbBbObjectMapUnmarshaller _courseUnmarshaller;

    CourseListQueryRowHandler()
    {
      // Reads course columns under the alias "cm".
      _courseUnmarshaller = new DbBbObjectMapUnmarshaller( _courseMap, "cm" );
    }

    public Object processRow( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
    {
      _courseUnmarshaller.init( query.getContainer(), rst );
      Course course_old = (Course) _courseUnmarshaller.unmarshall();
      // reload the course regardless of its row status, same as user case
      Course course = CourseDbLoaderEx.Default_2.getInstance().loadByIdIgnoreRowStatus( course_old.getId() );
      // A skipped course is reported by external id, while a successful delete is reported by
      // title.
      if ( !isCourseModifiable( course ) )
      {
        updateStatus( course.getId().toExternalString(), false, null, false, "delete" );
        return course;
      }

      try
      {
        CourseDbPersister.Default.getInstance().deleteById( course.getId() );
      }
      catch ( Exception e )
      {
        updateStatus( course.getId().toString(), false, e.getMessage() );
        LogServiceFactory.getInstance().logError( "Error processing Delete: course" + course.getId().toExternalString(), e );
        return null;
      }
      updateStatus( course.getTitle(), true );
      return course;
    }

  }

  /**
   * RowHandler implementation that handles the enrollments case: delete
   * enrollments
   */
  private class EnrollListQueryRowHandler implements RowHandler
  {
    private DbBbObjectMapUnmarshaller _courseUserUnmarshaller;

    EnrollListQueryRowHandler()
    {
      // An empty alias, so membership columns are read without a prefix.
      _courseUserUnmarshaller = new DbBbObjectMapUnmarshaller( _courseUserMap, "" );
    }

    public Object processRow( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
    {
      _courseUserUnmarshaller.init( query.getContainer(), rst );
      CourseMembership courseUser = (CourseMembership) _courseUserUnmarshaller.unmarshall();

      // A blocked enrollment is explained by user name and course title, both loaded only for that
      // message. Unlike the user and course handlers, this path returns null.
      if ( !isEnrollModifiable( courseUser ) )
      {
        User user = UserDbLoaderEx.Default_2.getInstance().loadById( courseUser.getUserId() );
        Course course = CourseDbLoader.Default.getInstance().loadById( courseUser.getCourseId() );
        updateDeleteStatus( courseUser.getId().toExternalString(), user.getUserName(), course.getDisplayTitle() );
        return null;
      }

      try
      {
        CourseMembershipDbPersister.Default.getInstance().deleteById( courseUser.getId() );
      }
      catch ( Exception e )
      {
        updateStatus( courseUser.getId().toString(), false, e.getMessage() );
        LogServiceFactory.getInstance().logError( "Error processing Delete: enrollment" + courseUser.getId().toExternalString(), e );
        return null;
      }
      updateStatus( courseUser.getId().toString(), true );
      return courseUser;
    }
  }

  /**
   * Appends a red failure line to the shared result detail and raises the failure count directly
   * instead of going through updateStatus.
   */
  private void updateDeleteStatus( String entityId, String userNickName, String courseName )
  {
    _resultsDetail.append( "<Font color=\"red\">" );
    StringBuilder resultKey = new StringBuilder();
    resultKey.append( _bundle.getString( "admin.selectAll.delete.task.status.failMessage.rmvusers", userNickName, courseName ) );
    _resultsDetail.append( _bundle.getString( resultKey.toString(), entityId ) );
    _resultsDetail.append( "</Font>\r\n" );
    _failedCount++;
  }
}
