package blackboard.persist.metadata;

import blackboard.persist.DataType;

/**
 * Describes one attribute (a property or a relationship) of an entity type.
 */
public interface AttributeDefinition
{
  /**
   * Lifecycle of a definition; only Deprecated makes it unavailable.
   */
  public enum Status
  {
    Defined, Deployed, Deprecated
  }

  /**
   * Who owns a definition: the core schema, the system, or a custom (user-created) attribute.
   */
  public enum DefinitionType
  {
    /**
     * Set on property definitions through PropertyAttributeDefinition.setDefinitionType.
     */
    Core, System, Custom
  }

  public String getName();

  public void setName(String name);

  public String getLabel();

  public void setLabel(String label);

  public String getPersistentLabel();

  public String getDescription();

  public void setDescription(String description);

  public String getPersistentDescription();

  public DataType getEntityDataType();

  public void setEntityDataType(DataType dataType);

  public void setDataType(DataType dataType);

  public boolean isEnumerated();

  public void setEnumerated(boolean enumerated);

  public boolean isWritable();

  public void setWritable(boolean writable);

  public boolean isAvailable();

  public boolean isSecure();

  public void setSecure(boolean secure);

  public boolean isSystemRequired();

  public void setSystemRequired(boolean systemRequired);

  public boolean isExternal();

  public void setExternal(boolean external);

  public boolean isCustom();

  public Status getStatus();

  public void setStatus(Status status);
}
