/*
 * Loader contract for property attribute definitions, which can be looked up by id, by entity data
 * type, or by attribute name together with data type. Each lookup has an overload that takes a
 * Connection. Default.getInstance gets the implementation from the database persistence manager
 * under TYPE.
 */
package blackboard.persist.metadata.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.metadata.service.impl.AttributeDefinitionDbLoaderImpl}.
 */
public interface AttributeDefinitionDbLoader extends Loader
{
  /**
   * The key the implementation is looked up under; getInstance casts the result, so a loader of
   * another type registered under this key causes ClassCastException.
   */
  public static final String TYPE = "AttributeDefinitionDbLoader";

  public PropertyAttributeDefinition loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public PropertyAttributeDefinition loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<PropertyAttributeDefinition> loadByDataType(DataType entityDataType) throws PersistenceException;

  public List<PropertyAttributeDefinition> loadByDataType(DataType entityDataType, Connection con) throws PersistenceException;

  public PropertyAttributeDefinition loadByAttributeNameDataType(String attributeName, DataType entityDataType) throws PersistenceException;

  public PropertyAttributeDefinition loadByAttributeNameDataType(String attributeName, DataType entityDataType, Connection con) throws PersistenceException;

  public void refreshCache();

  public String getCacheFileName();

  public static final class Default
  {
    public static AttributeDefinitionDbLoader getInstance()
      throws PersistenceException
    {
      // The loader is fetched again on each call; nothing is held in Default.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (AttributeDefinitionDbLoader)pm.getLoader(TYPE);
    }
  }
}
