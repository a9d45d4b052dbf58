package blackboard.platform.contentsystem.data;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.List;

/**
 * Describes a Content System resource file or folder and allows to get its metadata.
 * 
 */
@PublicAPI
public interface Resource
{
  /** A file is a leaf in content system tree while a folder is a branch */
  public enum Type
  {
    FILE,
    FOLDER
  };

  /** Created on time accessor */
  public Calendar getCreatedDate();

  /** Modified on time accessor */
  public Calendar getModifiedDate();

  /** Resource size in bytes */
  public long getFileSize();

  /** Name of the resource as displayed in the UI */
  public String getBaseName();

  /** Absolute permanent URL of the resource */
  public String getPermanentURL();

  /** Permanent id of the resource */
  public String getPermanentId();

  /** URL of the resource that a user can use in the browser */
  public String getViewURL() throws MalformedURLException;

  /** Path of the resource */
  public String getLocation();

  /** Path of the parent of the resource */
  public String getParentPath();

  /** Full name of the user */
  public String getCreator();

  /** Id of the user that created the file */
  public Id getCreatorId();

  /** Details of the file type */
  public String getFileTypeDescription();

  /** URL of the icon to use with this resource */
  public String getIconURL();

  /**
   * Whether the entry refers to a usable resource.
   */
  boolean isValidEntry();

  /** File or folder */
  public Type getType();

  /** Id of the resource in the database */
  public Id getId() throws PersistenceException;

  /** Id of the parent */
  public Id getParentId();

  /** Permanent id of the parent */
  public String getParentPermanentId();

  /**
   * Alignment identifiers attached to this resource; loading them may hit persistence.
   */
  public List<String> getAlignments() throws PersistenceException;

  /** Whether the resource has links */
  public boolean hasLinks();

  /**
   * Registry type shared by all Resource implementations.
   */
  static final DataType DATA_TYPE = new DataType(Resource.class);
}
