package blackboard.platform.proxytool.dao;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * <p>Data access object for ProxyLink data</p>
 */
public class ProxyLinkDAO extends SimpleDAO<ProxyLink>
{
  /* **********************************************************************
   *  Static Methods
   */

  /**
   * Returns an instance of the data access object.
   *
   * @return <code>ProxyLinkDAO</code> instance
   */
  public static ProxyLinkDAO get()
  {
    return new ProxyLinkDAO();
  }

  /* **********************************************************************
   *  Constructor
   */

  /**
   * Constructor
   */
  public ProxyLinkDAO()
  {
    // The name given here is the one the superclass registers this DAO under.
    super(ProxyLink.class, "ProxyLink");
  }

  /* **********************************************************************
   *  Mapping
   */

  /**
   * Returns mapping utility object.
   *
   * @return DbObjectMap
   */
  public DbObjectMap getMap()
  {
    DbObjectMap map = AnnotationMappingFactory.getMap(ProxyLink.class);
    return map;
  }

  /**
   * Load a ProxyLink by proxy tool, link type and, if given, content handler.
   *
   * @return the matching ProxyLink, or null if none is found
   */
  public ProxyLink load_by_type(Id proxyToolId, String linkType, Id contentHandlerId) throws PersistenceException
  {
    // A null content handler id selects the query that ignores the handler; a non-null id selects
    // the query that also matches content_handlers_pk1.
    String queryName;
    if (contentHandlerId == null) {
      queryName = "webservice/proxytool/load.by.type";
    } else {
      queryName = "webservice/proxytool/load.by.type.handler";
    }

    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(queryName, getMap());
    query.setValue("proxy_tools_pk1", proxyToolId);
    // The second argument marks the link type for multibyte handling, which matches the multiByte
    // mapping of link_type.
    query.setValue("link_type", new StringWrapper(linkType, true));
    if (contentHandlerId != null) {
      query.setValue("content_handlers_pk1", contentHandlerId);
    }

    query.run();
    // No matching row leaves the result null, which is returned as is.
    if (null == query.getResult()) {
      return null;
    }
    return (ProxyLink)query.getResult();
  }

}
