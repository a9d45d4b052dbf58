package blackboard.platform.contentsystem.data;

import blackboard.platform.api.PublicAPI;

import java.io.InputStream;
import java.util.List;

/**
 * Describes a Content System resource file and allows to get its metadata including historical versions.
 */
@PublicAPI
public interface ResourceFile extends Resource
{
  /**
   * Sentinel returned by getVersion when versioning is off, so check for it before using the value
   * as a version number.
   */
  public final static int NOT_VERSIONED = -1;

  /** Get the mime type of this file */
  public String getMimeType();

  /** Retrieve contents of this file */
  public InputStream getContents();

  /** Version number, NOT_VERSIONED if the file is not versioned */
  public int getVersion();

  /** Get count of versions of the file */
  public int getVersionCount();

  /** Get permanent versioned file xythos url */
  public String getPermanentVersionedId();

  /** Get all versions of the file including the current file version */
  public List<ResourceFile> getVersions();

  /**
   * If set, the file will be saved as an artifact.
   * @return boolean
   */
  public boolean getIsAsArtifact();
}
