/*
 * Loads PersonalInformationAccess records from the table described by
 * PersonalInformationAccessDbMap, either the full list or the one matching a column name, and
 * looks in the shared CoreCache before querying. Every cache key starts with the loader name
 * "PersonalInformationAccessDbLoader", and refreshCache uses that name as its filter to clear this
 * loader's entries. The one-argument overloads pass a null Connection to the two-argument forms.
 */
package blackboard.persist.system.impl;

import blackboard.data.system.PersonalInformationAccess;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.system.PersonalInformationAccessDbLoader;

import java.sql.Connection;
import java.util.List;

public class PersonalInformationAccessDbLoaderImpl extends NewBaseDbLoader<PersonalInformationAccess> implements PersonalInformationAccessDbLoader
{

  public List<PersonalInformationAccess> loadAll()
      throws KeyNotFoundException, PersistenceException
  {
    return this.loadAll(null);
  }

  @SuppressWarnings("unchecked")
  public List<PersonalInformationAccess> loadAll(Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // try to get from cache:
    CacheKey ck = new CacheKey("PersonalInformationAccessDbLoader", "loadAll");
    CoreCache cache = CoreCache.getInstance();
    // The cached value is cast without a type check, which is what the unchecked suppression
    // covers; a hit returns the cached list as it is.
    List<PersonalInformationAccess> value = (List<PersonalInformationAccess>)cache.getValue(ck);
    if(value != null)
    {
      return value;
    }
    // generate a default query.
    SimpleSelectQuery query = new SimpleSelectQuery(PersonalInformationAccessDbMap.MAP);
    // With no where clause the query selects every row of the mapped table.
    return super.loadList(query, con);
  }

  public PersonalInformationAccess loadByColumnName(String colName)
      throws KeyNotFoundException, PersistenceException
  {
    return this.loadByColumnName(colName, null);
  }

  public PersonalInformationAccess loadByColumnName(String colName, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    // try to get from cache:
    CacheKey ck = new CacheKey("PersonalInformationAccessDbLoader", "loadByColumnName");
    // Adding colName to the key gives each column name its own cache entry.
    ck.addParameter(colName);
    CoreCache cache = CoreCache.getInstance();
    PersonalInformationAccess value = (PersonalInformationAccess)cache.getValue(ck);
    if(value != null)
    {
      return value;
    }
    // generate a default query.
   
    SimpleSelectQuery query = new SimpleSelectQuery(PersonalInformationAccessDbMap.MAP);
    // The property name "Column Name", space included, must equal the name given to the
    // column_name mapping in PersonalInformationAccessDbMap.
    query.addWhere("Column Name", colName);
    
    value = super.loadObject(query, con);
    // Later calls with the same colName return this object from the cache until refreshCache
    // clears it.
    cache.addEntry(ck, value);
    return value;
  }

  
  public void refreshCache()
  {
    // The filter string must stay equal to the first argument of the CacheKeys above, or those
    // entries survive a refresh.
    FilterCacheByLoader filter = new FilterCacheByLoader("PersonalInformationAccessDbLoader");
    CoreCache.getInstance().clear(filter);
  }

  @Override
  public String getCacheFileName() {
    return "PersonalInformationAccess.db";
  }
}
