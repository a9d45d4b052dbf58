package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import blackboard.data.course.CourseMembership;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * Job 3: grades entered for two students are loaded in the course's book, and the changes are kept
 * in the grade history.
 */
public class GradesJobTest
{
  @Test
  public void bookHoldsTheGradesAndHistoryTheChanges() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    Calendar since = Calendar.getInstance();
    since.add(Calendar.MINUTE, -1);
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    CourseMembership bob = data.member("bob", CourseMembership.Role.STUDENT);
    GradableItem essay = data.column("Essay", 20, null);

    data.mgr.updateGrade(12, "12", ann.getId(), essay.getId(), true);
    data.mgr.updateGrade(15, "15", ann.getId(), essay.getId(), true);

    BookData book = data.book();
    assertEquals(15d, book.get(ann.getId(), essay.getId()).getScoreValue(), 0.001);
    GradeWithAttemptScore none = book.get(bob.getId(), essay.getId());
    if (none != null)
    {
      assertNull(none.getScoreValue());
    }
    assertNotNull(book.getCourseUserInformation(CourseUserInformation.fixDataType(bob.getId())));

    List<GradeHistoryEntry> history = data.mgr.getCourseGradeHistoryViewableByCurrentUser(data.course.getId(), essay.getId(), since);
    assertEquals(2, history.size());
    assertFalse(history.get(0).getScore().equals(history.get(1).getScore()));
  }
}
