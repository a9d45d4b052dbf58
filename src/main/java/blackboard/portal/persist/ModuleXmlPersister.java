/*
 * Declares building an XML Element for a Module given the owning DOM Document, registered under
 * TYPE; no Default factory is declared here.
 */
package blackboard.portal.persist;

import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.portal.data.Module;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes modules to their XML export form.
 */
public interface ModuleXmlPersister
extends Persister
{
  String TYPE = "ModuleXmlPersister";

  Element persist(Module obj, Document doc) throws PersistenceException;
}
