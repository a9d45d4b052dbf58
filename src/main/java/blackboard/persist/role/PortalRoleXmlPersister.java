/*
 * Declares the XML persister for portal roles, registered under TYPE; persist returns the Element
 * built for the role from the given Document.
 */
package blackboard.persist.role;

import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes institution (portal) roles in their XML form.
 */
public interface PortalRoleXmlPersister extends Persister
{
  public static final String TYPE = "PortalRoleXmlPersister";

  public Element persist(PortalRole role, Document doc) throws ValidationException, PersistenceException;
}
