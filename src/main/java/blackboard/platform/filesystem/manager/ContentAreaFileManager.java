/*
 * Maps content-area entity ids to folders under the VI data directory's content_area folder, and
 * to the matching web paths. When the flat folder content_area/<id> already exists it is used.
 * Otherwise the path is <hash>/<id>, where the hash comes from FileUtilEx.buildDirectoryHash.
 * getRootDirectory and getWebRootDirectory run the same existence check, so the disk path and the
 * web path always name the same folder. Both unprotected variants throw IllegalAccessError.
 */
package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.FileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

public class ContentAreaFileManager implements FileManager {

  public static final String ROOT = "content_area";

  @Deprecated
  @Override
  public File getRootDirectory(Id entityId) throws FileSystemException {
    //Check for the old, non-hashed location of the content.
    File legacyEntityDir = getLegacyEntityDir(entityId);
    if (legacyEntityDir.exists()) {
      return legacyEntityDir;
    }
    File contentAreaDir = new File(
        FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT);
    File entityDir = new File(contentAreaDir, getHashedDirectory(entityId));
    return entityDir;
  }

  @Override
  public String getWebRootDirectory(Id entityId) throws FileSystemException {
    //Check for the old way of storing the content.
    File legacyEntityDir = getLegacyEntityDir(entityId);
    String relativePath;
    // With a flat folder present the web path is /content_area/<id>/, and otherwise it is
    // /content_area/<hash>/<id>/.
    if (legacyEntityDir.exists()) {
      relativePath = entityId.getExternalString();
    } else {
      relativePath = getHashedDirectory(entityId);
    }
    // ROOT is a String, so the leading char joins by string concatenation instead of being added
    // as a number.
    return '/' + ROOT + '/' + relativePath + '/';
  }

  private File getLegacyEntityDir(Id entityId) throws FileSystemException {
    File contentAreaDir = new File(
        FileSystemServiceFactory.getInstance().getVIDataDirectory(), ROOT);
    return new File(contentAreaDir, entityId.getExternalString());
  }

  /**
   * Package-private, so code in the same package can build the hashed relative path without the
   * existence check.
   */
  String getHashedDirectory(Id entityId) {
    return FileUtilEx.buildDirectoryHash(entityId) + '/' + entityId.getExternalString();
  }

  @Override
  public File getUnprotectedRootDirectory(Id entityId) {
    throw new IllegalAccessError();
  }

  @Override
  public String getUnprotectedWebRootDirectory(Id entityId) {
    throw new IllegalAccessError();
  }

}
