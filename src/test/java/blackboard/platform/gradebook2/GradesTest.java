/*
 * Each test makes its own course and students through GradebookTestData. It writes grades with
 * updateGrade, or raw rows with JdbcQueryHelper, then reads the results back through getBookData,
 * the grade history or SQL counts. Book requests come in three shapes: the whole course, chosen
 * students and columns (built by chosen), and changes since a version taken from an earlier book.
 */
package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.gradebook2.impl.GradeHistoryDAO;
import blackboard.platform.nautilus.service.impl.NotificationItemRecipientDAO;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Grades entered for two students are loaded in the course's book and in the book of chosen
 * students and columns, and the changes are kept in the grade history with the student's and the
 * modifier's names; a new grade notification marks the receivers of the important one it replaces
 * as deleted; a course's grade history is cleared with the rubric evaluations kept with it.
 */
public class GradesTest
{
  @Test
  public void bookHoldsTheGradesAndHistoryTheChanges() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    // Starting the history window a minute back covers the two changes made below.
    Calendar since = Calendar.getInstance();
    since.add(Calendar.MINUTE, -1);
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    CourseMembership bob = data.member("bob", CourseMembership.Role.STUDENT);
    GradableItem essay = data.column("Essay", 20, null);

    data.mgr.updateGrade(12, "12", ann.getId(), essay.getId(), true);
    // A second grade on the same cell replaces the first in the book but adds a second history
    // entry.
    data.mgr.updateGrade(15, "15", ann.getId(), essay.getId(), true);

    BookData book = data.book();
    assertEquals(15d, book.get(ann.getId(), essay.getId()).getScoreValue(), 0.001);
    GradeWithAttemptScore none = book.get(bob.getId(), essay.getId());
    // Bob was never graded, so the book may hold no entry for him or an entry with a null score;
    // either case passes.
    if (none != null)
    {
      assertNull(none.getScoreValue());
    }
    // Bob still appears in the book's user information without a grade. His membership id goes
    // through fixDataType before the lookup.
    assertNotNull(book.getCourseUserInformation(CourseUserInformation.fixDataType(bob.getId())));

