/*
 * Registry of the entity types that custom attributes can extend, each described by an
 * EntityRecord. A record holds a key, class name, table name, extension-table prefix and key
 * column, plus two flags. Overloads answer by key, class name, Class or DataType. getEntrySet
 * exposes every record at once.
 */
package blackboard.persist.metadata.service;

import blackboard.persist.DataType;

import java.util.Set;

/**
 * Registry of the entity types (key, class, table) that custom attributes can extend.
 */
public interface EntityTypeRegistry
{
  /**
   * One registered entity type.
   */
  public interface EntityRecord
  {
    public String getKey();

    public String getClassName();

    public String getTableName();

    public String getExtensionTablePrefix();

    public String getExtensionTablePK();

    public boolean isExtensible();

    public boolean isDisplayable();

    /**
     * The class that builds the mapping of the entity's extension table, or null.
     */
    public String getMapFactoryBuilderClass();
  }

  public String getClassName(final String key);

  public DataType getDataType(final String key);

  /**
   * The three getKey overloads go from a class name, Class or DataType back to the registry key,
   * the direction opposite to getClassName and getDataType.
   */
  public String getKey(final String className);

  public String getKey(final Class<?> dataObjectClass);

  public String getKey(final DataType dataType);

  public Set<EntityRecord> getEntrySet();

  /**
   * isExtensible and isDisplayable each take a DataType, key or Class, so callers need not convert
   * to a key first.
   */
  public boolean isExtensible(final DataType dataType);

  public boolean isExtensible(final String key);

  public boolean isExtensible(final Class<?> dataObjectClass);

  public boolean isDisplayable(final DataType dataType);

  public boolean isDisplayable(final String key);

  public boolean isDisplayable(final Class<?> dataObjectClass);

  public String getTableName(final String key);

  public String getTableName(final DataType dataType);

  public String getExtensionTablePrefix(final DataType dataType);

  public String getExtensionTablePrefix(final String dataTypeKey);

  /**
   * Returns the whole record, for callers that need several fields without one lookup per field.
   */
  public EntityRecord getEntry(final String key);

  public EntityRecord getEntry(final DataType dataType);


}
