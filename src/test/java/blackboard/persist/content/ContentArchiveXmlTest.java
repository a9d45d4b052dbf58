package blackboard.persist.content;

import static org.junit.Assert.assertEquals;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.persistence.PersistenceServiceFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Job 9: the archive XML persister writes a course's content item and the XML loader reads it back.
 */
public class ContentArchiveXmlTest
{
  @Test
  public void contentThroughArchiveXml() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("X" + suffix);
    course.setBatchUid("X" + suffix);
    course.setTitle("Archived course");
    CourseDbPersister.Default.getInstance().persist(course);
    Content item = new Content();
    item.setCourseId(course.getId());
    item.setTitle("Archived item");
    item.setContentHandler("resource/x-bb-document");
    ContentDbPersister.Default.getInstance().persist(item);

    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element element = ((ContentXmlPersister) pm.getPersister(ContentXmlPersister.TYPE)).persist(item, doc);
    doc.appendChild(element);
    Content read = ((ContentXmlLoader) pm.getLoader(ContentXmlLoader.TYPE)).load(element);
    assertEquals("Archived item", read.getTitle());
    assertEquals("resource/x-bb-document", read.getContentHandler());
  }
}
