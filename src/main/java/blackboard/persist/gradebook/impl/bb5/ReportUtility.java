package blackboard.persist.gradebook.impl.bb5;

import blackboard.data.course.Course;
import blackboard.data.gradebook.GradeRecord;
import blackboard.data.gradebook.ReportingPeriod;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.gradebook.GradeRecordDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.util.BbSystemWrapper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility for collecting gradebook data.
 */
public class ReportUtility
{
  /**
   * Selects a course using its course id.
   */
  private static final String COURSEID = "CRSID";

  /**
   * Condition for course list.
   */
  private static final String COURSEID_LIST = "CRSID_LIST";

  /**
   * Selects a course using our BATCHUID.
   */
  private static final String BATCHUID = "BATCHUID";

  /**
   * Condition for course batch uid list.
   */
  private static final String BATCHUID_LIST = "BATCHUID_LIST";

  /**
   * Condition selects from all courses with this data source key.
   */
  private static final String DATASOURCE = "DATA_SOURCE";

  /**
   * Fields are separated by a ","
   */
  private static final String DELIM = ",";

  /**
   * args[0] Configuration passed to the service manager initialization.
   * args[1] Name of the file we are writing to
   * args[2] Identifies the reporting period.
   * args[3] One of the selection conditions listed above.
   * args[4] This is either a COURSE_ID, COURSEBATCHUID, or can be a comma
   *         separated list of these
   */
  public static void main(String[] args)
  {
    // This stays null until the output file is opened. If a failure happens after opening, the
    // catch block does not close the stream.
    FileOutputStream fos = null;
    // Every exception, including a missing argument, is only printed. main never rethrows and
    // never sets an exit status.
    try
    {
      BbSystemWrapper.println("Starting Gradebook Report");

      // Initialize the service manager.
      BbServiceManager.init(args[0]);

      // Prepare file for reporting
      fos = new FileOutputStream(args[1]);

      // The period string is given the class-name prefix so fromExternalString can parse a bare
      // period name passed on the command line.
      ReportingPeriod period =
          ReportingPeriod.fromExternalString("blackboard.data.gradebook.ReportingPeriod:"
              + args[2]);
      GradeRecordDbLoader grLoader = GradeRecordDbLoader.Default.getInstance();
      CourseDbLoader cLoader = CourseDbLoader.Default.getInstance();

      // The selector is matched without regard to case. An unrecognised selector writes nothing
      // and still reports success.
      if(args[3].equalsIgnoreCase(COURSEID))
      {
        // get the course via the course identifier
        Course crs = cLoader.loadByCourseId(args[4]);

        // report all grades for all students within this course
        grLoader.loadByCourse(period, crs, fos);
      } else if(args[3].equalsIgnoreCase(BATCHUID))
      {
        // get the course by batch uid
        Course crs = cLoader.loadByBatchUid(args[4]);

        // report all grades for all students within this course
        grLoader.loadByCourse(period, crs, fos);
      } else if(args[3].equalsIgnoreCase(COURSEID_LIST))
      {
        // get course(s) by course id
        grLoader.loadByCourseList(period,
            loadCourseListByCourseId(cLoader, args[4]), fos);
      } else if(args[3].equalsIgnoreCase(BATCHUID_LIST))
      {
        // get course(s) by course batch uid
        grLoader.loadByCourseList(period,
            loadCourseListByBatchUid(cLoader, args[4]), fos);
      } else if(args[3].equalsIgnoreCase(DATASOURCE))
      {
        // get courses with this data source key
        grLoader.loadBySourceKey(period, args[4], fos);
      }

      // close the report file
      fos.flush();
      // The file is closed only on the success path.
      fos.close();

      // wrap up flush items
      BbSystemWrapper.flushOut();
      BbSystemWrapper.println("Successful completion");
    } catch(Exception e)
    {
      // The stack trace goes to standard error, while the summary line goes through
      // BbSystemWrapper.
      e.printStackTrace();
      BbSystemWrapper.println("Failure occurred: " + e.toString());
    }
  }

  /**
   * The list keeps the order of the ids in idList. A repeated id adds the same course twice. An
   * empty string gives an empty list.
   */
  private static List<Course> loadCourseListByBatchUid(CourseDbLoader cLoader,
      String idList) throws PersistenceException
  {
    // initialize
    List<Course> list = new ArrayList<Course>();

    // StringTokenizer skips empty tokens, so "a,,b" loads two courses. Spaces are not trimmed, so
    // an id with spaces around it is looked up with those spaces included.
    StringTokenizer tkn = new StringTokenizer(idList, ",");
    while(tkn.hasMoreTokens())
    {
      String bId = tkn.nextToken();
      list.add(cLoader.loadByBatchUid(bId));
    }

    return list;
  }

  /**
   * The ordering, duplicate and empty-input rules are the same as for loadCourseListByBatchUid.
   */
  private static List<Course> loadCourseListByCourseId(CourseDbLoader cLoader,
      String idList) throws PersistenceException
  {
    List<Course> list = new ArrayList<Course>();

    StringTokenizer tkn = new StringTokenizer(idList, ",");
    while(tkn.hasMoreTokens())
    {
      String crsId = tkn.nextToken();

      list.add(cLoader.loadByCourseId(crsId));
    }

    return list;
  }

  /**
   * Each kept record becomes one line: course batch uid, user batch uid, period field name, grade.
   * Values are joined by commas with no quoting, so a comma inside a value shifts the columns. For
   * example, "C1,U7,FINAL,85".
   */
  public static void writeReport(List<GradeRecord> gradeRecords, OutputStream out)
  {
    // This writer is flushed but never closed, so the caller keeps ownership of out.
    PrintWriter writer = new PrintWriter(out);
    Iterator<GradeRecord> i = gradeRecords.iterator();
    while(i.hasNext())
    {
      GradeRecord gradeRecord = i.next();
      // Records whose reporting period is UNKNOWN are dropped from the report.
      if(ReportingPeriod.UNKNOWN == gradeRecord.getReportingPeriod())
      {
        continue;
      }
      StringBuilder report = new StringBuilder();
      report.append(gradeRecord.getCourseBatchUid());
      report.append(DELIM);
      report.append(gradeRecord.getUserBatchUid());
      report.append(DELIM);
      report.append(gradeRecord.getReportingPeriod().toFieldName());
      report.append(DELIM);
      report.append(gradeRecord.getGrade());
      writer.println(report.toString());
    }
    writer.flush();
  }
}
