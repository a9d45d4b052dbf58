/*
 * Exercises the gradebook's attempt handling end to end on fresh data from GradebookTestData,
 * whose mgr field is the gradebook manager most steps go through; the assignment, group attempt
 * and content system managers and the staged grading and delegated grader DAOs fill in the rest.
 * Each test builds its own course, members and columns, acts, and then mostly reads the result
 * back through a loader rather than through the objects it already holds. Tests that set a context
 * on ContextManager (default virtual host, the course, and sometimes a grader's user id) clear it
 * with purgeContext in a finally block, so no later test inherits it. Three private helpers build
 * submission files, a delegated-grading column and a random grader's set of students.
 */
package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.BbFile;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.gradebook.ext.AttemptFileDbPersister;
import blackboard.persist.gradebook.ext.AttemptDbPersister;
import blackboard.persist.course.GroupDbPersister;
import blackboard.persist.course.GroupMembershipDbPersister;
import blackboard.platform.context.ContextManager;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.AssignmentAttemptManager;
import blackboard.platform.coursecontent.AssignmentAttemptManagerFactory;
import blackboard.platform.coursecontent.UploadAttemptFileDetails;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.AttemptStagedGradingDAO;
import blackboard.platform.gradebook2.impl.DelegatedAttemptsForRandomTypeHelper;
import blackboard.platform.gradebook2.impl.DelegatedGraderUserDAO;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * A student's attempt is recorded and graded, its grade is overridden and then exempted;
 * a group attempt is graded and its members' grades follow; a delegated grader's staged grade is
 * shown as waiting, read by the reconcile page and the grader, and reconciled into the student's
 * grade; a random grader's number of students goes down and up again; a course's survey attempts that wait for
 * grading are completed; a submitted file and a feedback file are found again and go with their attempt; the
 * grade history keeps the feedback files of a grade whose feedback changes; an attempt of an Ultra course goes with the
 * files its text holds.
 */
public class AttemptTest
{
  @Test
  public void attemptIsGradedOverriddenAndExempted() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem paper = data.column("Paper", 10, null);

    // A new attempt starts IN_PROGRESS; grading it 6 out of 10 makes the student's grade 6 and
    // leaves exactly one attempt on the column.
    AttemptDetail attempt = data.mgr.createAttempt(paper.getId(), ann.getId());
    assertEquals(AttemptStatus.IN_PROGRESS, data.mgr.getAttempt(attempt.getId()).getStatus());
    data.mgr.updateAttemptGrade(ann.getId(), paper.getId(), attempt.getId(), 6, "6");
    assertEquals(6d, data.mgr.getGrade(paper.getId(), ann.getId()).getScoreValue(), 0.001);
    assertEquals(1, data.mgr.getAttempts(paper.getId(), ann.getId()).size());

    // The override of 9 wins over the attempt score of 6 when the grade is read back.
    data.mgr.updateOverride(ann.getId(), paper.getId(), 9, "9", true);
    assertEquals(9d, data.mgr.getGrade(paper.getId(), ann.getId()).getScoreValue(), 0.001);

