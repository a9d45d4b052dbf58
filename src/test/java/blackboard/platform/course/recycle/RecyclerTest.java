/*
 * Builds a course with content for the chosen recycler components, runs a RecyclerImpl with those
 * components added, and checks both that execute returns an empty result and that the components'
 * data is gone. The first test covers staff information and announcements. The second covers grade
 * center, assessments and dropbox, after which the course has no grade items, has lost its
 * user-defined schema and reports the grade center upgrade version of a new course.
 */
package blackboard.platform.course.recycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.announcement.Announcement;
import blackboard.data.content.StaffInfo;
import blackboard.data.course.Course;
import blackboard.persist.announcement.AnnouncementDbLoader;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.content.StaffInfoDbLoader;
import blackboard.persist.content.StaffInfoDbPersister;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.TestProgram;
import blackboard.platform.course.recycle.impl.RecyclerImpl;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.impl.GradebookSettingsDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;

import org.junit.Test;

/**
 * Recycling a course's staff information and announcements clears what those handlers own; recycling its
 * grade center, assessments and dropbox leaves it the grade center of a new course.
 */
public class RecyclerTest
{
  @Test
  public void recycleClearsStaffInformation() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("R" + suffix);
    course.setBatchUid("R" + suffix);
    course.setTitle("Recycled course");
    CourseDbPersister.Default.getInstance().persist(course);
    StaffInfo info = new StaffInfo();
    info.setCourseId(course.getId());
    info.setTitle("Office hours");
    StaffInfoDbPersister.Default.getInstance().persist(info);
    Announcement announcement = new Announcement();
    announcement.setType(Announcement.Type.COURSE);
    announcement.setCourseId(course.getId());
    // The creator is the administrator, loaded by name, so the test relies on that user existing.
    announcement.setCreatorUserId(UserDbLoader.Default.getInstance().loadByUserName("administrator").getId());
    announcement.setTitle("Welcome");
    announcement.setBody(new FormattedText("Welcome", FormattedText.Type.PLAIN_TEXT));
    AnnouncementDbPersister.Default.getInstance().persist(announcement);

    Recycler recycler = new RecyclerImpl(course);
    recycler.addComponent(Recycler.Component.STAFF_INFORMATION);
    recycler.addComponent(Recycler.Component.ANNOUNCMENTS);
    // The test takes an empty result to mean that no component failed.
    assertTrue(recycler.execute().isEmpty());
    assertEquals(0, StaffInfoDbLoader.Default.getInstance().loadByCourseId(course.getId()).size());
    assertEquals(0, AnnouncementDbLoader.Default.getInstance().loadByCourseId(course.getId()).size());
  }

  @Test
  public void recycleGivesTheGradeCenterOfANewCourse() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("G" + suffix);
    course.setBatchUid("G" + suffix);
    course.setTitle("Recycled grade center");
    CourseDbPersister.Default.getInstance().persist(course);
    GradebookManager mgr = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    GradableItem paper = new GradableItem();
    paper.setCourseId(course.getId());
    paper.setTitle("Paper");
    paper.setPoints(10);
    // A user-created column with points, so the grade center holds an item for recycling to
    // remove.
    paper.setUserCreatedColumn(true);
    mgr.persistGradebookItem(paper);
    GradingSchema pass = new GradingSchema();
    pass.setCourseId(course.getId());
    pass.setTitle("Pass");
    pass.setScaleType(BaseGradingSchema.Type.TEXT);
    pass.setUserDefined(true);
    GradingSchemaDAO.get().createGradingSchema(pass);
    // Counted after Pass is created, so the count includes Pass and any schemas the course already
    // had.
    int schemas = GradingSchemaDAO.get().getGradingSchemaByCourse(course.getId()).size();

    Recycler recycler = new RecyclerImpl(course);
    recycler.addComponent(Recycler.Component.GRADE_CENTER);
    recycler.addComponent(Recycler.Component.ASSESSMENT);
    recycler.addComponent(Recycler.Component.DROPBOX);
    // All three components must run without a reported failure for the result to be empty.
    assertTrue(recycler.execute().isEmpty());
    assertEquals(0, mgr.getGradebookItems(course.getId()).size());
    // Only the user-defined schema goes: e.g. with 4 schemas counted, 3 remain.
    assertEquals(schemas - 1, GradingSchemaDAO.get().getGradingSchemaByCourse(course.getId()).size());
    // The upgrade version the test expects of a freshly created course's grade center.
    assertEquals(2, GradebookSettingsDAO.get().getUpgradeVersion(course.getId()));
  }
}
