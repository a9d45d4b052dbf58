/*
 * Persists course calendar entries and reads them back through the loader, first by course id
 * alone, then by course and an enrolled student from the current time on.
 */
package blackboard.persist.calendar;

import static org.junit.Assert.assertEquals;

import blackboard.data.calendar.CalendarEntry;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.TestProgram;
import blackboard.platform.course.CourseEnrollmentTest;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * Calendar entries saved and loaded for a course.
 */
public class CalendarEntryDbLoaderTest
{
  @Test
  public void entriesAreSavedAndLoadedForCourse() throws Exception
  {
    TestProgram.start();
    // Only the course id is used here; this test persists no course before the entry.
    Id courseId = Id.generateId( Course.DATA_TYPE, System.nanoTime() % 1000000000L );
    CalendarEntry entry = new CalendarEntry();
    entry.setType( CalendarEntry.Type.COURSE );
    entry.setCourseId( courseId );
    entry.setTitle( "Lab session" );
    Calendar start = Calendar.getInstance();
    entry.setStartDate( start );
    // Cloning gives the end date its own Calendar, so adding two hours does not also move the
    // start date.
    Calendar end = (Calendar) start.clone();
    end.add( Calendar.HOUR, 2 );
    entry.setEndDate( end );
    CalendarEntryDbPersister.Default.getInstance().persist( entry );

    List<CalendarEntry> loaded = CalendarEntryDbLoader.Default.getInstance().loadByCourseId( courseId );
    assertEquals( 1, loaded.size() );
    assertEquals( "Lab session", loaded.get( 0 ).getTitle() );
    assertEquals( CalendarEntry.Type.COURSE, loaded.get( 0 ).getType() );
  }

  @Test
  public void entriesFromAStartDateOnAreLoadedForCourseAndUser() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString( System.nanoTime() );
    // Unlike the first test, a real course and an enrolled student are created with the shared
    // helpers, since this query also takes a user id.
    Course course = CourseEnrollmentTest.newCourse( "C" + suffix, "Calendar course" );
    User student = CourseEnrollmentTest.newUser( "cal-" + suffix );
    CourseEnrollmentTest.enrol( course, student, CourseMembership.Role.STUDENT );

    CalendarEntry entry = new CalendarEntry();
    entry.setType( CalendarEntry.Type.COURSE );
    entry.setCourseId( course.getId() );
    entry.setTitle( "Next week" );
    Calendar start = Calendar.getInstance();
    // The entry starts seven days ahead, so it lies after the current time passed to the loader
    // below.
    start.add( Calendar.DATE, 7 );
    entry.setStartDate( start );
    Calendar end = (Calendar) start.clone();
    end.add( Calendar.HOUR, 2 );
    entry.setEndDate( end );
    CalendarEntryDbPersister.Default.getInstance().persist( entry );

    List<CalendarEntry> loaded = CalendarEntryDbLoader.Default.getInstance()
        .loadByCourseIdAndUserId( course.getId(), student.getId(), Calendar.getInstance(), null );
    assertEquals( 1, loaded.size() );
    assertEquals( "Next week", loaded.get( 0 ).getTitle() );
  }
}
