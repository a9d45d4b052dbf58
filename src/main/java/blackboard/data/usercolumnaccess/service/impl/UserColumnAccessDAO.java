/*
 * Reads and writes user_column_access rows through the SimpleDAO support, and both read methods
 * cache their results in CoreCache under keys named PersonalInformationAccessDbLoader. The list
 * read returns every row except four excluded column names, ordered by display sequence, while the
 * single read runs a named external query for one column name. Writes go through the DAO support
 * and then call notifyCache, which asks the persistence manager to refresh the loader of that same
 * name. Checked persistence failures from writes surface as unchecked exceptions.
 */
package blackboard.data.usercolumnaccess.service.impl;

import blackboard.data.usercolumnaccess.UserColumnAccess;
import blackboard.persist.CacheKey;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * User Column Access data access helper is responsible to provide database interactions
 * available on user_column_access data table.
 *
 */
public class UserColumnAccessDAO extends SimpleDAO<UserColumnAccess>
{

  /**
   * Default constructor
   */
  public UserColumnAccessDAO()
  {
    super(UserColumnAccess.class, "UserColumnAccess");
  }

  /**
   * Load all titles order by sequence number
   *
   * @return sorted title
   */
  public List<UserColumnAccess> loadAllSortedByDisplaySequence()
  {
    // first, look up in cache
    CacheKey ck = new CacheKey("PersonalInformationAccessDbLoader", "loadAllSortedByDisplaySequence");
    CoreCache cache = CoreCache.getInstance();
    List<UserColumnAccess> value = (List) cache.getValue(ck);
    // A null lookup means nothing is cached yet, whereas an empty list from an earlier load is
    // non-null and is served from cache.
    if(value != null)
    {
      return value;
    }

    // Rows whose column name is one of these four are left out by the NOT IN criterion below.
    String[] columns = new String[]{"institution_roles_pk1", "secondary_roles", "system_role", "available_ind"};

    SimpleSelectQuery ssq = new SimpleSelectQuery(this.getDAOSupport().getMap(), "u");
    ssq.getCriteria().add(ssq.getCriteria().not(ssq.getCriteria().in("columnName", (Object[]) columns)));
    ssq.addOrderBy("displaySequence");

    // The key has no parameters, so one cached entry serves every caller of this method.
    value = this.getDAOSupport().loadList(ssq);
    cache.addEntry(ck, value);
    return value;
  }

  /**
   * Load displayed title by given column name
   *
   * @param columnName
   * @return title
   * @throws PersistenceException when error to execute sql
   */
  public UserColumnAccess loadTitleByColumnName(String columnName) throws PersistenceException
  {

    // first, look up in cache
    CoreCache cache = CoreCache.getInstance();
    CacheKey ck = new CacheKey("PersonalInformationAccessDbLoader", "loadTitleByColumnName");
    // Adding the column name as a key parameter gives each column its own cache entry.
    ck.addParameter(columnName);
    UserColumnAccess value = (UserColumnAccess) cache.getValue(ck);
    if(value != null)
    {
      return value;
    }

    // The query gets a clone of the DAO's map rather than the shared map itself.
    DbObjectMap map = (DbObjectMap) this.getDAOSupport().getMap().clone();
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("core/usercolumn/load.by.column.name",
        map);
    query.setValue("columnName", new StringWrapper(columnName, false));
    query.run();
    // When no row matches, null is returned and nothing is cached, so the next call for that
    // column queries again.
    if(null == query.getResult())
    {
      return null;
    }
    value = (UserColumnAccess) query.getResult();
    // save this title into cache
    cache.addEntry(ck, value);
    return value;
  }

  @Override
  public void persist(UserColumnAccess t) throws PersistenceRuntimeException
  {
    try
    {
      // notifyCache runs only after persist succeeds; if persist throws, the refresh is skipped.
      this.getDAOSupport().persist(t);
      notifyCache();
    }
    catch(PersistenceException pe)
    {
      // Failures from either the write or the loader refresh are rethrown as an unchecked
      // PersistenceRuntimeException.
      throw new PersistenceRuntimeException(pe);
    }
  }

  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    try
    {
      this.getDAOSupport().deleteById(id);
      notifyCache();
    }
    catch(PersistenceException pe)
    {
      throw new PersistenceRuntimeException(pe);
    }
  }

  private void notifyCache() throws PersistenceException
  {
    // The loader name matches the one used in both cache keys above.
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().refreshLoader(
        "PersonalInformationAccessDbLoader");
  }
}
