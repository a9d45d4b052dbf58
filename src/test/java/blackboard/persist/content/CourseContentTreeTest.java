/*
 * Runs course content persistence and managers against a started test program. Each test creates
 * its own course, and users where needed, with a nanoTime suffix, builds content through the
 * content helper and then checks the result. The checks cover the folder tree with its file and
 * link, a student's course map with availability and review marks, and refusals made under a
 * context that is set and then purged in finally. They also cover review status for every member
 * and the removal of self-referring and looping links. The member and link helpers persist a user
 * with a course membership and a link from one content item to another.
 */
package blackboard.persist.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.coursemap.MapItem;
import blackboard.data.user.User;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.course.GroupDbPersister;
import blackboard.persist.course.GroupMembershipDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.course.CourseEnrollmentTest;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.coursemap.CourseMapManagerFactory;
import blackboard.platform.coursemenu.CourseTocManagerFactory;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * A folder, an item with a file (not found in the content system) and a link are added to a course, the tree is
 * loaded and an item is removed; a student's course map is loaded from the root; an item's review status is listed for
 * every member of its course.
 */
public class CourseContentTreeTest
{
  /**
   * Persists a content row in the course under the given parent, or at top level when parent is
   * null. The folder flag picks the folder or document handler, and position orders siblings.
   */
  private static Content content(Course course, Content parent, String title, boolean folder, int position)
      throws Exception
  {
    Content c = new Content();
    c.setCourseId(course.getId());
    c.setParentId(null == parent ? null : parent.getId());
    c.setTitle(title);
    c.setIsFolder(folder);
    c.setPosition(position);
    c.setContentHandler(folder ? "resource/x-bb-folder" : "resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(c);
    return c;
  }

  @Test
  public void contentTree() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("K" + suffix);
    course.setBatchUid("K" + suffix);
    course.setTitle("Content course");
    CourseDbPersister.Default.getInstance().persist(course);

    Content folder = content(course, null, "Folder", true, 0);
    Content first = content(course, folder, "First", false, 0);
    Content second = content(course, folder, "Second", false, 1);
    CourseContentManager mgr = CourseContentManagerFactory.getInstance();
    ContentFile file = new ContentFile();
    // The file name is a path under the course id; the link name is what the loaded file list is
    // checked for below.
    file.setName("/courses/K" + suffix + "/notes.txt");
    file.setLinkName("notes.txt");
    file.setSize(5L);
    file.setAction(ContentFile.Action.LINK);
    file.setStorageType(ContentFile.StorageType.CS);
    mgr.saveContentFile(first, file);
    // Reads back the files saved for the first item; the only entry must carry the link name set
    // above.
    assertEquals("notes.txt", mgr.loadContentFiles(first.getId()).get(0).getLinkName());
    // the file it names is not in the content system
    assertFalse(mgr.verifyAttachedCSFile(file));

    Link link = new Link();
    link.setTitle("To second");
    link.setReferrerType(Link.ReferrerType.CONTENT);
    link.setReferrerId(first.getId());
    link.setReferredToType(Link.ReferredToType.CONTENT);
    link.setReferredToId(second.getId());
    LinkDbPersister.Default.getInstance().persist(link);
    // Loading the link by referrer id and type CONTENT must point at the second item.
    assertEquals(second.getId(), LinkDbLoader.Default.getInstance()
        .loadByReferrerIdAndType(first.getId(), Link.ReferrerType.CONTENT).getReferredToId());

    ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    assertEquals(2, loader.loadChildren(folder.getId()).size());
    // The child at position 0, "First", must come back ahead of "Second".
    assertEquals("First", loader.loadChildren(folder.getId()).get(0).getTitle());
    mgr.removeContent(second.getId());
    // After the second item is removed, only one child of the folder remains.
    assertEquals(1, loader.loadChildren(folder.getId()).size());
  }

