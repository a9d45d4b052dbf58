/*
 * Builds a course with members and content, attaches adaptive-release rules to items, and checks
 * what each user or loader can then see. A USER rule needs a rule, a criteria row referring to the
 * rule and a user predicate referring to the criteria, persisted in that order because each takes
 * the previous record's id. The second test checks that loadByIdWithNoARRule skips an item
 * carrying a rule until the course's adaptive release application is stored as disabled.
 */
package blackboard.persist.content.avlrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplication;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.user.User;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.navigation.CourseNavigationApplicationDbPersister;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.coursecontent.CourseContentManagerFactory;

import org.junit.Test;

/**
 * An adaptive-release rule that names one user hides its item from another member of the course.
 */
public class AdaptiveReleaseTest
{
  /**
   * Creates and persists a user whose name is also its batch uid, and enrols it as a student of
   * the course.
   */
  private static User member(Course course, String name) throws Exception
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
    return user;
  }

  /**
   * Creates an available content item; a null parent places it at the top of the course, and the
   * folder flag picks both the folder setting and the content handler.
   */
  private static Content item(Course course, Content parent, String title, boolean folder) throws Exception
  {
    Content c = new Content();
    c.setCourseId(course.getId());
    c.setParentId(null == parent ? null : parent.getId());
    c.setTitle(title);
    c.setIsFolder(folder);
    c.setIsAvailable(true);
    c.setContentHandler(folder ? "resource/x-bb-folder" : "resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(c);
    return c;
  }

  @Test
  public void ruleHidesItemFromOtherUsers() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("A" + suffix);
    course.setBatchUid("A" + suffix);
    course.setTitle("Adaptive course");
    CourseDbPersister.Default.getInstance().persist(course);
    User allowed = member(course, "allowed-" + suffix);
    User other = member(course, "other-" + suffix);
    Content folder = item(course, null, "Folder", true);
    item(course, folder, "Open", false);
    // Both Open and Restricted sit in the folder, so the folder has two children before any rule
    // applies.
    Content restricted = item(course, folder, "Restricted", false);

    AvailabilityRule rule = new AvailabilityRule();
    rule.setContentId(restricted.getId());
    rule.setTitle("Only one user");
    rule.setType(AvailabilityRule.Type.USER);
    AvailabilityRuleDbPersister.Default.getInstance().persist(rule);
    ACLCriteria criteria = new ACLCriteria();
    criteria.setRuleId(rule.getId());
    // Persisted before the predicate, which needs criteria.getId().
    AvailabilityCriteriaDbPersister.Default.getInstance().persist(criteria);
    ACLUserPredicate predicate = new ACLUserPredicate();
    predicate.setCriteriaId(criteria.getId());
    predicate.setUserId(allowed.getId());
    ACLUserPredicateDbPersister.Default.getInstance().persist(predicate);

    // The named user sees both children; the other member sees only Open, since the rule hides
    // Restricted from them.
    assertEquals(2, CourseContentManagerFactory.getInstance().getAvailableChildren(folder.getId(), allowed.getId(), false).size());
    assertEquals(1, CourseContentManagerFactory.getInstance().getAvailableChildren(folder.getId(), other.getId(), false).size());
  }

  @Test
  public void itemWithRulesLoadsOnlyWhereAdaptiveReleaseIsOff() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("W" + suffix);
    course.setBatchUid("W" + suffix);
    course.setTitle("Rules course");
    CourseDbPersister.Default.getInstance().persist(course);
    Content open = item(course, null, "Open", false);
    Content ruled = item(course, null, "Ruled", false);
    AvailabilityRule rule = new AvailabilityRule();
    rule.setContentId(ruled.getId());
    rule.setTitle("A rule");
    rule.setType(AvailabilityRule.Type.USER);
    // Only a rule is stored, with no criteria or predicate; its presence alone is expected to
    // matter below.
    AvailabilityRuleDbPersister.Default.getInstance().persist(rule);

    ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    assertEquals("Open", loader.loadByIdWithNoARRule(open.getId()).getTitle());
    // An item with a rule yields null while no disabled adaptive release application is stored for
    // the course.
    assertNull(loader.loadByIdWithNoARRule(ruled.getId()));
    CourseNavigationApplication off = new CourseNavigationApplication();
    off.setCourseId(course.getId());
    off.setApplication(CourseNavigationApplicationType.ADAPTIVE_RELEASE.getApplicationString());
    off.setIsEnabled(false);
    // Storing the application as disabled for this course is what lets the ruled item load on the
    // next line.
    CourseNavigationApplicationDbPersister.Default.getInstance().persist(off);
    assertEquals("Ruled", loader.loadByIdWithNoARRule(ruled.getId()).getTitle());
  }
}
