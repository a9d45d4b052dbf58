/*
 * Exercises course groups end to end: members are added to a group and one removed, the group
 * manager creates groups with and without a forum and deletes one, a member adds and deletes a
 * file in the group's file exchange under a set context, the group's content list is filtered by
 * assignment and availability, and tools added to a group set reach its child groups. Each test
 * creates its own course with a nanosecond suffix, and group memberships point at the course
 * memberships the member helper creates.
 */
package blackboard.persist.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.impl.AvailableGroupToolDAO;
import blackboard.persist.discussionboard.ConferenceDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.Id;
import blackboard.platform.TestProgram;
import blackboard.platform.blog.BlogManagerFactory;
import blackboard.platform.blog.impl.BlogDAO;
import blackboard.platform.context.ContextManager;
import blackboard.platform.course.CourseGroupManager;
import blackboard.platform.course.CourseGroupManagerFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.GroupAssignmentManager;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;
import blackboard.platform.group.fileexchange.GroupFileManager;
import blackboard.platform.group.fileexchange.GroupFileManagerFactory;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A group is created in a course, members are added and one is removed; a member shares a
 * file with the group through the file exchange and deletes it; the group's module lists the group's
 * content a member can see.
 */
public class GroupMembershipTest
{
  /**
   * Returns the course membership rather than the user, because group memberships are linked
   * through its id; the user is reachable by getUserId().
   */
  private static CourseMembership member(Course course, String name) throws Exception
  {
    User user = new User();
    user.setUserName(name);
    user.setBatchUid(name);
    user.setGivenName("Given");
    user.setFamilyName("Family");
    UserDbPersister.Default.getInstance().persist(user);
    CourseMembership cm = new CourseMembership();
    cm.setCourseId(course.getId());
    cm.setUserId(user.getId());
    cm.setRole(CourseMembership.Role.STUDENT);
    CourseMembershipDbPersister.Default.getInstance().persist(cm);
    return cm;
  }

  @Test
  public void groupWithMembers() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("G" + suffix);
    course.setBatchUid("G" + suffix);
    course.setTitle("Group course");
    CourseDbPersister.Default.getInstance().persist(course);
    Group group = new Group();
    group.setCourseId(course.getId());
    group.setTitle("Team " + suffix);
    GroupDbPersister.Default.getInstance().persist(group);
    // get(0) works because the group is the only one in this new course.
    assertEquals("Team " + suffix, GroupDbLoader.Default.getInstance().loadByCourseId(course.getId()).get(0).getTitle());

