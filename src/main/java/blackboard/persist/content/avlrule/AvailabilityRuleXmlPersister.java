/*
 * Declares writing an availability rule as a DOM element built from the given Document; the
 * element is returned to the caller.
 */
package blackboard.persist.content.avlrule;

import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contract of {@link blackboard.persist.content.avlrule.impl.AvailabilityRuleXmlPersisterImpl}.
 */
public interface AvailabilityRuleXmlPersister extends Persister
{
  public static final String TYPE = "AvailabilityRuleXmlPersister";

  public Element persist(AvailabilityRule obj, Document doc) throws PersistenceException;
}
