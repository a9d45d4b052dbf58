/*
 * Declares the XML loader for portal roles, found by its TYPE name; load turns a role element into
 * a PortalRole.
 */
package blackboard.persist.role;

import blackboard.data.role.PortalRole;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import org.w3c.dom.Element;

/**
 * Reads institution (portal) roles from their XML form.
 */
public interface PortalRoleXmlLoader extends Loader
{
  public static final String TYPE = "PortalRoleXmlLoader";

  public PortalRole load(Element rootElement) throws IllegalArgumentException, PersistenceException;
}
