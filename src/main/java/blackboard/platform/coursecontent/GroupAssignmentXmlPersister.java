/*
 * Declares a Persister, identified by the TYPE string, that writes a list of GroupAssignment
 * records and returns them as an Element, given the DOM Document to build it in.
 */
package blackboard.platform.coursecontent;

import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.platform.coursecontent.impl.GroupAssignmentXmlPersisterImpl}.
 */
public interface GroupAssignmentXmlPersister extends Persister
{
  public static final String TYPE = "GroupAssignmentXmlPersister";

  public Element persistList(List<GroupAssignment> list, Document doc) throws PersistenceException;
}
