/*
 * Enrolls every user that a saved user search matches into one course, with a given role and
 * availability, as a queued task. createTask fixes the search type to "USER" and adds the course
 * id, the availability flag and the role to the base argument map. At run time parseArgs reads
 * them back into fields after the base parsing. The row handler then builds and persists one
 * CourseMembership per user and records each outcome. Finally the success and failure counts fill
 * a localized summary.
 */
package blackboard.platform.queue.list;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.ObjectSerializer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * This class handle the Enroll Operation.
 * 
 */
@SuppressWarnings("serial")
public class EnrollFromListOperation extends IterativeHandlerOperation
{
  /**
   * These argument keys are shared by createArgs, which writes them, and parseArgs, which reads
   * them, so the two must stay in step.
   */
  private static final String COURSE_ID_ARG = "course_id";
  private static final String TYPE_CODE = "EnrollFromList";
  private Id _courseId;

  private static final String AVAILABLE_ARG = "isAvailable";
  private boolean _isAvailable;

  private static final String ROLE_ARG = "role";
  private String _role;

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  @Override
  public String getDisplayName()
  {
    return super.getDisplayName() + ": Enrollment";
  }

  @Override
  protected RowHandler getCustomizedRowHandler()
  {
    return new UserListQueryRowHandler();
  }

  /**
   * Scans the role values in order and returns the first whose identifier matches without regard
   * to case. It returns null when none matches, and role must not be null.
   */
  public static CourseMembership.Role getCMRoleFromString( String role )
  {
    CourseMembership.Role[] test = CourseMembership.Role.getValues();
    CourseMembership.Role courseUserRole = null;
    for ( CourseMembership.Role element : test )
    {
      if ( role.equalsIgnoreCase( element.getIdentifier() ) )
      {
        courseUserRole = element;
        break;
      }
    }
    return courseUserRole;
  }

  @Override
  protected String getResultSummarize()
  {
    return getResultSummarize( null );
  }

  private String getResultSummarize( String strLocale )
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "admin", strLocale );
    String[] param = { String.valueOf( _successCount ), String.valueOf( _failedCount ) };
    return bundle.getString( "admin.selectAll.enroll.task.resultMessage", param );
  }

  @Override
  public String getStatusSummary( String strLocale )
  {
    return getResultSummarize( strLocale );
  }

  /**
   * Parse the task arguments.
   * 
   * @throws PersistenceException
   */
  @Override
  protected void parseArgs() throws PersistenceException
  {
    super.parseArgs();

    String strCourseId = _argMap.get( COURSE_ID_ARG );
    // Turns the stored string back into a course-typed Id for the memberships.
    _courseId = Id.generateId( Course.DATA_TYPE, strCourseId );

    // An absent value or anything but "true" in any case parses as false.
    _isAvailable = Boolean.parseBoolean( _argMap.get( AVAILABLE_ARG ) );
    _role = _argMap.get( ROLE_ARG );
  }

  /**
   * Create argument map.
   * 
   * @param selectAllSearchUrl
   * @param searchType
   * @param originalItemsCount
   * @return Map
   */
  protected static Map<String, String> createArgs( String selectAllSearchUrl, String searchType, String sourceType, String courseIdS, boolean isAvailable, String role, int originalItemsCount )
  {
    // Uses the base four-argument map, so no admin-panel flag is stored for enrollments.
    Map<String, String> args = createArgs( selectAllSearchUrl, searchType, sourceType, originalItemsCount );
    args.put( COURSE_ID_ARG, courseIdS );
    args.put( AVAILABLE_ARG, String.valueOf( isAvailable ) );
    args.put( ROLE_ARG, role );
    return args;
  }

  public static QueueTask createTask( String selectAllSearchUrl, Id userId, String sourceType, String courseId, boolean isAvailable, String role, int originalItemsCount ) throws PersistenceException
  {
    QueueTask task = new QueueTask();
    // The role must name a known identifier, since the lookup result is dereferenced here.
    task.setTitle( "Enroll: " + EnrollFromListOperation.getCMRoleFromString( role ).getFieldName() );
    task.setType( TYPE_CODE );

    // Fixed to "USER" because the only row handler unmarshalls users.
    Map<String, String> argMap = createArgs( selectAllSearchUrl, "USER", sourceType, courseId, isAvailable, role, originalItemsCount );

    task.setArguments( ObjectSerializer.serializeObject( argMap ) );

    task.setInitiatorUserId( userId );
    return task;
  }

  /**
   * RowHandler implementation that handles the user case: filter and enroll
   * users
   */
  private class UserListQueryRowHandler implements RowHandler
  {
    private DbBbObjectMapUnmarshaller _userUnmarshaller;

    UserListQueryRowHandler()
    {
      _userUnmarshaller = new DbBbObjectMapUnmarshaller( _userMap, "u" );
    }

    public Object processRow( SelectQuery query, ResultSet rst ) throws SQLException, PersistenceException
    {
      _userUnmarshaller.init( query.getContainer(), rst );
      // The unmarshalled row is used directly, with no reload by id.
      User user = (User) _userUnmarshaller.unmarshall();

      try
      {
        CourseMembership courseUserObj = new CourseMembership();
        courseUserObj.setUserId( user.getId() );
        courseUserObj.setCourseId( _courseId );
        courseUserObj.setIsAvailable( _isAvailable );
        // The role string is resolved again for every row.
        courseUserObj.setRole( getCMRoleFromString( _role ) );
        CourseMembershipDbPersister.Default.getInstance().persist( courseUserObj );
      }
      catch ( Exception e )
      {
        updateStatus( user.getId().toString(), false, e.getMessage() );
        return null;
      }
      updateStatus( user.getId().toString(), true );
      return user;
    }
  }

}
