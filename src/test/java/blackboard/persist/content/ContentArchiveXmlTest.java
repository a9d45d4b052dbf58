/*
 * Round-trips course data through the archive XML persisters and loaders, all fetched from the
 * database persistence manager by their TYPE keys and cast. One test writes a stored content item
 * to a DOM element and loads it back; the other writes a child course list and a group without a
 * description, then reads each back and compares key fields.
 */
package blackboard.persist.content;

import static org.junit.Assert.assertEquals;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.persist.course.ChildCoursesXmlLoader;
import blackboard.persist.course.ChildCoursesXmlPersister;
import blackboard.persist.course.CourseXmlLoader;
import blackboard.persist.course.CourseXmlPersister;
import blackboard.persist.course.GroupDbLoader;
import blackboard.persist.course.GroupDbPersister;
import blackboard.persist.course.GroupXmlLoader;
import blackboard.persist.course.GroupXmlPersister;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The archive XML persisters write a course's content item, child courses and groups and the XML loaders
 * read them back.
 */
public class ContentArchiveXmlTest
{
  @Test
  public void contentThroughArchiveXml() throws Exception
  {
    TestProgram.start();
    // The nanosecond suffix makes the course id and batch uid differ on each run.
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("X" + suffix);
    course.setBatchUid("X" + suffix);
    course.setTitle("Archived course");
    // The course is persisted first so that course.getId() is set before the item takes it as its
    // course id.
    CourseDbPersister.Default.getInstance().persist(course);
    Content item = new Content();
    item.setCourseId(course.getId());
    item.setTitle("Archived item");
    item.setContentHandler("resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(item);

    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // Content is written with the new DOM document, and the returned element is then appended as
    // its root before the loader reads it.
    Element element = ((ContentXmlPersister) pm.getPersister(ContentXmlPersister.TYPE)).persist(item, doc);
    doc.appendChild(element);
    // Loading from the element rather than the database shows that the title and handler survive
    // the XML form.
    Content read = ((ContentXmlLoader) pm.getLoader(ContentXmlLoader.TYPE)).load(element);
    assertEquals("Archived item", read.getTitle());
    assertEquals("resource/x-bb-document", read.getContentHandler());
  }

  @Test
  public void childCoursesAndGroupWithoutDescriptionThroughArchiveXml() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course child = new Course();
    child.setCourseId("Y" + suffix);
    child.setBatchUid("Y" + suffix);
    child.setTitle("Archived child");
    CourseDbPersister.Default.getInstance().persist(child);
    Group group = new Group();
    group.setCourseId(child.getId());
    // No description is set, which is the case this test covers.
    group.setTitle("Plain group");
    GroupDbPersister.Default.getInstance().persist(group);

    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // The child course persister is handed the course persister, which it is given for writing
    // each listed course.
    Element children = ((ChildCoursesXmlPersister) pm.getPersister(ChildCoursesXmlPersister.TYPE)).persist(
        Collections.singletonList(child), doc, (CourseXmlPersister) pm.getPersister(CourseXmlPersister.TYPE));
    ChildCoursesXmlLoader loader = (ChildCoursesXmlLoader) pm.getLoader(ChildCoursesXmlLoader.TYPE);
    // The loader is given a course loader before load is called, matching the persister that wrote
    // the courses.
    loader.setCourseLoader((CourseXmlLoader) pm.getLoader(CourseXmlLoader.TYPE));
    List<Course> read = loader.load(children);
    assertEquals("Y" + suffix, read.get(0).getCourseId());
    assertEquals("Archived child", read.get(0).getTitle());

    // The group is reloaded from the database so the XML is built from the stored record rather
    // than the object built above.
    Group loaded = GroupDbLoader.Default.getInstance().loadById(group.getId());
    Element groupElement = ((GroupXmlPersister) pm.getPersister(GroupXmlPersister.TYPE)).persist(loaded, doc);
    assertEquals("Plain group", ((GroupXmlLoader) pm.getLoader(GroupXmlLoader.TYPE)).load(groupElement).getTitle());
  }
}
