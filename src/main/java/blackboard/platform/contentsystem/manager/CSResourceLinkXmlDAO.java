package blackboard.platform.contentsystem.manager;

import blackboard.persist.dao.impl.SimpleXmlDAO;
import blackboard.platform.contentsystem.data.CSResourceLink;

/**
 * This class extends {@link blackboard.persist.dao.impl.SimpleXmlDAO} for basic CRUD methods on a resource
 * link object
 *
 */
public class CSResourceLinkXmlDAO extends SimpleXmlDAO<CSResourceLink>
{
  /**
   * Default Constructor - Not a singleton class.
   */
  public CSResourceLinkXmlDAO()
  {
    // Same CSResourceLink mapping as CSResourceLinkDAO, backed by XML instead of the database.
    super(CSResourceLink.class);
  }
}
