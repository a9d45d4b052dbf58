package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIProviderCredPermission;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.List;

/**
 * Each permission row belongs to one provider credential through providerCredId.
 */
public class BasicLTIProviderCredPermissionDAO extends SimpleDAO<BasicLTIProviderCredPermission>
{
  /**
   * Gets the instance.
   * 
   * @return The instance.
   */
  public static BasicLTIProviderCredPermissionDAO getInstance()
  {
    return INSTANCE;
  }

  /**
   * Instance
   */
  private static final BasicLTIProviderCredPermissionDAO INSTANCE = new BasicLTIProviderCredPermissionDAO();

  /**
   * Constructor.
   */
  private BasicLTIProviderCredPermissionDAO()
  {
    super(BasicLTIProviderCredPermission.class);
  }

  /**
   * @return the DB map
   */
  public DbObjectMap getMap()
  {
    // Returns the shared map so other queries can join permission columns.
    return getDAOSupport().getMap();
  }

  /**
   * Load all BasicLTIProviderCredPermission rows that match the BasicLTIProviderCred ID.
   * 
   * @param providerCredId
   * @return
   */
  public List<BasicLTIProviderCredPermission> loadByProviderCredentialId(Id providerCredId)
  {
    // create a select query
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());

    // add where
    query.addWhere("providerCredId", providerCredId);

    // load list
    return getDAOSupport().loadList(query);
  }

  /**
   * Delete the permissions for the BasicLTIProviderCred ID.
   * 
   * @param providerCredId
   */
  public void deleteByProviderCredentialId(Id providerCredId)
  {
    // create a delete query
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());

    // add where
    query.addWhere("providerCredId", providerCredId);

    // execute
    getDAOSupport().execute(query);
  }
}