    // Exemption is checked only as a flag on the grade; the score is not asserted afterwards.
    data.mgr.updateExemption(ann.getId(), paper.getId(), true);
    assertTrue(data.mgr.getGrade(paper.getId(), ann.getId()).isExempt());
  }

  @Test
  public void clearedGradeIsNoLongerReadyToPost() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem paper = data.column("Paper", 10, null);
    AttemptDetail attempt = data.mgr.createAttempt(paper.getId(), ann.getId());
    // The attempt is filled in memory and saved through the overload that takes the whole
    // AttemptDetail, with NEEDS_GRADING and readyToPost set, so the stored attempt reads back as
    // ready to post.
    attempt.setGrade("6");
    attempt.setScore(6);
    attempt.setStatus(AttemptStatus.NEEDS_GRADING);
    attempt.setReadyToPost(true);
    data.mgr.updateAttemptGrade(attempt, ann.getId(), paper.getId(), null);
    assertTrue(data.mgr.getAttempt(attempt.getId()).isReadyToPost());

    // A freshly loaded copy is cleared to an empty grade and a score of 0, and nothing on it sets
    // readyToPost to false; saving it must still turn readyToPost off.
    AttemptDetail cleared = data.mgr.getAttempt(attempt.getId());
    cleared.setGrade("");
    cleared.setScore(0);
    data.mgr.updateAttemptGrade(cleared, ann.getId(), paper.getId(), null);
    assertFalse(data.mgr.getAttempt(attempt.getId()).isReadyToPost());
  }

  @Test
  public void attemptFilesAreFoundAndGoWithTheirAttempt() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem paper = data.column("Paper", 10, null);
    AssignmentAttemptManager assignments = AssignmentAttemptManagerFactory.getInstance();

    AttemptDetail attempt = data.mgr.createAttempt(paper.getId(), ann.getId());
    // Submits a student file, then grades the attempt 8 with a feedback file; upload writes each
    // file with its own name as content, so the content later tells the two apart.
    assignments.saveSubmission(attempt, null, null, true, upload(data, attempt, "essay.txt", AttemptFile.FileType.STUDENT), null);
    assignments.saveGrade(paper, attempt, "8", new FormattedText("Good", FormattedText.Type.PLAIN_TEXT), null, null, null, true,
                          ann.getId(), null, upload(data, attempt, "feedback.txt", AttemptFile.FileType.INSTRUCTOR_COMMENTS));
    // Slot 0 takes the STUDENT file and slot 1 any other type, here the INSTRUCTOR_COMMENTS file;
    // a second file of the same type would overwrite its slot.
    BbFile[] stored = new BbFile[2];
    for (AttemptFile af : assignments.loadAttemptFiles(attempt.getId()))
    {
      stored[af.getFileType() == AttemptFile.FileType.STUDENT ? 0 : 1] = assignments.getAttemptFileRef(data.course.getId(), af);
    }
    assertEquals("essay.txt", IOUtils.toString(stored[0].getContents(), StandardCharsets.UTF_8));
    assertEquals("feedback.txt", IOUtils.toString(stored[1].getContents(), StandardCharsets.UTF_8));

    // The file references were taken before deleteAttempt, so their existence can still be checked
    // once the attempt is gone.
    assignments.deleteAttempt(data.course.getId(), attempt.getId());
    assertFalse(stored[0].exists());
    assertFalse(stored[1].exists());
  }

  @Test
  public void gradeHistoryKeepsTheFeedbackFiles() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem paper = data.column("Paper", 10, null);
    // The override creates the grade row, giving it an id, and that id names the private folder
    // that receives reason.txt.
    data.mgr.updateOverride(ann.getId(), paper.getId(), 9, "9", true);
    Id gradeId = data.mgr.getGrade(paper.getId(), ann.getId()).getId();
    PrivateDocumentManager files = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    // Stores reason.txt under the grade's override path (flag false) in the course's private
    // documents, replacing any file of that name.
    files.createFile(data.course, GradebookPrivateDocumentStoreUtil.getOverrideGradeFilePath(gradeId, false), "reason.txt",
                     new ByteArrayInputStream("reason".getBytes(StandardCharsets.UTF_8)),
                     IDocumentManager.DuplicateFileHandling.Replace, null);

    ContextManager cMgr = ContextManagerFactory.getInstance();
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(),
                    data.course.getId(), null, null, null);
    try
    {
      // The long that setComments returns is divided by 1000 to name the history folder, so a
      // return of 123456789 gives 123456; the feedback file must have been copied there when the
      // comment changed.
      long logged = data.mgr.setComments(ann.getId(), paper.getId(), new FormattedText("See the file", FormattedText.Type.PLAIN_TEXT),
                                         null, true, false);
      assertTrue(files.resourceExists(data.course, GradebookPrivateDocumentStoreUtil.getGradeHistoryFilePath(gradeId, logged / 1000,
                                                                                                           false) + "/reason.txt"));
    }
    finally
    {
      // Runs even when the assertion fails, so the course context never leaks into the next test.
      cMgr.purgeContext();
    }
  }

  @Test
  public void ultraAttemptGoesWithTheFilesItsTextHolds() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    // The course is marked ULTRA_DECIDED and persisted before any member, column or attempt
    // exists.
    data.course.setUltraStatus(Course.UltraStatus.ULTRA_DECIDED);
    CourseDbPersister.Default.getInstance().persist(data.course);
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    GradableItem paper = data.column("Paper", 10, null);
    AssignmentAttemptManager assignments = AssignmentAttemptManagerFactory.getInstance();
    AttemptDetail attempt = data.mgr.createAttempt(paper.getId(), ann.getId());
    assignments.saveSubmission(attempt, null, null, true, upload(data, attempt, "essay.txt", AttemptFile.FileType.STUDENT), null);
    // The stored file is given the uuid essay-1 and saved, so it matches the bbFileUuid that the
    // submission's link carries.
    AttemptFile af = assignments.loadAttemptFiles(attempt.getId()).get(0);
    af.setBbUuid("essay-1");
    AttemptFileDbPersister.Default.getInstance().persist(af);
    // the submission's text holds the file by its path in the course's private folder
    String href = LocationUtil.getRelativeLink(data.course.getCourseId(), assignments.getAttemptFileFileRef(data.course.getId(), af));
    // The HTML starts with a bbMLEditorVersion marker and links the file both by href and by a
    // data-bbfile attribute whose JSON has its quotes escaped as &quot;. The text is set only on
    // the in-memory attempt that removeAttempt receives; it is never persisted.
    attempt.setStudentSubmission(new FormattedText("<!-- {\"bbMLEditorVersion\":1} --><a href=\"" + href
                                                   + "\" data-bbfile=\"{&quot;bbFileUuid&quot;:&quot;essay-1&quot;}\">essay</a>",
                                                   FormattedText.Type.HTML));
    // Taken before removal so the file's existence can be checked afterwards.
    BbFile stored = assignments.getAttemptFileRef(data.course.getId(), af);

    ContextManager cMgr = ContextManagerFactory.getInstance();
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(),
                    data.course.getId(), null, null, null);
    try
    {
      data.mgr.removeAttempt(attempt);
    }
    finally
    {
      cMgr.purgeContext();
    }
    // Removing the attempt must delete both the stored file and every attempt file row.
    assertFalse(stored.exists());
    assertEquals(0, assignments.loadAttemptFiles(attempt.getId()).size());
  }

  /** A new file of the attempt, named and holding its name. */
  private static List<UploadAttemptFileDetails> upload(GradebookTestData data, AttemptDetail attempt, String name,
                                                       AttemptFile.FileType type) throws Exception
  {
    // Each call makes its own temporary directory, so two uploads with the same name never share a
    // path; the file holds its name's UTF-8 bytes, so essay.txt contains the text essay.txt.
    File file = new File(Files.createTempDirectory("attempt").toFile(), name);
    Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
    // The list always has exactly one entry, tied to this course and attempt, with the file's name
    // passed twice.
    return Collections.singletonList(new UploadAttemptFileDetails(data.course.getId(), attempt.getId(), file, name, name, type,
                                                                  null, true, null));
  }

  @Test
  public void groupAttemptGradeReachesItsMembers() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    CourseMembership bob = data.member("bob", CourseMembership.Role.STUDENT);
    GradableItem project = data.column("Project", 10, null);
    // Team is a course group with ann and bob as members; all of it is persisted before the
    // context is set.
    Group team = new Group();
    team.setCourseId(data.course.getId());
    team.setTitle("Team");
    GroupDbPersister.Default.getInstance().persist(team);
    for (CourseMembership cm : new CourseMembership[] { ann, bob })
    {
      GroupMembership gm = new GroupMembership();
      gm.setGroupId(team.getId());
      gm.setCourseMembershipId(cm.getId());
      GroupMembershipDbPersister.Default.getInstance().persist(gm);
    }

    ContextManager cMgr = ContextManagerFactory.getInstance();
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(),
                    data.course.getId(), null, null, null);
    try
    {
      GroupAttemptManager groups = GroupAttemptManagerFactory.getInstance();
      // One group attempt is created for the team and graded 8; it must then be COMPLETED, have
      // one individual attempt per member (two in all) and give both ann and bob a grade of 8.
      GroupAttempt attempt = groups.createGroupAttempt(team.getId(), project.getId(), null, null);
      groups.gradeGroupAttemptAndLogGradeChange(attempt.getId(), team.getId(), project.getId(), "8", null, null,
                                                null, null);
      assertEquals(AttemptStatus.COMPLETED, groups.getGroupAttempt(attempt.getId()).getStatus());
      assertEquals(2, groups.getAllIndividualAttemptsByGroupAttempt(attempt).size());
      assertEquals(8d, data.mgr.getGrade(project.getId(), ann.getId()).getScoreValue(), 0.001);
      assertEquals(8d, data.mgr.getGrade(project.getId(), bob.getId()).getScoreValue(), 0.001);
    }
    finally
    {
      cMgr.purgeContext();
    }
  }

  @Test
  public void stagedGradeIsReconciled() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    CourseMembership bob = data.member("bob", CourseMembership.Role.STUDENT);
    CourseMembership gus = data.member("gus", CourseMembership.Role.INSTRUCTOR);
    GradableItem essay = delegatedEssay(data);

    ContextManager cMgr = ContextManagerFactory.getInstance();
    // The context carries gus's user id, so the grade given next is recorded as his.
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(),
                    data.course.getId(), gus.getUserId(), null, null);
    try
    {
      AttemptDetail attempt = data.mgr.createAttempt(essay.getId(), ann.getId());
      // On a delegated column the 6 is stored as gus's staged grade, and the attempt has no
      // reconciliation mode yet.
      data.mgr.updateAttemptGrade(ann.getId(), essay.getId(), attempt.getId(), 6, "6");
      AttemptStagedGrading staged = AttemptStagedGradingDAO.get().loadByAttemptAndGrader(attempt.getId(),
                                                                                         gus.getUserId());
      assertEquals(6d, staged.getScore(), 0.001);
      assertEquals(null, data.mgr.getAttempt(attempt.getId()).getReconciliationMode());

      // the instructor's grade center shows the grade waiting to be reconciled, the reconcile page
      // and the grader's own view hold the staged grade
      Id gradeId = data.mgr.getGrade(essay.getId(), ann.getId()).getId();
      // The book maps the grade id to TRUE in needsReconcile and the attempt id to that grade id
      // in attemptNeedsReconcile; the reconcile view holds one attempt with one provisional grade,
      // and the grader's own query returns the 6.
      BookData book = data.book();
      assertEquals(Boolean.TRUE, book.getNeedsReconcile().get(gradeId));
      assertEquals(gradeId, book.getAttemptNeedsReconcile().get(attempt.getId()));
      ReconcileGradesView view = data.mgr.loadReconcileGradesView(essay.getId());
      assertEquals(1, view.getAttempts().size());
      assertEquals(1, view.getAttempts().iterator().next().getProvisionalGrades().size());
      assertEquals(6d, AttemptDAO.get().getAttemptsByGradeAndGrader(gradeId, gus.getUserId()).get(0).getScore(), 0.001);

      // a random grader with one student too many loses the student he has not graded
      Id graderId = null;
      // Finds gus's delegated grader row; if several matched, the last would win, and graderId
      // stays null if none matches.
      for (DelegatedGrader grader : data.mgr.getGradebookItem(essay.getId()).getDelegatedGraders())
      {
        graderId = grader.getUserId().equals(gus.getUserId()) ? grader.getId() : graderId;
      }
      // Assigns both ann and bob to gus's grader row, though only ann has a staged grade from him.
      Set<DelegatedGraderUser> users = new HashSet<DelegatedGraderUser>();
      for (CourseMembership student : new CourseMembership[] { ann, bob })
      {
        DelegatedGraderUser user = new DelegatedGraderUser();
        user.setDelegatedGraderId(graderId);
        user.setCourseUserId(student.getId());
        DelegatedGraderUserDAO.get().persist(user);
        users.add(user);
      }
      // With a limit of 1 and two students, the helper drops the student without a staged attempt,
      // so only ann is left.
      new DelegatedAttemptsForRandomTypeHelper(essay.getId(), gus.getUserId())
          .deleteExtraneousStudentsWithNoStagedAttempts(1, graderId, users);
      Set<DelegatedGraderUser> kept = DelegatedGraderUserDAO.get().loadAllByGrader(graderId);
      assertEquals(1, kept.size());
      assertEquals(ann.getId(), kept.iterator().next().getCourseUserId());

      // A CUSTOM reconciliation of 7 becomes ann's grade, and a freshly built book then maps the
      // grade id to FALSE in needsReconcile.
      data.mgr.reconcileGrade(attempt.getId(), essay, "7", ReconciliationMode.CUSTOM, null, null, null);
      assertEquals(ReconciliationMode.CUSTOM, data.mgr.getAttempt(attempt.getId()).getReconciliationMode());
      assertEquals(7d, data.mgr.getGrade(essay.getId(), ann.getId()).getScoreValue(), 0.001);
      assertEquals(Boolean.FALSE, data.book().getNeedsReconcile().get(gradeId));
    }
    finally
    {
      cMgr.purgeContext();
    }
  }

  @Test
  public void randomGraderKeepsHisGradedStudentWhenHisCountChanges() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership gus = data.member("gus", CourseMembership.Role.INSTRUCTOR);
    GradableItem essay = delegatedEssay(data);
    Map<Id, AttemptDetail> attempts = new HashMap<Id, AttemptDetail>();
    // Four students each get an attempt on the essay before gus is set to grade three of them at
    // random.
    for (String name : new String[] { "ann", "bob", "cal", "dee" })
    {
      CourseMembership student = data.member(name, CourseMembership.Role.STUDENT);
      attempts.put(student.getId(), data.mgr.createAttempt(essay.getId(), student.getId()));
    }
    Set<DelegatedGraderUser> three = randomStudents(data, essay.getId(), gus.getUserId(), 3);
    assertEquals(3, three.size());

    // the student he has graded stays with him; the ones waiting for him go
    Id graded = three.iterator().next().getCourseUserId();
    ContextManager cMgr = ContextManagerFactory.getInstance();
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(),
                    data.course.getId(), gus.getUserId(), null, null);
    try
    {
      data.mgr.updateAttemptGrade(graded, essay.getId(), attempts.get(graded).getId(), 6, "6");
    }
    finally
    {
      cMgr.purgeContext();
    }
    // Cutting the count to 1 must keep exactly the graded student; raising it back to 3 must keep
    // that row among the three.
    Set<DelegatedGraderUser> one = randomStudents(data, essay.getId(), gus.getUserId(), 1);
    assertEquals(1, one.size());
    assertEquals(graded, one.iterator().next().getCourseUserId());
    three = randomStudents(data, essay.getId(), gus.getUserId(), 3);
    assertEquals(3, three.size());
    assertTrue(three.contains(one.iterator().next()));
  }

  @Test
  public void graderMovedToAnotherGraderRoleStaysAGrader() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership gus = data.member("gus", CourseMembership.Role.INSTRUCTOR);
    GradableItem essay = delegatedEssay(data);

    // Moving gus from INSTRUCTOR to GRADER and persisting the membership must not drop him from
    // the essay's delegated graders; the flag turns true if any grader row belongs to him.
    gus.setRole(CourseMembership.Role.GRADER);
    CourseMembershipDbPersister.Default.getInstance().persist(gus);
    boolean grader = false;
    for (DelegatedGrader dg : data.mgr.getGradebookItem(essay.getId()).getDelegatedGraders())
    {
      grader |= dg.getUserId().equals(gus.getUserId());
    }
    assertTrue(grader);
  }

  /** A user-created column "Essay" of 10 points with delegated grading. */
  private static GradableItem delegatedEssay(GradebookTestData data) throws Exception
  {
    GradableItem essay = new GradableItem();
    essay.setCourseId(data.course.getId());
    essay.setTitle("Essay");
    essay.setPoints(10);
    essay.setUserCreatedColumn(true);
    essay.setDelegatedGrading(true);
    // Persisting sets the id that callers then pass to createAttempt and to the manager.
    data.mgr.persistGradebookItem(essay);
    return essay;
  }

  /** Sets the grader of the user to grade the number of random students, saves the column and returns his students. */
  private static Set<DelegatedGraderUser> randomStudents(GradebookTestData data, Id itemId, Id graderUserId, int count)
      throws Exception
  {
    // The column is loaded fresh on each call, so the grader settings saved by an earlier call are
    // read back from the store.
    GradableItem item = data.mgr.getGradebookItem(itemId);
    for (DelegatedGrader grader : item.getDelegatedGraders())
    {
      if (grader.getUserId().equals(graderUserId))
      {
        // The grader becomes RANDOM with the given count and the whole column is saved; the
        // grader's student rows are read only after that save.
        grader.setType(DelegatedGrader.GraderType.RANDOM);
        grader.setRandomCount(count);
        data.mgr.persistGradebookItem(item);
        return DelegatedGraderUserDAO.get().loadAllByGrader(grader.getId());
      }
    }
    // Reached only when no delegated grader on the column belongs to the user; the callers' size()
    // calls would then fail on the null.
    return null;
  }

  @Test
  public void surveyAttemptsWaitingForGradingAreCompleted() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    CourseMembership ann = data.member("ann", CourseMembership.Role.STUDENT);
    AttemptDetail[] attempts = new AttemptDetail[2];
    // Index 0 is a survey and index 1 an ordinary assessment; both attempts are put into
    // NEEDS_GRADING.
    String[] handles = { "resource/x-bb-assessment-survey", "resource/x-bb-assessment" };
    for (int i = 0; i < 2; i++)
    {
      GradableItem item = new GradableItem();
      item.setCourseId(data.course.getId());
      item.setTitle("Poll " + i);
      item.setPoints(10);
      item.setScoreProviderHandle(handles[i]);
      data.mgr.persistGradebookItem(item);
      attempts[i] = data.mgr.createAttempt(item.getId(), ann.getId());
      attempts[i].setStatus(AttemptStatus.NEEDS_GRADING);
      data.mgr.updateAttempt(attempts[i]);
    }

    // Only the survey attempt must move to COMPLETED; the assessment attempt keeps NEEDS_GRADING.
    AttemptDbPersister.Default.getInstance().completeSurveyAttemptsInNeedsGradingStatus(data.course.getId());
    assertEquals(AttemptStatus.COMPLETED, data.mgr.getAttempt(attempts[0].getId()).getStatus());
    assertEquals(AttemptStatus.NEEDS_GRADING, data.mgr.getAttempt(attempts[1].getId()).getStatus());
  }
}
