package blackboard.platform.syllabus;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.syllabus.CourseSyllabus;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbPersister;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class CourseSyllabusManager
{
  private static final String SYLLABUS_XML_FILE = "syllabus.xml";

  /**
   * Load a course syllabus from its XML file.
   * 
   * @param course the course containing the syllabus
   * @param content the content containing the syllabus
   * @return the course syllabus
   * @throws IOException if unable to read syllabus XML file
   * @throws SAXException if unable to parse syllabus XML file
   */
  public CourseSyllabus load(Course course, Content content)
      throws IOException, SAXException
  {
    // Build the path to the XML file.
    File syllabusFile = getSyllabusFile(course, content.getId());

    // Load the XML file.
    CourseSyllabusXmlBuilder builder = new CourseSyllabusXmlBuilder();
    // The syllabus is read from syllabus.xml in the content's root directory on every call, with a
    // new builder each time.
    return builder.loadCourseSyllabus(syllabusFile);
  }

  /**
   * Save a course syllabus.
   * 
   * @param course the course containing the syllabus
   * @param content the content containing the syllabus
   * @param syllabus the course syllabus to save
   * @throws PersistenceException if unable to save to persistence layer
   * @throws ValidationException if validation failure in persistence layer
   * @throws IOException if unable to write syllabus XML file
   * @throws TransformerException if unable to transform to HTML
   */
  public void save(Course course, Content content, CourseSyllabus syllabus)
      throws PersistenceException, ValidationException, IOException,
      TransformerException
  {
    // Build the path to the XML file.
    File syllabusFile = getSyllabusFile(course, content.getId());

    // Persist the syllabus to XML.
    CourseSyllabusXmlBuilder builder = new CourseSyllabusXmlBuilder();
    // The XML file is written before the body changes. An IO failure here leaves the content and
    // database untouched. A later transform or persist failure leaves the new XML on disk beside
    // the old body.
    builder.createXmlFile(syllabus, syllabusFile);

    // Set the content body HTML, using the XML and XSLT.
    String html = builder.translate(syllabus);
    // Any previous body is replaced outright and is always stored as HTML.
    content.setBody(new FormattedText(html, FormattedText.Type.HTML));

    // Persist the updated content body.
    ContentDbPersister contentPersister = ContentDbPersister.Default
        .getInstance();
    contentPersister.persist(content);
  }

  /**
   * Return the HTML header for the syllabus page
   * 
   * @param syllabus the course syllabus
   * @return the head HTML block
   */
  public String getHtmlHeader(CourseSyllabus syllabus)
  {
    CourseSyllabusXmlBuilder builder = new CourseSyllabusXmlBuilder();
    return builder.translateHeader(syllabus);
  }

  /**
   * Return a File object representing the syllabus file.
   * 
   * @param course
   *          course to which the syllabus belongs.
   * @param contentId
   *          Id of the syllabus content.
   * @return Syllabus file.
   */
  public File getSyllabusFile(Course course, Id contentId)
  {
    // The file name is fixed, so one content item's directory holds at most one syllabus.
    return new File(getContentDir(course, contentId), SYLLABUS_XML_FILE);
  }

  /**
   * Return the directory containing the syllabus files.
   * 
   * @param course
   *          Course to which the syllabus belongs.
   * @param contentId
   *          Id of the syllabus content.
   * @return Syllabus content directory.
   */
  private File getContentDir(Course course, Id contentId)
  {
    try
    {
      // This assumes the file manager registered for Content.DATA_TYPE is a
      // CourseContentFileManager. Any other type fails with a ClassCastException.
      CourseContentFileManager cMgr = (CourseContentFileManager) FileSystemServiceFactory
          .getInstance().getFileManager(Content.DATA_TYPE);
      File contentDir = cMgr.getRootDirectory(course, contentId);
      return contentDir;
    }
    catch (FileSystemException e)
    {
      // The exception is wrapped as unchecked, so getSyllabusFile and its callers need not declare
      // FileSystemException.
      throw new RuntimeException("Unexpected failure", e);
    }
  }
}
