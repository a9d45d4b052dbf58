/*
 * Declares how one group, or a list of groups, is written as XML. The element is built in the
 * given DOM Document and returned to the caller.
 */
package blackboard.persist.course;

import blackboard.data.course.Group;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.course.impl.GroupXmlPersisterImpl}.
 */
public interface GroupXmlPersister extends Persister
{
  public static final String TYPE = "GroupXmlPersister";

  public Element persist(Group obj, Document doc) throws PersistenceException;

  public Element persistList(List<Group> list, Document doc) throws PersistenceException;
}
