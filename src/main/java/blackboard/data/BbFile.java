package blackboard.data;

import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Represents a file that is either a local file on disk or a resource in the
 * content system identified by its path.
 */
@PublicAPI
public class BbFile implements Serializable {
  private static final long serialVersionUID = -3949412468587583790L;

  /**
   * Indicates that the size of the file is not known.
   */
  public static final long UNKNOWN_SIZE = -1L;

  /** A representative constant instance that means "no file" */
  public static final BbFile UNSET_FILE = new BbFile();

  /** The pathname to this file */
  private final String _path;

  /** The size of the file */
  private final long _size;

  /** The File instance to this file */
  private final File _file;

  /** The value that should be shown for the name of this file */
  private final String _filename;

  /**
   * Whether the file may be moved.
   */
  private final boolean _bIsMovable;

  /**
   * @param path
   *          The pathname to this file
   * @param size
   *          The size of the file
   * @param file
   *          The File instance to this file
   * @param filename
   *          The value that should be shown for the name of this file
   * @param isMovable
   *          Whether the file may be moved
   */
  private BbFile(String path, long size, File file, String filename,
      boolean isMovable) {
    _path = path;
    _size = size;
    _file = file;
    _filename = filename;
    _bIsMovable= isMovable;
  }

  /**
   * This is the empty constructor used for UNSET_FILE.
   */
  private BbFile() {
    // UNSET_FILE has an empty path, so isPresent is false. It has a null File, so isLocal is
    // false, and its size is UNKNOWN_SIZE.
    this("", UNKNOWN_SIZE, null, "", true);
  }

  /**
   * Creates a new movable object for the specified local file.
   */
  public BbFile(File file, String filename) {
    this(file, filename, true);
  }

  /**
   * Creates a new object for the specified local file; path and size are
   * taken from the file.
   * 
   * @param file
   *          The local file.
   * @param filename
   *          The name of the file.
   * @param isMovable
   *          Whether the file may be moved.
   */
  public BbFile(File file, String filename, boolean isMovable) {
    // File.length() returns 0 for a missing file, so a missing local file gets size 0 rather than
    // UNKNOWN_SIZE.
    this(file.getPath(), file.length(), file, filename, isMovable);
  }

  /**
   * Creates a new object at the specified content system location with an
   * unknown size.
   * 
   * @param path
   *          The pathname to this file
   */
  public BbFile(String path) {
    this(path, UNKNOWN_SIZE);
  }

  /**
   * Creates a new object at the specified content system location.
   * 
   * @param path
   *          The full path to the file
   * @param fileSize
   *          The size of the file
   */
  public BbFile(String path, long fileSize) {
    // An empty filename makes getDisplayFilename fall back to the last part of the path.
    this(path, "", fileSize);
  }

  /**
   * Creates a new object at the specified content system location with an
   * alternate name to be shown for the file, and an unknown size.
   * 
   * @param path
   *          The full path to the file
   * @param filename
   *          The value that should be shown for the name of this file.
   */
  public BbFile(String path, String filename) {
    this(path, filename, UNKNOWN_SIZE);
  }

  /**
   * Creates a new object at the specified content system location with an
   * alternate name to be shown for the file.
   * 
   * @param path
   *          The full path to the file
   * @param filename
   *          The value that should be shown for the name of this file
   * @param fileSize
   *          The size of the file
   */
  public BbFile(String path, String filename, long fileSize) {
    this(path, fileSize, null, filename, true);
  }

  /**
   * @return The local File instance that this represents, or null if this is
   *         not based on a local file.
   */
  public File getFile() {
    return _file;
  }

  /**
   * @return The value that should be shown for the name of this file
   */
  public String getFilename() {
    return _filename;
  }

  /**
   * @return If filename is empty, then this will return the last portion of
   * the pathname. Otherwise, this will be filename.
   */
  public String getDisplayFilename() {
    if (StringUtil.notEmpty(_filename)) {
      return _filename;
    } else {
      return FileUtil.getFileName(_path);
    }
  }

  /**
   * @return True if the file may be moved.
   */
  public boolean getIsMoveable() {
    return _bIsMovable;
  }

  /**
   * @return The pathname to this file
   */
  public String getPath() {
    return _path;
  }