    List<GradeHistoryEntry> history = data.mgr.getCourseGradeHistoryViewableByCurrentUser(data.course.getId(), essay.getId(), since);
    assertEquals(2, history.size());
    assertFalse(history.get(0).getScore().equals(history.get(1).getScore()));
    // member() adds a nanoTime suffix to usernames, hence startsWith; the first name is stored
    // exactly as given.
    assertTrue(history.get(0).getUsername().startsWith("ann"));
    assertEquals("ann", history.get(0).getFirstname());
    assertEquals("administrator", history.get(0).getModifierUsername());
  }

  @Test
  public void chosenStudentsBookHoldsTheirGrades() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    CourseMembership bob = data.member("bob", CourseMembership.Role.STUDENT);
    GradableItem essay = data.column("Essay", 20, null);
    GradableItem total = new GradableItem();
    total.setCourseId(data.course.getId());
    total.setTitle("Total");
    total.setCalculatedInd(GradableItem.CalculationType.TOTAL);
    // The "all" total needs no aliases. Essay is the only graded column, so Ann's total equals her
    // essay score of 12.
    data.mgr.createCumulativeFormulaItem(total, "{\"running\":false,\"all\":{\"average\":false}}",
                                         Collections.<String, Id>emptyMap());
    data.mgr.updateGrade(12, "12", ann.getId(), essay.getId(), true);
    data.mgr.updateGrade(8, "8", bob.getId(), essay.getId(), true);

    BookData essayBook = data.mgr.getBookData(chosen(data, ann, essay));
    assertEquals(12d, essayBook.get(ann.getId(), essay.getId()).getScoreValue(), 0.001);
    // Bob is outside the chosen student list, so his cell is absent even though he has a grade of
    // 8.
    assertNull(essayBook.get(bob.getId(), essay.getId()));
    BookData totalBook = data.mgr.getBookData(chosen(data, ann, total));
    assertEquals(12d, totalBook.get(ann.getId(), total.getId()).getScoreValue(), 0.001);
    assertNull(totalBook.get(bob.getId(), total.getId()));
  }

  @Test
  public void newGradeNotificationMarksReplacedImportantReceiversDeleted() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    String source = "grade" + System.nanoTime();
    // Both items share a source. The earlier one is marked important ("Y") and has recipient type
    // R; the later one is not important and has type S.
    int earlier = notification(source, "Y", "R", ann.getUserId());
    int later = notification(source, "N", "S", ann.getUserId());

    // The later item's int key is wrapped as a notification Id, and the deletion is driven from
    // that later item.
    new NotificationItemRecipientDAO().deleteOverridenRecipients(Id.generateId(NotificationItem.DATA_TYPE, later),
                                                                 DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED);
    JdbcQueryHelper status = new JdbcQueryHelper("SELECT status FROM eud_item_recipient WHERE eud_item_pk1 = ?");
    status.setInt(1, earlier);
    // The earlier item's recipient, created with status 'A', is now marked 'D'.
    assertEquals("D", status.getFirstString(null));
  }

  @Test
  public void clearedHistoryTakesTheRubricEvaluationsKeptWithIt() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem essay = data.column("Essay", 20, null);
    data.mgr.updateGrade(12, "12", ann.getId(), essay.getId(), true);
    JdbcQueryHelper log = new JdbcQueryHelper("SELECT pk1 FROM gradebook_log WHERE gradebook_main_pk1 = ?");
    // The grade entered above wrote a history row for the column; its pk1 anchors the rows added
    // below.
    int logId = log.setId(1, essay.getId()).getFirstInt(0);
    // The sequence value is taken first so the same id can be inserted here and then referenced by
    // rubric_link.
    int evaluationId = new JdbcQueryHelper("SELECT nextval('evaluation_entity_seq')").getFirstInt(0);
    new JdbcQueryHelper("INSERT INTO evaluation_entity (pk1, gradebook_log_pk1) VALUES (?, ?)").setInt(1, evaluationId)
        .setInt(2, logId).executeUpdate();
    new JdbcQueryHelper("INSERT INTO rubric_link (pk1, eval_entity_pk1) VALUES (nextval('rubric_link_seq'), ?)")
        .setInt(1, evaluationId).executeUpdate();

    GradeHistoryDAO.get().clearHistory(data.course.getId());
    // The three counts are summed into one value, which is 0 only when the history row, its
    // evaluation and the rubric link are all gone. getFirstInt returns -1 if no row comes back,
    // which would also fail the check.
    JdbcQueryHelper left = new JdbcQueryHelper("SELECT (SELECT count(*) FROM gradebook_log WHERE pk1 = ?) "
        + "+ (SELECT count(*) FROM evaluation_entity WHERE pk1 = ?) + (SELECT count(*) FROM rubric_link WHERE eval_entity_pk1 = ?)");
    assertEquals(0, left.setInt(1, logId).setInt(2, evaluationId).setInt(3, evaluationId).getFirstInt(-1).intValue());
  }

  @Test
  public void clearingAGradeNeverEnteredLeavesItEmpty() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem essay = data.column("Essay", 20, null);
    // Entering "-" on a cell that was never graded must not create a score.
    data.mgr.updateGrade(0, "-", ann.getId(), essay.getId(), true);
    GradeWithAttemptScore grade = data.book().get(ann.getId(), essay.getId());
    assertTrue(grade == null || grade.getScoreValue() == null);
  }

  @Test
  public void bookOlderThanAColumnChangeComesBackWhole() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem essay = data.column("Essay", 20, null);
    data.mgr.updateGrade(12, "12", ann.getId(), essay.getId(), true);
    // The column added after this version makes the version older than the column list.
    long version = data.book().getVersion();
    data.column("Quiz", 10, null);

    BookDataRequest request = new BookDataRequest(data.course.getId(), version);
    // Asking for columns only, since a version older than a column change, returns the whole book
    // with every grade, as isContainsAllGrades reports.
    request.setForColumnsOnly(true);
    request.setIncludeGrades(true);
    BookData book = data.mgr.getBookData(request);
    assertTrue(book.isContainsAllGrades());
    assertEquals(12d, book.get(ann.getId(), essay.getId()).getScoreValue(), 0.001);
  }

  @Test
  public void changesSinceABookVersionLoadWithTheCustomViews() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    data.column("Essay", 20, null);
    long version = data.book().getVersion();
    GradableItem quiz = data.column("Quiz", 10, null);

    // Loads the changes since the version taken before Quiz was added; the newest column comes
    // last in the list.
    BookData book = data.mgr.getBookData(new BookDataRequest(data.course.getId(), version));
    assertTrue(book.getCustomViews().isEmpty());
    assertEquals(quiz.getId(), book.getGradableItems().get(book.getGradableItems().size() - 1).getId());
  }

  /** A replaceable notification of the source with one recipient of the type; returns its id. */
  private static int notification(String source, String important, String type, Id userId)
  {
    // The key is drawn from the sequence first, so it can be returned and used as the recipient
    // row's item key.
    int id = new JdbcQueryHelper("SELECT nextval('eud_item_seq')").getFirstInt(0);
    JdbcQueryHelper item = new JdbcQueryHelper("INSERT INTO eud_item (pk1, parent_id, source_id, source_type, event_type, "
        + "can_replace_ind, important_ind, dtcreated) VALUES (?, 'column', ?, 'GB', 'GRADE', 'Y', ?, now())");
    item.setInt(1, id).setString(2, source).setString(3, important).executeUpdate();
    // Each recipient row starts with status 'A'; can_replace_ind is always 'Y', and only
    // important_ind and the type vary by caller.
    JdbcQueryHelper recipient = new JdbcQueryHelper("INSERT INTO eud_item_recipient (pk1, user_pk1, eud_item_pk1, status, type) "
        + "VALUES (nextval('eud_item_recipient_seq'), ?, ?, 'A', ?)");
    recipient.setId(1, userId).setInt(2, id).setString(3, type).executeUpdate();
    return id;
  }

  /**
   * Limits the request to one student membership and one column.
   */
  private static BookDataRequest chosen(GradebookTestData data, CourseMembership student, GradableItem column)
  {
    BookDataRequest request = new BookDataRequest(data.course.getId());
    request.setRequestType(BookDataRequest.Type.STUDENT_MEMBERSHIP_LIST_AND_COLUMN_LIST);
    request.setStudentMembershipIds(Arrays.asList(student.getId()));
    request.setColumnIds(Arrays.asList(column.getId()));
    request.setForPosted(false);
    return request;
  }
}
