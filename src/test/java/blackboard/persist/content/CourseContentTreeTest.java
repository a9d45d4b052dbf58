package blackboard.persist.content;

import static org.junit.Assert.assertEquals;

import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;

import org.junit.Test;

/**
 * Job 4: a folder, an item with a file and a link are added to a course, the tree is loaded and an item is
 * removed.
 */
public class CourseContentTreeTest
{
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
    file.setName("/courses/K" + suffix + "/notes.txt");
    file.setLinkName("notes.txt");
    file.setSize(5L);
    file.setAction(ContentFile.Action.LINK);
    mgr.saveContentFile(first, file);
    assertEquals("notes.txt", mgr.loadContentFiles(first.getId()).get(0).getLinkName());

    Link link = new Link();
    link.setTitle("To second");
    link.setReferrerType(Link.ReferrerType.CONTENT);
    link.setReferrerId(first.getId());
    link.setReferredToType(Link.ReferredToType.CONTENT);
    link.setReferredToId(second.getId());
    LinkDbPersister.Default.getInstance().persist(link);
    assertEquals(second.getId(), LinkDbLoader.Default.getInstance()
        .loadByReferrerIdAndType(first.getId(), Link.ReferrerType.CONTENT).getReferredToId());

    ContentDbLoader loader = ContentDbLoader.Default.getInstance();
    assertEquals(2, loader.loadChildren(folder.getId()).size());
    assertEquals("First", loader.loadChildren(folder.getId()).get(0).getTitle());
    mgr.removeContent(second.getId());
    assertEquals(1, loader.loadChildren(folder.getId()).size());
  }
}