  /**
   * @return The size of the file
   */
  public long getSize() {
    return _size;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof BbFile) {
      BbFile target = (BbFile) obj;
      // Only the path and size are compared. A local file and a content-system entry with the same
      // path and size count as equal, whatever the filename or movable flag.
      return _size == target._size && _path.equals(target._path);
    } else {
      return false;
    }
  }

  /**
   * @return True if the pathname is not empty.
   */
  public boolean isPresent() {
    return StringUtil.notEmpty(getPath());
  }

  /**
   * @return True if this file is on local disk; false if it
   *         references the content system or nothing at all.
   */
  public boolean isLocal() {
    return getFile() != null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash uses the same two fields as equals, so equal objects hash alike. _size is folded to
    // an int by XOR of its high and low halves.
    result = prime * result + ((_path == null) ? 0 : _path.hashCode());
    result = prime * result + (int)(_size ^ (_size >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return String.format("BbFile{path=%s, size=%d}", _path, _size);
  }

  /**
   * Deletes the local file, or removes the resource from the content system.
   * 
   * @return True if delete was successful.
   */
  public boolean delete() {
    // A local file is deleted only on disk. The content system is consulted only when there is no
    // File.
    if (getFile() != null) {
      return FileUtilEx.deleteFile(getFile());
    }

    try {
      ContentSystemServiceExFactory.getInstance()
          .getPrivateDocumentManager().remove(getPath());
    } catch (PersistenceException exc) {
      String msg = String.format("Delete failed of (%s)", getPath());
      LogServiceFactory.getInstance().logError(msg, exc);
      return false;
    }
    return true;
  }

  /**
   * Tests if local file exists. If this is not a local file tests if resource
   * path exists. If it is a resource path but not a valid resource path, or
   * it an exception occurs return false.
   * 
   * @return True if the resource exists.
   */
  public boolean exists() {
    if (getFile() != null) {
      try {
        // If a local file's existence check is refused for security reasons, the code goes on to
        // the content-system check using the same path.
        return getFile().exists();
      } catch (SecurityException exc) {
        // swallow this exception as maybe we can check using resource library
      }
    }
    // An empty path, for example UNSET_FILE, returns false without calling the content system.
    if (StringUtil.isEmpty(getPath())) {
      return false;
    }
    try {
      return ContentSystemServiceExFactory.getInstance()
          .getPrivateDocumentManager().resourceExists(getPath());
    } catch (PersistenceException exc) {
      String msg = String.format("Could not find resource (%s)", getPath());
      LogServiceFactory.getInstance().logError(msg, exc);
    }
    // A lookup failure is logged and reported as "does not exist" rather than thrown.
    return false;
  }

  /**
   * Applies an xss filter to the local file or to the content system
   * resource.
   * 
   * @return The result of the filter operation.
   * @throws IOException
   *           If filtering the local file fails.
   * @throws PersistenceException
   *           If filtering the content system resource fails.
   */
  public boolean applyXssFilter() throws IOException, PersistenceException {
    if (isLocal()) {
      return FileUtil.xssFilterFile(getFile());
    } else {
      return ContentSystemServiceExFactory.getInstance()
          .getPrivateDocumentManager().xssFilterFile(getPath());
    }
  }

  /**
   * <p>
   * You are required to close the stream this returns.
   * </p>
   * 
   * @return Returns an InputStream for reading the contents of the file. The
   *         stream reads either the local File or the content system resource
   *         depending on what this object is.
   * @throws PersistenceException
   *           If the contents could not be retrieved.
   */
  public InputStream getContents() throws PersistenceException {
    try {
      if (isLocal()) {
        // FileNotFoundException from a missing local file is wrapped as a PersistenceException, so
        // callers handle a single checked type.
        return new FileInputStream(getFile());
      } else {
        ResourceFile file = ContentSystemServiceExFactory.getInstance()
            .getPrivateDocumentManager().loadFile(getPath());
        return file.getContents();
      }
    } catch (FileNotFoundException exc) {
      throw new PersistenceException("Could not retrieve contents", exc);
    }
  }

  /**
   * Copies this file into a new unique local temporary directory, using the
   * display filename.
   * 
   * @return The file that was created.
   * @throws PersistenceException
   *           If creating the temp dir fails or the file copy fails.
   */
  public File copyResource() throws PersistenceException {
    File tgt = null;
    try {
      tgt = new File(FileSystemServiceFactory.getInstance()
          .getUniqueLocalTempDirectory(), getDisplayFilename());
      if (isLocal()) {
        FileUtil.copyFile(getFile(), tgt);
      } else {
        ContentSystemServiceExFactory.getInstance()
            .getPrivateDocumentManager()
            .copyToLocalResources(getPath(), tgt.getParentFile());
      }
      return tgt;
    } catch (IOException | FileSystemException exc) {
      // tgt may still be null here if creating the temp directory itself failed; the message then
      // shows null.
      String msg = String.format("Failure copy file %s to %s",
          isLocal() ? getFile().getAbsolutePath() : getPath(), tgt);
      throw new PersistenceException(msg, exc);
    }
  }
}
