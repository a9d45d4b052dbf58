/*
 * Persister contract that writes a StaffInfo as a DOM Element made in the given Document,
 * declaring only PersistenceException.
 */
package blackboard.persist.content;

import blackboard.data.content.StaffInfo;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.content.impl.StaffInfoXmlPersisterImpl}.
 */
public interface StaffInfoXmlPersister extends Persister
{
  public static final String TYPE = "StaffInfoXmlPersister";

  public Element persist(StaffInfo obj, Document doc) throws PersistenceException;
}
