package blackboard.platform.workctx;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WorkContextInfo extends AbstractIdentifiable implements Serializable
{
  /**
   * The type of work context for which information can be persisted.
   */
  public enum Type
  {
    OperatingUnit("caliperoperatingunit"),
    Program("caliperprogram"),
    Course("calipercourse"),
    EE("calipereducationalexperience"),
    Workspace("caliperworkspace");

    private final String _typeId;

    /** A cached map of the String (typeId) to the Type. **/
    private static final Map<String,Type> TYPE_ID_MAP;
    static {
      // The map is built once from every constant. A repeated type id would silently keep only the
      // last constant.
      final Type[] values = Type.values();
      final Map<String,Type> map = new HashMap<String,Type>(values.length);
      for (final Type type : values) {
        map.put(type._typeId, type);
      }
      TYPE_ID_MAP = Collections.unmodifiableMap(map);
    }

    private Type(final String typeId)
    {
      _typeId = typeId;
    }

    /**
     * Gets the type id, primarily for use with Caliper.
     *
     * @return the typeId
     */
    public String getTypeId()
    {
      return _typeId;
    }

    /**
     * Gets the Type corresponding to the parameter typeId.
     *
     * @param typeId a type id
     * @return the mapped Type
     */
    public static Type fromTypeId(final String typeId)
    {
      // An unknown or null type id gives null, not an exception.
      return TYPE_ID_MAP.get(typeId);
    }
  } // Type


  private static final long serialVersionUID = 6716040677356045054L;

  public static final DataType DATA_TYPE = new DataType(WorkContextInfo.class);

  private Id _ownerId;
  private String _title;
  private String _description;
  private String _batchUid;
  private Id _formId;
  private String _formTitle;
  private boolean _isPublic;
  private String _ownerType;

  /**
   * @return the isPublic
   */
  public boolean getIsPublic()
  {
    return _isPublic;
  }

  /**
   * @return the isPublic
   */
  public boolean isPublic()
  {
    return _isPublic;
  }

  /**
   * @param isPublic the isPublic to set
   */
  public void setPublic(boolean isPublic)
  {
    _isPublic = isPublic;
  }

  /**
   * @param isPublic the isPublic to set
   */
  public void setIsPublic(boolean isPublic)
  {
    // Both setter names write the same field, so either bean naming style works.
    setPublic(isPublic);
  }

  /**
   * @return the batchUid
   */
  public String getBatchUid()
  {
    return _batchUid;
  }

  /**
   * @param batchUid the batchUid to set
   */
  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  /**
   * @return the description
   */
  public String getDescription()
  {
    return _description;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description)
  {
    _description = description;
  }

  /**
   * @return the formId
   */
  public Id getFormId()
  {
    return _formId;
  }

  /**
   * @param formId the formId to set
   */
  public void setFormId(Id formId)
  {
    _formId = formId;
  }

  /**
   * @return the formTitle
   */
  public String getFormTitle()
  {
    return _formTitle;
  }

  /**
   * @param formTitle the formTitle to set
   */
  public void setFormTitle(String formTitle)
  {
    _formTitle = formTitle;
  }

  /**
   * @return the ownerId
   */
  public Id getOwnerId()
  {
    return _ownerId;
  }

  /**
   * @param ownerId the ownerId to set
   */
  public void setOwnerId(Id ownerId)
  {
    _ownerId = ownerId;
  }

  /**
   * @return the datatype of the workcontext owner object
   */
  public DataType getOwnerDataType()
  {
    // Returns null when no owner is set, rather than failing.
    return getOwnerId() == null ? null : getOwnerId().getDataType();
  }

  /**
   * Set the type of Owner.
   *
   * @param type the type to set
   */
  public void setOwnerType(String type)
  {
    _ownerType = type;
  }

  /**
   * @return the ownerType
   */
  public String getOwnerType()
  {
    return _ownerType;
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return _title;
  }

  /**
   * @param title the title to set
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  @Override
  public boolean equals(Object obj)
  {
    if(this == obj) return true;

    if((obj == null) || (obj.getClass() != this.getClass())) return false;

    WorkContextInfo test = (WorkContextInfo) obj;
    // Equality uses only the id, as hashCode does.
    return (this.getId().equals(test.getId()));
  }

  @Override
  public int hashCode()
  {
    int hash = 7;
    // getId() must be non-null here and in equals, or a NullPointerException follows.
    hash = 31 * hash + this.getId().hashCode();
    return hash;
  }
}
