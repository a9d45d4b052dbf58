/*
 * Loads and deletes provider credential records matched by auth key, optionally narrowed by
 * domain, through the one instance that getInstance returns. Each method builds a query against
 * the mapping from getDAOSupport and hands it to that support object to run.
 */
package blackboard.persist.blti;

import blackboard.data.blti.BasicLTIProviderCredential;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.util.List;

public class BasicLTIProviderCredentialDAO extends SimpleDAO<BasicLTIProviderCredential>
{
    /**
     * Created once when the class initializes, and with the constructor private this is the only
     * instance.
     */
    private static final BasicLTIProviderCredentialDAO INSTANCE = new BasicLTIProviderCredentialDAO();
    public static BasicLTIProviderCredentialDAO getInstance()
    {
        return INSTANCE;
    }

    private BasicLTIProviderCredentialDAO()
    {
        super(BasicLTIProviderCredential.class);
    }

    public DbObjectMap getMap()
    {
      return getDAOSupport().getMap();
    }

    /**
     * Matches on auth key alone, so a key registered under several domains yields one list element
     * per domain.
     */
    public List<BasicLTIProviderCredential> loadByKey(String authKey)
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        query.addWhere("authKey", authKey);
        return getDAOSupport().loadList(query);
    }

    /**
     * Both conditions go into the same query, so a row is loaded only when key and domain match
     * together.
     */
    public BasicLTIProviderCredential loadByKeyAndDomain(String authKey, String domain) throws KeyNotFoundException
    {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
        query.addWhere("authKey", authKey);
        query.addWhere("domain", domain);
        return getDAOSupport().load(query);
    }

    public void deleteByKeyAndDomain(String authKey, String domain)
    {
        SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
        query.addWhere("authKey", authKey);
        query.addWhere("domain", domain);
        getDAOSupport().execute(query);
    }
}
