package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIDomainHost;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.List;

/**
 * Each host row belongs to one domain config through domainConfigId.
 */
public class BasicLTIDomainHostDAO extends SimpleDAO<BasicLTIDomainHost>
{
  /**
   * Gets the instance.
   * 
   * @return The instance.
   */
  public static BasicLTIDomainHostDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * Instance
   */
  private static final BasicLTIDomainHostDAO INSTANCE = new BasicLTIDomainHostDAO();

  /**
   * Constructor.
   */
  private BasicLTIDomainHostDAO()
  {
    super(BasicLTIDomainHost.class);
  }

  /**
   * @return the DB map
   */
  public DbObjectMap getMap()
  {
    // Used by the domain config DAO to join host columns into its queries.
    return getDAOSupport().getMap();
  }

  /**
   * Load BasicLTIDomainHost by BasicLTIDomainConfigId.
   * 
   * @param domainConfigId
   * @return
   */
  public List<BasicLTIDomainHost> loadByDomainConfigId(Id domainConfigId)
  {
    // create a select query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    // add where clause
    query.addWhere("domainConfigId", domainConfigId);

    // query for the list
    return getDAOSupport().loadList(query);
  }

  /**
   * Delete rows from BasicLTIDomainHost that belong to the BasicLTIDomainConfig ID.
   * 
   * @param domainConfigId
   */
  public void deleteByDomainConfigId(Id domainConfigId)
  {
    // create a delete query
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());

    // add where
    query.addWhere("domainConfigId", domainConfigId);

    // execute
    getDAOSupport().execute(query);
  }
}
