package blackboard.platform.filesystem;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.io.File;

/**
 * Hands out the directories of the objects of one data type; the file system service registers one
 * manager per data type from its configuration file.
 */
@PublicAPI
public interface FileManager
{
  /**
   * May throw FileSystemException when the manager has no directory per id, as AbstractFileManager
   * always does.
   */
  File getRootDirectory( Id entityId ) throws FileSystemException;

  String getWebRootDirectory( Id entityId ) throws FileSystemException;

  /**
   * @throws IllegalAccessError if the manager has no unprotected area
   */
  File getUnprotectedRootDirectory( Id entityId );

  /**
   * @throws IllegalAccessError if the manager has no unprotected area
   */
  String getUnprotectedWebRootDirectory( Id entityId );
}