  @Test
  public void studentCourseMapFromTheRoot() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("M" + suffix);
    course.setBatchUid("M" + suffix);
    course.setTitle("Map course");
    course.setIsAvailable(true);
    CourseDbPersister.Default.getInstance().persist(course);
    User sam = new User();
    sam.setUserName("sam" + suffix);
    sam.setBatchUid("sam" + suffix);
    sam.setGivenName("Sam");
    sam.setFamilyName("Tester");
    UserDbPersister.Default.getInstance().persist(sam);
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(course.getId());
    cm.setUserId(sam.getId());
    cm.setRole(CourseMembership.Role.STUDENT);
    CourseMembershipDbPersister.Default.getInstance().persist(cm);

    ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    // The content area is created by the course menu manager; its content row is loaded so it can
    // serve as parent for the items below.
    Content area = loader.loadById(CourseTocManagerFactory.getInstance()
        .createContentArea(course.getId(), "Materials", true).getContentId());
    Content week = content(course, area, "Week 1", true, 0);
    Content reading = content(course, week, "Reading", false, 0);
    Content hidden = content(course, area, "Answers", false, 1);
    // Made unavailable after its first save and persisted again, so the row exists but is hidden.
    hidden.setIsAvailable(false);
    ContentDbPersister.Default.getInstance().persist(hidden);
    // Marks only the reading as reviewed by the student.
    ContentDbPersister.Default.getInstance().markReviewed(reading.getId(), sam.getId(), Calendar.getInstance());