    GroupMembership first = null;
    for (String name : new String[] { "ga-" + suffix, "gb-" + suffix })
    {
      GroupMembership gm = new GroupMembership();
      gm.setGroupId(group.getId());
      gm.setCourseMembershipId(member(course, name).getId());
      GroupMembershipDbPersister.Default.getInstance().persist(gm);
      // Keeps the first membership created, so one known member can be deleted below.
      first = first == null ? gm : first;
    }
    GroupMembershipDbLoader loader = GroupMembershipDbLoader.Default.getInstance();
    assertEquals(2, loader.loadByGroupId(group.getId()).size());
    GroupMembershipDbPersister.Default.getInstance().deleteById(first.getId());
    // Deleting by id leaves exactly the second member.
    assertEquals(1, loader.loadByGroupId(group.getId()).size());
  }

  @Test
  public void groupCreatedWithMembersAndDeleted() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("H" + suffix);
    course.setBatchUid("H" + suffix);
    course.setTitle("Group manager course");
    CourseDbPersister.Default.getInstance().persist(course);
    CourseMembership cm = member(course, "gm-" + suffix);
    CourseGroupManager mgr = CourseGroupManagerFactory.getInstance();
    Group withForum = new Group();
    withForum.setCourseId(course.getId());
    withForum.setTitle("Forum team " + suffix);
    // The two-argument form is expected to also create a discussion forum for the group, as the
    // conference check below shows.
    mgr.persistGroupAndEnroll(withForum, Collections.singleton(cm.getId()));
    Group plain = new Group();
    plain.setCourseId(course.getId());
    plain.setTitle("Plain team " + suffix);
    // Passing false is the case without a forum; the member is enrolled in both groups either way.
    mgr.persistGroupAndEnroll(plain, Collections.singleton(cm.getId()), false);

    // The group's conference carries the group's title.
    assertEquals(withForum.getTitle(), ConferenceDbLoader.Default.getInstance().loadByGroupId(withForum.getId()).getTitle());
    assertEquals(2, mgr.getEnrolledGroups(course.getId(), cm.getUserId(), false).size());
    mgr.deleteGroup(withForum.getId());
    // After the forum group is deleted, the only group left for the member is the plain one.
    assertEquals(plain.getId(), mgr.getEnrolledGroups(course.getId(), cm.getUserId(), false).get(0).getId());
    assertEquals(1, mgr.getEnrolledGroups(course.getId(), cm.getUserId(), false).size());
  }

  @Test
  public void groupFileExchange() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("F" + suffix);
    course.setBatchUid("F" + suffix);
    course.setTitle("File exchange course");
    CourseDbPersister.Default.getInstance().persist(course);
    Group group = new Group();
    group.setCourseId(course.getId());
    group.setTitle("Files " + suffix);
    GroupDbPersister.Default.getInstance().persist(group);
    CourseMembership cm = member(course, "gf-" + suffix);
    GroupMembership gm = new GroupMembership();
    gm.setGroupId(group.getId());
    gm.setCourseMembershipId(cm.getId());
    GroupMembershipDbPersister.Default.getInstance().persist(gm);

    ContextManager cMgr = ContextManagerFactory.getInstance();
    // The implementation takes the virtual host first, then course, user, group and content.
    cMgr.setContext(VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), course.getId(),
        cm.getUserId(), group.getId(), null);
    // The finally block releases the context even when an assert fails, so a failed check does not
    // leave it set.
    try
    {
      // A temporary file with known content is added to the exchange below.
      File file = File.createTempFile("notes", ".txt");
      Files.write(file.toPath(), "shared notes".getBytes("UTF-8"));
      GroupFileManager mgr = GroupFileManagerFactory.getInstance();
      // Access is checked under the context set above, whose user is the group member.
      assertTrue(mgr.canAccessFileExchange(group.getId()));
      Id fileId = mgr.addFile(group.getId(), "Notes", file, "notes.txt");
      assertEquals(1, mgr.getGroupFiles(group.getId()).size());
      // 12 is the UTF-8 byte length of "shared notes": six for shared, one for the space, five for
      // notes.
      assertEquals(12L, mgr.getGroupFiles(group.getId()).iterator().next().getSize());
      // deleteFile takes the group id as well and returns true when the file was removed; the list
      // is then empty.
      assertTrue(mgr.deleteFile(fileId, group.getId()));
      assertEquals(0, mgr.getGroupFiles(group.getId()).size());
    }
    finally
    {
      cMgr.releaseContext();
    }
  }

  @Test
  public void groupModuleListsTheGroupsAvailableContent() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("M" + suffix);
    course.setBatchUid("M" + suffix);
    course.setTitle("Group module course");
    CourseDbPersister.Default.getInstance().persist(course);
    CourseMembership ann = member(course, "gm-" + suffix);
    Group team = new Group();
    team.setCourseId(course.getId());
    team.setTitle("Team");
    GroupDbPersister.Default.getInstance().persist(team);
    GroupMembership gm = new GroupMembership();
    gm.setGroupId(team.getId());
    gm.setCourseMembershipId(ann.getId());
    GroupMembershipDbPersister.Default.getInstance().persist(gm);

    GroupAssignmentManager assignments = GroupAssignmentManagerFactory.getInstance();
    // Brief is assigned and available, Draft is assigned but unavailable, and Class notes is
    // available but not assigned, so only Brief should be listed.
    for (String title : new String[] { "Brief", "Draft", "Class notes" })
    {
      Content content = new Content();
      content.setCourseId(course.getId());
      content.setTitle(title);
      content.setContentHandler("resource/x-bb-document");
      content.setIsAvailable(!title.equals("Draft"));
      ContentDbPersister.Default.getInstance().persist(content);
      if (!title.equals("Class notes"))
      {
        assignments.assignToGroup(content.getId(), team.getId(), false);
      }
    }
    // The list is filtered by both group assignment and availability for this member.
    List<Content> shown = assignments.getLiteContentByGroupAndUser(team.getId(), ann.getUserId());
    assertEquals(1, shown.size());
    assertEquals("Brief", shown.get(0).getTitle());
  }

  @Test
  public void groupSetToolsReachItsGroupsAndTheirEmptyBlogs() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("S" + suffix);
    course.setBatchUid("S" + suffix);
    course.setTitle("Group set course");
    CourseDbPersister.Default.getInstance().persist(course);
    CourseGroupManager mgr = CourseGroupManagerFactory.getInstance();
    Group set = new Group();
    set.setCourseId(course.getId());
    set.setTitle("Set " + suffix);
    // The group is marked as a set with the blogs tool before createGroupSet makes its children.
    set.setGroupSet(true);
    set.addAvailableTool("blogs");
    // createGroupSet(set, 2) returns the created groups; the first one's id is kept to check what
    // it inherits.
    Id child = mgr.createGroupSet(set, 2).iterator().next().getId();

    set.addAvailableTool("journal");
    // The journal tool is added to the set after the children exist; persisting the set is
    // expected to pass it on, giving the child two tools.
    mgr.persistGroup(set);
    assertEquals(2, AvailableGroupToolDAO.get().loadByGroupId(child).size());
    BlogManagerFactory.getInstance().addEmptyGroupBlog(course.getId());
    // After addEmptyGroupBlog for the course, the child is expected to hold two blog records.
    assertEquals(2, BlogDAO.get().loadByGroupId(child).size());
  }
}
