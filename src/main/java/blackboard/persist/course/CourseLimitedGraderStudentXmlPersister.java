/*
 * Declares the writer that renders one LimitedGraderStudent, or a whole list, as a DOM Element
 * built for a caller-supplied Document. The list form returns a single Element for the entire
 * list.
 */
package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.gradebook2.LimitedGraderStudent;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract interface CourseLimitedGraderStudentXmlPersister
  extends Persister
{
  public static final String TYPE = "CourseLimitedGraderStudentXmlPersister";
  
  public abstract Element persist(LimitedGraderStudent paramLimitedGraderStudent, Document paramDocument)
    throws ValidationException, PersistenceException;
  
  public abstract Element persistList(List<LimitedGraderStudent> paramList, Document paramDocument)
    throws ValidationException, PersistenceException;
}
