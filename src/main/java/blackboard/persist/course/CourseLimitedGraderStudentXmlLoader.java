/*
 * Declares the reader that turns XML, given as a parsed DOM Element or a raw InputStream, into one
 * LimitedGraderStudent or a list of them. The stream forms take unparsed input directly.
 */
package blackboard.persist.course;

import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.LimitedGraderStudent;

import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Element;

public abstract interface CourseLimitedGraderStudentXmlLoader
  extends Loader
{
  public static final String TYPE = "CourseLimitedGraderStudentXmlLoader";
  
  /**
   * IllegalArgumentException is unchecked; listing it tells callers they may see it in addition to
   * PersistenceException.
   */
  public abstract LimitedGraderStudent load(Element paramElement)
    throws IllegalArgumentException, PersistenceException;
  
  public abstract LimitedGraderStudent load(InputStream paramInputStream)
    throws IllegalArgumentException, PersistenceException;
  
  public abstract List<LimitedGraderStudent> loadList(Element paramElement)
    throws IllegalArgumentException, PersistenceException;
  
  public abstract List<LimitedGraderStudent> loadList(InputStream paramInputStream)
    throws IllegalArgumentException, PersistenceException;
}
