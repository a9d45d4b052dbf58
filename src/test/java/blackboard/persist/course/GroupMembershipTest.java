package blackboard.persist.course;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * Job 3: a group is created in a course, members are added and one is removed.
 */
public class GroupMembershipTest
{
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
    assertEquals("Team " + suffix, GroupDbLoader.Default.getInstance().loadByCourseId(course.getId()).get(0).getTitle());

    GroupMembership first = null;
    for (String name : new String[] { "ga-" + suffix, "gb-" + suffix })
    {
      GroupMembership gm = new GroupMembership();
      gm.setGroupId(group.getId());
      gm.setCourseMembershipId(member(course, name).getId());
      GroupMembershipDbPersister.Default.getInstance().persist(gm);
      first = first == null ? gm : first;
    }
    GroupMembershipDbLoader loader = GroupMembershipDbLoader.Default.getInstance();
    assertEquals(2, loader.loadByGroupId(group.getId()).size());
    GroupMembershipDbPersister.Default.getInstance().deleteById(first.getId());
    assertEquals(1, loader.loadByGroupId(group.getId()).size());
  }
}
