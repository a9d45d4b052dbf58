package blackboard.platform.cx.component;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * <p>
 * A GenericPackageEntry represents a standardized way to access data from an
 * external parser transform.
 * </p>
 */
public interface GenericPackageEntry
{
  /**
   * Get the resource data.  See getFiles and getFileNames for all resources.
   *
   * @return the file associated with this entry.  If null, then there is no file
   * override and one should ignore and assume a standard form.
   */
  public File getResourceData();

  /**
   * Get the resource type.
   *
   * @return the resource type.
   */
  public String getResourceType();

  /**
   * Get the title from the item.  If no file was provided in the original, then the title reference will default
   * to "index.html".
   *
   * @return a non-empty string that is the filename to use.
   */
  public String getTitle();

  /**
   * Add a resource file.
   *
   * @param fileName the name of the new file.
   * @param file the file data.
   */
  public void addFile(String fileName, File file) throws IOException;

  /**
   * Get the specified file.
   *
   * @param fileName the name of the file to retrieve.
   * @return the file.
   */
  public File getFile(String fileName)
    throws IOException;

  /**
   * Get the files of the entry.
   *
   * @return an interator to all the files.
   */
  public Iterator<File> getFiles()
    throws IOException;

  /**
   * Get the file names of the entry.
   *
   * @return an iterator to arrays of paths to resources to copy resources that come with this item and are referenced from it.
   */
  public Iterator<String> getFileNames();
}