    // the map shows the student what he may see, and the content he has read is marked so
    List<MapItem> map = CourseMapManagerFactory.getInstance().getItems(null, course, sam, cm, true);
    assertEquals(1, map.size());
    assertEquals("Materials", map.get(0).getTitle());
    // The area holds "Week 1" (available) and "Answers" (unavailable), so one child means the
    // hidden item is left out.
    assertEquals(1, map.get(0).getChildren().size());
    // The path runs area, then "Week 1", then "Reading".
    assertEquals("Reading", map.get(0).getChildren().get(0).getChildren().get(0).getTitle());
    List<Content> tree = loader.loadMapView(sam.getId(), course.getId(), null);
    // The casts hold because the area and "Week 1" are both folders; the item reached is the
    // reading marked as reviewed.
    Content read = ((ContentFolder) ((ContentFolder) tree.get(0)).getChildren().get(0)).getChildren().get(0);
    assertNotNull(read.getContentStatus().getReviewedDate());
  }

  @Test
  public void deepLoadOfAnUnavailableFolderIsRefused() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("H" + suffix);
    course.setBatchUid("H" + suffix);
    course.setTitle("Hidden folder course");
    course.setIsAvailable(true);
    CourseDbPersister.Default.getInstance().persist(course);
    CourseMembership cm = member(course, "h" + suffix, CourseMembership.Role.STUDENT);
    Content hidden = content(course, null, "Hidden", true, 0);
    content(course, hidden, "Inside", false, 0);
    // The folder is hidden only after its child has been added, so the child row still exists.
    hidden.setIsAvailable(false);
    ContentDbPersister.Default.getInstance().persist(hidden);

    ContextManager cMgr = ContextManagerFactory.getInstance();
    // The context names the default virtual host, the course and the student, with the last two
    // arguments null.
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), course.getId(),
                    cm.getUserId(), null, null);
    try
    {
      // With these flags, loading the hidden folder must return null for the student.
      assertNull(ContentDbLoader.Default.getInstance().loadByIdAndAvailability(hidden.getId(), null, true, false, true));
    }
    finally
    {
      // Cleared in finally so the context set above is removed even when the assertion throws.
      cMgr.purgeContext();
    }
  }

  /**
   * Passes only if the call below throws BbSecurityException.
   */
  @Test(expected = BbSecurityException.class)
  public void contentOfAnotherCourseIsRefusedToANonMember() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course own = CourseEnrollmentTest.newCourse("O" + suffix, "Own course");
    Course other = new Course();
    other.setCourseId("X" + suffix);
    other.setBatchUid("X" + suffix);
    other.setTitle("Other course");
    // The other course is unavailable, and the user set up below is a member only of the own
    // course.
    other.setIsAvailable(false);
    CourseDbPersister.Default.getInstance().persist(other);
    CourseMembership cm = member(own, "o" + suffix, CourseMembership.Role.STUDENT);
    Content elsewhere = content(other, null, "Elsewhere", false, 0);

    ContextManager cMgr = ContextManagerFactory.getInstance();
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), own.getId(),
                    cm.getUserId(), null, null);
    try
    {
      // Asks for content of the other course while the context names the own course and a user who
      // is not a member there.
      CourseContentManagerFactory.getInstance().getContentIfContextUserIsAllowedToSeeIt(elsewhere.getId(), other.getId());
    }
    finally
    {
      cMgr.purgeContext();
    }
  }

  /**
   * Persists a user whose name serves as user name, batch uid and given name, enrols the user in
   * the course with the role, and returns the membership, from which callers read the user id.
   */
  private static CourseMembership member(Course course, String name, CourseMembership.Role role) throws Exception
  {
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName(name);
    user.setFamilyName("Reviewer");
    UserDbPersister.Default.getInstance().persist(user);
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(course.getId());
    cm.setUserId(user.getId());
    cm.setRole(role);
    CourseMembershipDbPersister.Default.getInstance().persist(cm);
    return cm;
  }

  @Test
  public void reviewStatusOfEveryMember() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("R" + suffix);
    course.setBatchUid("R" + suffix);
    course.setTitle("Review course");
    CourseDbPersister.Default.getInstance().persist(course);
    CourseMembership ann = member(course, "a" + suffix, CourseMembership.Role.STUDENT);
    // A second student with no group membership and no review, the contrast to ann.
    member(course, "b" + suffix, CourseMembership.Role.STUDENT);
    Content chapter = content(course, null, "Chapter", false, 0);
    Group readers = new Group();
    readers.setCourseId(course.getId());
    readers.setTitle("Readers");
    readers.setIsAvailable(true);
    GroupDbPersister.Default.getInstance().persist(readers);
    GroupMembership gm = new GroupMembership();
    gm.setGroupId(readers.getId());
    gm.setCourseMembershipId(ann.getId());
    // Ann is the only member of the group.
    GroupMembershipDbPersister.Default.getInstance().persist(gm);
    GroupAssignmentManagerFactory.getInstance().assignToGroup(chapter.getId(), readers.getId(), false);
    // Only ann reviews the chapter.
    ContentDbPersister.Default.getInstance().markReviewed(chapter.getId(), ann.getUserId(), Calendar.getInstance());

    // by name: ann has reviewed it and is in its group, bob neither
    List<ContentStatus> statuses = ContentStatusDbLoader.Default.getInstance().loadByContentId(chapter.getId());
    // One status for each of the two course members.
    assertEquals(2, statuses.size());
    assertEquals("a" + suffix, statuses.get(0).getUser().getUserName());
    assertEquals(ann.getUserId(), statuses.get(0).getUser().getId());
    assertEquals(CourseMembership.Role.STUDENT, statuses.get(0).getMembership().getRole());
    assertNotNull(statuses.get(0).getReviewedDate());
    assertTrue(statuses.get(0).getAvailGroup());
    // Ann passes the availability rule because she is in the group the chapter is assigned to.
    assertTrue(statuses.get(0).getPassesRule());
    assertNull(statuses.get(1).getReviewedDate());
    // The second student has no review date and is not in the group.
    assertFalse(statuses.get(1).getAvailGroup());
  }

  /**
   * Persists a CONTENT-to-CONTENT link titled after its target.
   */
  private static void link(Content from, Content to) throws Exception
  {
    Link link = new Link();
    link.setTitle(to.getTitle());
    link.setReferrerType(Link.ReferrerType.CONTENT);
    link.setReferrerId(from.getId());
    link.setReferredToType(Link.ReferredToType.CONTENT);
    link.setReferredToId(to.getId());
    LinkDbPersister.Default.getInstance().persist(link);
  }

  @Test
  public void selfReferringAndLoopingCourseLinksAreRemoved() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("R" + suffix);
    course.setBatchUid("R" + suffix);
    course.setTitle("Link course");
    CourseDbPersister.Default.getInstance().persist(course);
    Content self = content(course, null, "Self", false, 0);
    Content there = content(course, null, "There", false, 1);
    Content back = content(course, null, "Back", false, 2);
    Content into = content(course, null, "Into", false, 3);
    // Links: Self to itself, There and Back to each other, and Into to There.
    link(self, self);
    link(there, back);
    link(back, there);
    link(into, there);

    LinkDbPersister persister = LinkDbPersister.Default.getInstance();
    // Only the Self-to-Self link refers to itself, so exactly one is removed.
    assertEquals(1, persister.deleteSelfReferringCourseLinksByCourseId(course.getId()));
    // The two links between There and Back form the only loop, so two are removed.
    assertEquals(2, persister.deleteCourseLinkLoopsByCourseId(course.getId()));
    // Into's link to There is not part of a loop, so it survives both deletions.
    assertEquals(there.getId(), LinkDbLoader.Default.getInstance()
        .loadByReferrerIdAndType(into.getId(), Link.ReferrerType.CONTENT).getReferredToId());
  }
}
