package blackboard.platform.contentsystem.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.DatabaseUse;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;

/**
 * Class for persisting a link from a course to a resource in the content
 * system.
 */
@Table("cms_resource_link")
public class CSResourceLink extends AbstractIdentifiable
{
  /**
   * The database stores the enum by these names, so renaming a constant breaks mapping of existing
   * rows.
   */
  @EnumValueMapping(values = {"PUBLIC", "PRIVATE"})
  public enum StorageType
  {
    PUBLIC,
    PRIVATE
  };

  /**
   * Constructs an empty instance of this class.
   */
  public CSResourceLink()
  {}

  /**
   * Constructs an instance of this class using the specified <code>Id</code>s
   * (<code>courseId</code> and <code>parentId</code>) and resource
   * identification string (<code>resourceId</code>).  The resource link's storage type is set to
   * {@link StorageType#PUBLIC}.
   *
   * @param courseId
   *          the <code>crsmain_pk1</code>
   * @param parentId
   *          the <code>parent_pk1</code>
   * @param resourceId
   *          the <code>resource_id</code>
   */
  public CSResourceLink(Id courseId, Id parentId, String resourceId)
  {
    // Links created without an explicit type default to public storage.
    this(courseId, parentId, resourceId, StorageType.PUBLIC);
  }

  /**
   * Constructs an instance of this class using the specified <code>Id</code>s
   * (<code>courseId</code> and <code>parentId</code>), resource
   * identification string (<code>resourceId</code>) and storage type.
   *
   * @param courseId
   *          the <code>crsmain_pk1</code>
   * @param parentId
   *          the <code>parent_pk1</code>
   * @param resourceId
   *          the <code>resource_id</code>
   * @param storageType
   *          the <code>storage_type</code>
   */
  public CSResourceLink(Id courseId, Id parentId, String resourceId,
                        StorageType storageType)
  {
    this._courseId = courseId;
    this._parentId = parentId;
    this._resourceId = resourceId;
    // The version stays null here, which getResourceVersion reports as 0.
    this._storageType = storageType;
  }

  /**
   * Constructs an instance of this class using the specified <code>Id</code>s
   * (<code>courseId</code> and <code>parentId</code>), resource
   * identification string (<code>resourceId</code>), storage type and version.
   *
   * @param courseId
   *          the <code>crsmain_pk1</code>
   * @param parentId
   *          the <code>parent_pk1</code>
   * @param resourceId
   *          the <code>resource_id</code>
   * @param storageType
   *          the <code>storage_type</code>
   * @param version
   *          the <code>version</code>
   */
  public CSResourceLink(Id courseId, Id parentId, String resourceId, StorageType storageType, int version)
  {
    this._courseId = courseId;
    this._parentId = parentId;
    this._resourceId = resourceId;
    this._storageType = storageType;
    this._version = version;
  }

  /**
   * Gets the value of the course id.
   *
   * @return the course id
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * Sets the value of the course id.
   *
   * @param val the course id
   */
  public void setCourseId(Id val)
  {
    _courseId = val;
  }

  /**
   * Gets the value of the parent id.
   *
   * @return the parent id
   */
  public Id getParentId()
  {
    return _parentId;
  }

  /**
   * Sets the value of the parent id.
   *
   * @param val the parent id
   */
  public void setParentId(Id val)
  {
    _parentId = val;
  }

  /**
   * Gets the identifier string for the referenced resource.  May be a GUID or
   * a Xythos id.
   *
   * @return the identifier string for the resource
   */
  public String getResourceId()
  {
    return _resourceId;
  }

  /**
   * Sets the identifier string for the referenced resource.  May be a GUID or
   * a Xythos id.
   *
   * @param val the identifier string for the resource
   */
  public void setResourceId(String val)
  {
    _resourceId = val;
  }

  public String getResourceGuid()
  {
    return _resourceGuid;
  }
  
  public void setResourceGuid(String val)
  {
    _resourceGuid = val;
  }

  public StorageType getStorageType()
  {
    return _storageType;
  }
  
  public void setStorageType(StorageType val)
  {
    _storageType = val;
  }
  
  public int getResourceVersion()
  {
    // An unset version reads as 0, so 0 cannot be told apart from "never set".
    return (null != _version) ? _version.intValue() : 0;
  }
  
  public void setResourceVersion(Integer val)
  {
    _version = val;
  }
  
  /**
   * Returns the type of the parent object to which this resource link is associated
   *
   * @return Registry key of the parent's data type, or an empty string if the parent id is not valid.
   */
  public String getNameOfParentType()
  {
    String name = "";
    // Invalid or null parent ids yield "" instead of a registry lookup.
    if (Id.isValidPkId(_parentId))
    {
      name = EntityTypeRegistryFactory.getInstance().getKey(_parentId.getDataType());
    }
    return name;
  }

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  /**
   * One Id maps to two columns, the key and its data type, so the parent type can be recovered on
   * load.
   */
  @Column({"parent_pk1", "parent_data_type"})
  private Id _parentId;
  @Column("resource_id")
  private String _resourceId;
  @Column("storage_type")
  private StorageType _storageType;
  @Column("version")
  private Integer _version;
  @Column("guid")
  @DatabaseUse(false)
  private String _resourceGuid;

  /**
   * Registry type for these link rows.
   */
  public static final DataType DATA_TYPE = new DataType(CSResourceLink.class);
  

}
