/*
 * Turns a Delimiter choice into a delimiter on BatchOptions, builds a localized list of course or
 * organization roles, resolves typed role text to a CourseMembership.Role, and formats batch
 * results as localized display strings. The two role methods each load either the organization or
 * the course role set, depending on isOrg. The three result formatters share buildLineFromParts,
 * which joins a record's raw fields using the common bundle's comma-separator pattern.
 */
package blackboard.platform.batch;

import blackboard.data.course.CourseMembership;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BatchUtil
{
  /**
   * Used only by getRoleFromString, to record a failed role load before it returns null.
   */
  static Log _logger = LogServiceFactory.getInstance().getDefaultLog();
  
  /**
   * Automatic defers to detection from the input, while each other value maps to a fixed character
   * in setNonAutomaticDelimiter. A new value needs a case there or it throws at run time.
   */
  public enum Delimiter
  {
    Automatic,
    Comma,
    Tab,
    Colon;
  }
  
  /**
   * Only the Automatic case touches the file, so FileNotFoundException can arise only on that
   * path.
   */
  public static void setDelimiter(Delimiter delimiter, File file, BatchOptions options) throws FileNotFoundException
  {
    switch( delimiter )
    {
      case Automatic:
        // set the delimiter automatically based on the input file
        options.setDelimiterFromFile(file);
        break;
      default:
        setNonAutomaticDelimiter(delimiter, options);
        break;        
    }    
  }
  
  /**
   * Same routing as the File overload, but Automatic passes the stream to the options for
   * detection.
   */
  public static void setDelimiter(Delimiter delimiter, InputStream iStream, BatchOptions options)
  {    
    //set the delimiter
    switch( delimiter )
    {
      case Automatic:
        // set the delimiter automatically based on the input stream
        options.setDelimiterFromFile(iStream);
        break;
      default:
        setNonAutomaticDelimiter(delimiter, options);
        break;        
    }
  }
  
  /**
   * Only ever reached with non-Automatic values, because Automatic would fall to the default case
   * and throw.
   */
  private static void setNonAutomaticDelimiter(Delimiter delimiter, BatchOptions options)
  {
    switch( delimiter )
    {
      case Comma:
        options.setDelimiter( ',' );
        break;
      case Tab:
        options.setDelimiter( '\t' );
        break;
      case Colon:
        options.setDelimiter( ':' );
        break;
      default:
        // Ensure that all enumeration values have an associated case statement
        throw new RuntimeException("Unrecognized delimiter enumeration value.  Update the code!");
    }    
    
  }

  /**
   * Returns null when no role is kept, and an empty string when roles fail to load. Each role
   * becomes a batch.role.segment string built from its identifier and its organization or course
   * name.
   */
  public static String getRoleList( boolean includeGuest, boolean isOrg )
  {
    try
    {
      CourseRoleDbLoader loader = CourseRoleDbLoader.Default.getInstance();
      List <CourseRole> roles = null;
      
      if( isOrg )
        roles = loader.loadAllOrgs();
      else
        roles = loader.loadAllCourses();
      
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "batch_tools" );
      BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");
      
      String outstr = null;
      for( CourseRole role : roles )
      {
        // The role with identifier "U" is left out unless includeGuest is true.
        if( !includeGuest && role.getIdentifier().equals("U"))
          continue;
        
        String toAdd = bundle.getString( "batch.role.segment", new Object[]{ role.getIdentifier(), isOrg ? role.getOrgName() :  role.getCourseName() });
        // The first segment starts the result. Each later one is fed, with the text so far, into
        // the separator pattern, so three roles give sep(sep(r1, r2), r3).
        if( outstr == null )
        {
          outstr = toAdd;
        }
        else
        {
          String[] args = { outstr, toAdd };
          outstr = commonBundle.getString("common.list.separator.comma", args);
        }
      }
      
      return outstr;
    }
    catch( PersistenceException pe )
    {
      return "";
    }
  }
  
  /**
   * A null role yields DEFAULT, and a failed load or no match yields null. Matching ignores case
   * and checks identifiers before names.
   */
  public static CourseMembership.Role getRoleFromString( String role, boolean isOrg )
  {
    if( role == null )
      return CourseMembership.Role.DEFAULT;
    
    // try the raw string
    List<CourseRole> roles = null;
    try
    {
      CourseRoleDbLoader loader = CourseRoleDbLoader.Default.getInstance();
      if( isOrg )
        roles = loader.loadAllOrgs();
      else
        roles = loader.loadAllCourses();
    }
    catch( PersistenceException pe)
    {
      _logger.logError("Failed to load courses or organizations.", pe);
      return null;
    }
    
    // The identifier pass runs first, so input "p" matches the role whose identifier is "P" even
    // if another role's name is "p".
    for( CourseRole cRole : roles )
    {
      if( StringUtil.isEqualIgnoreCase( role, cRole.getIdentifier() ))
        return CourseMembership.Role.fromIdentifier( cRole.getIdentifier() );
    }
    
    for( CourseRole cRole : roles )
    {
      String roleName;
      if( isOrg )
        roleName = cRole.getOrgName();
      else
        roleName = cRole.getCourseName();
      
      if( roleName.equalsIgnoreCase( role ))
        return CourseMembership.Role.fromIdentifier( cRole.getIdentifier() );
    }
    
    return null;    
  }

  /**
   * Returns null when the error list is null. Otherwise each error becomes a
   * batch.processing.errors string from its line number, message and joined raw fields.
   */
  public static List<String> getBatchErrorsForUI(BatchOperation bc)
  {
    List<BatchError> list = bc.getResults().getErrors();
    if (list == null)
      return null;
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "batch_tools" );
    BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");

    List<String>failedRecords = new ArrayList<String>();
    String[] args = null;

    for( BatchError error : list )
    {
      String line = buildLineFromParts(commonBundle, error.getLine());
      
      args = new String[] { String.valueOf(error.getLineNumber()), error.getMessage(), line };
      String errorMsg = bundle.getString("batch.processing.errors", args );
      failedRecords.add( errorMsg );
    }
    
    return failedRecords;
  }
  
  public static List<String> getBatchWarningsForUI(BatchOperation bc)
  {
    return getBatchWarningsSuccessesForUI(bc.getResults().getWarnings());
  }
  
  public static List<String> getBatchSuccessesForUI(BatchOperation bc)
  {
    return getBatchWarningsSuccessesForUI(bc.getResults().getSuccesses());
  }
  
  /**
   * Entries with no raw line use batch.processing.successes with two arguments. Entries with a
   * line reuse the three-argument batch.processing.errors format.
   */
  private static List<String> getBatchWarningsSuccessesForUI(List<? extends BatchSuccess> list)
  {
    if (list == null)
      return null;
    
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle( "batch_tools" );
    BbResourceBundle commonBundle = BundleManagerFactory.getInstance().getBundle("common");

    List<String>warningRecords = new ArrayList<String>();

    for( BatchSuccess warning : list )
    {
      String errorMsg = null;
      String[] args = null;
      String[] theLine = warning.get_line();
      
      if( theLine == null )
      {
        args = new String[] { String.valueOf(warning.get_lineNumber()), warning.get_message() };
        errorMsg = bundle.getString("batch.processing.successes", args );
      }
      else
      {
        String line = buildLineFromParts(commonBundle, warning.get_line());
        
        args = new String[] { String.valueOf(warning.get_lineNumber()), warning.get_message(), line };
        errorMsg = bundle.getString("batch.processing.errors", args );
      }
      warningRecords.add( errorMsg );
    }
    
    return warningRecords;
  }

  /**
   * Folds the parts left to right through the separator pattern: ["a","b","c"] becomes
   * sep(sep("a","b"),"c"). An empty array returns null.
   */
  private static String buildLineFromParts(BbResourceBundle commonBundle, String[] parts)
  {
    String[] args;
    String line = null;
    for (String part : parts)
    {
      if (line != null)
      {
        args = new String[] { line, part };
        line = commonBundle.getString("common.list.separator.comma", args);
      }
      else
      {
        line = part;
      }
    }
    return line;
  }
}
