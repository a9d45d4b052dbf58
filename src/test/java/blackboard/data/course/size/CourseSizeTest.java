/*
 * Creates a course whose id is taken from the clock, then checks course sizes recorded through
 * CourseSizeManager by course id, and the sizes that the disk usage task computes from files
 * stored in the content system. The second test then removes the course and checks that its course
 * folder, its course id and its private files are gone.
 */
package blackboard.data.course.size;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.platform.contentsystem.manager.DocumentManagerEx;
import blackboard.platform.contentsystem.manager.IDocumentManager;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.course.CourseEnrollmentTest;
import blackboard.platform.course.DiskUsageTask;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

/**
 * The disk usage of a course is recorded by its course id, updated in place and totalled; the disk usage task
 * refreshes a course's files and private files, and a course removed with its files leaves none.
 */
public class CourseSizeTest
{
  @Test
  public void courseDiskUsage() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("S" + suffix);
    course.setBatchUid("S" + suffix);
    course.setTitle("Sized course");
    CourseDbPersister.Default.getInstance().persist(course);

    CourseSizeManager mgr = CourseSizeManager.getInstance();
    // The total is the sum of the three sizes: 100 + 20 + 3 = 123.
    mgr.setCourseSizes("S" + suffix, 100L, 20L, 3L);
    assertEquals(Long.valueOf(123L), mgr.loadByCourseId(course.getId()).getSizeTotal());
    // This second call replaces the earlier sizes instead of adding to them, and the negative size
    // counts as zero, so the total is 50 + 0 + 0 = 50 rather than 45 or 173.
    mgr.setCourseSizes("S" + suffix, 50L, -5L, 0L);
    CourseSize size = mgr.loadByCourseId(course.getId());
    assertEquals(Long.valueOf(0L), size.getSizeLegacyFiles());
    assertEquals(Long.valueOf(50L), size.getSizeTotal());
  }

  @Test
  public void diskUsageTaskCountsCourseAndPrivateFilesAndRemovedCourseLeavesNone() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("U" + suffix);
    course.setBatchUid("U" + suffix);
    course.setTitle("Used course");
    CourseDbPersister.Default.getInstance().persist(course);
    CourseMembership cm = CourseEnrollmentTest.enrol(course, CourseEnrollmentTest.newUser("du-" + suffix), CourseMembership.Role.STUDENT);
    CourseMembershipDbPersister.Default.getInstance().persistLastAccessBatch(Collections.singleton(cm.getId()), Calendar.getInstance());
    PrivateDocumentManager files = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    // The private file holds "shared notes", 12 UTF-8 bytes, which the task must report as the
    // protected-files size.
    files.createFile(course, "", "notes.txt", new ByteArrayInputStream("shared notes".getBytes("UTF-8")),
        IDocumentManager.DuplicateFileHandling.Replace, null);
    DocumentManagerEx courseFiles = ContentSystemServiceExFactory.getInstance().getDocumentManagerEx();
    courseFiles.createFolder("/courses", "U" + suffix);
    // The course file "week one" is 8 bytes, expected as the course-files size; it lives in a
    // folder under /courses named after the course id.
    courseFiles.createFile("/courses/U" + suffix, "syllabus.txt", new ByteArrayInputStream("week one".getBytes("UTF-8")),
        IDocumentManager.DuplicateFileHandling.Replace);

    // The task is initialised with an empty descriptor before execute runs, and the sizes are read
    // back right after execute returns.
    DiskUsageTask task = new DiskUsageTask();
    task.init(new TaskDescriptor());
    task.execute();
    assertEquals(Long.valueOf(12L), CourseSizeManager.getInstance().loadByCourseId(course.getId()).getSizeProtectedFiles());
    assertEquals(Long.valueOf(8L), CourseSizeManager.getInstance().loadByCourseId(course.getId()).getSizeCourseFiles());

    // The checks below expect this removal to take the course folder, the course id and the
    // private files with it.
    CourseManagerFactory.getInstance().remove(course.getId(), false, false, true);
    assertFalse(courseFiles.resourceExists("/courses/U" + suffix));
    assertFalse(CourseDbLoader.Default.getInstance().doesCourseIdExist("U" + suffix));
    try
    {
      // Loading the private root of the removed course must raise KeyNotFoundException; reaching
      // fail means the files were kept.
      files.loadResource(course, "");
      fail("the removed course's private files are kept");
    }
    catch (KeyNotFoundException e)
    {
      // purged with the course
    }
  }
}
