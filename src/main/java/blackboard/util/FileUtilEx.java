package blackboard.util;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.filesystem.manager.ModuleFileManager;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.portal.data.Module;

import com.xythos.exec.Exec;
import com.xythos.exec.ExecFactory;
import com.xythos.exec.ExecuteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Auxilliary methods to go along with {@link blackboard.util.FileUtil}.
 */
public class FileUtilEx
{
  /**
   * Per-thread cache of the last directory that mkdir or mkdirs confirmed or created, so repeated
   * calls for the same directory skip the file system check. deleteFile clears it when that
   * directory is deleted.
   */
  private static final ThreadLocal<File> THREAD_LOCAL_FILE = new ThreadLocal<File>();

  /**
   * Moves a file to the specified location
   * 
   * @param sourceFile
   *          The source file
   * @param destinationFile
   *          The destination file
   * @return <code>true</code> if the file was successfully moved
   * @throws IOException
   *            Thrown if there is a problem during the move operation
   */
  public static boolean moveFile(File sourceFile, File destinationFile)
      throws IOException
  {
    // A null argument gives false rather than an exception, so callers cannot tell it apart from a
    // failed move.
    if (null == sourceFile || null == destinationFile)
    {
      return false;
    }

    // Ensure the parent dir(s) exist
    FileUtil.makeDirs(destinationFile);

    // Get the "safe" file
    destinationFile = FileUtil.getSafeFile(destinationFile);

    // Rename is tried first because it needs no data copy. It fails across file systems, and
    // copy-then-delete is the fallback for that case.
    if (renameFile(sourceFile, destinationFile))
    {
      // Simple rename worked
      return true;
    }
    else if (copyFile(sourceFile, destinationFile))
    {
      // Manually copied it rather than rename it
      // Now delete the source file
      FileUtil.delete(sourceFile);

      // The source is deleted through FileUtil.delete and its result is not checked, so true is
      // returned even if the source is left behind.
      return true;
    }
    else
    {
      // All attempts at moving the file failed - return
      return false;
    }
  }

  /**
   * The <code>copyFile</code> method copies a source file to a destination
   * file. If the destination file already exists it will be overwritten.
   * 
   * @param sourceFile
   *          The name of and/or path to the file to be copied.
   * @param destinationFile
   *          The path to and/or the name of the file and/or directory where the
   *          file is to be copied.
   * @throws IOException
   *           If the copy fails.
   * @return true if success, false otherwise
   */
  public static boolean copyFile(File sourceFile, File destinationFile)
      throws IOException
  {
    // The destination is resolved through FileUtil.getSafeFile before copying, and any existing
    // file is always overwritten.
    return copyFile(sourceFile, FileUtil.getSafeFile(destinationFile), true);
  }

  /**
   * <p>Hard-link <code>destinationFile</code> to <code>sourceFile</code> if possible 
   * otherwise copy if we cannot hard link.</p>
   * 
   * @param sourceFile
   *          the source file
   * @param destinationFile
   *          the destination file
   * @throws IOException
   *           if there is a problem either creating the link or copying the
   *           file
   */
  public static void createLink(File sourceFile, File destinationFile)
      throws IOException
  {
    // An existing destination is removed first because Files.createLink fails when the link path
    // already exists.
    if (destinationFile.exists())
    {
      FileUtil.delete(destinationFile);
    }

    // A hard link only works on the same file store and where the file system supports links. Any
    // IOException here falls back to a full copy, so the caller gets a file either way.
    try
    {
      // Hard-link the file
      Files.createLink(destinationFile.toPath(), sourceFile.toPath());
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logInfo(
        "Unable to hard-link " + sourceFile + " to " + destinationFile
            + "; copying instead", e);

      // Just copy it
      copyFile(sourceFile, destinationFile);
    }
  }

  /**
   * Method to determine if two files are directing pointing at the same actual
   * file on the file system. Includes if a symbolic link is involved.
   * 
   * @param sourceFile
   *          the source file
   * @param destinationFile
   *          the destination file
   * @param considerSameSizeAsEqual
   *          if <code>true</code> and the files are the same size, they will be
   *          considered equal without examining unique identifiers. Otherwise,
   *          the unique id is always examined
   * @return <code>true</code> if the files are the same based on the above
   *         criteria
   * @throws IOException
   *           if the attributes of either of the files could not be read
   */
  public static boolean isSameFile(File sourceFile, File destinationFile,
      boolean considerSameSizeAsEqual) throws IOException
  {
    // A missing file on either side counts as "not the same" instead of throwing from
    // readAttributes.
    if(!sourceFile.exists() || !destinationFile.exists())
    {
      return false;
    }
    //What can we say about each file?
    BasicFileAttributes sourceAttributes = Files.readAttributes(
      sourceFile.toPath(), BasicFileAttributes.class);
    BasicFileAttributes destinationAttributes = Files.readAttributes(
      destinationFile.toPath(), BasicFileAttributes.class);

    // With the size shortcut on, two different files of equal size count as the same. Pass false
    // to always compare file keys.
    if (considerSameSizeAsEqual
        && sourceAttributes.size() == destinationAttributes.size())
    {
      return true;
    }
    else
    {
      //The same file should have the same unique identifier
      Object sourceKey = sourceAttributes.fileKey();
      if (sourceKey == null)
      {
        // No file key on this file system; let the platform decide
        return Files.isSameFile(sourceFile.toPath(), destinationFile.toPath());
      }
      return sourceKey.equals(destinationAttributes.fileKey());
    }
  }

  /**
   * The <code>checksum</code> method returns the md5 hash of the
   * contents of a file.
   * 
   * @param file
   *          The file to evaluate.
   * @throws IOException
   *           If the reading the file fails.
   */
  public static String checksum(File file) throws IOException
  {
    FileInputStream fis;
    try
    {
        fis = new FileInputStream(file);
        // MD5 is a required JCA algorithm, so the NoSuchAlgorithmException branch should not be
        // reached in practice. It is wrapped so callers only deal with IOException.
        MessageDigest md = java.security.MessageDigest.getInstance("MD5");
        try {
            byte[] buffer = new byte[8192];
            int numOfBytesRead;
            // A read of 0 or -1 ends the loop. The stream is closed in the finally block even if
            // read throws.
            while ((numOfBytesRead = fis.read(buffer)) > 0) {
            md.update(buffer, 0, numOfBytesRead);
            }

        } finally {
            fis.close();
        }
        return checksum(md);
    }
    catch (NoSuchAlgorithmException ex)
    {
        throw new IOException(ex);
    }
  }
  
  /**
   * Converts a message digest's bytes to a 
   * lower case hex string
   * @param md The message digest
   * @return returns a lower case hex string
   */
  private static String checksum(MessageDigest md) {

    byte[] hash = md.digest();
    StringBuilder checksum = new StringBuilder();
    for(int i = 0; i < hash.length; i++) {
        //symbolic representation of each byte as a hex string
        checksum.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
    }
    return checksum.toString().toLowerCase();
  }

  /**
   * Copies a file to a new location.
   * 
   * @param source
   *          the source file
   * @param dest
   *          the destination file or directory
   * @param shouldOverwrite
   *          if set to <code>true</code>, will overwrite any existing files
   * @throws IOException
   *           if an error occurs in copying the file. The file might not have
   *           been copied completely or at all under such conditions.
   * @throws FileNotFoundException
   *           if the specified file to copy cannot be found
   * @return status of the copy operation.
   */
  protected static boolean copyFile(File source, File dest,
      boolean shouldOverwrite) throws IOException
  {
    if (null == source || null == dest)
    {
      // A null argument returns false, while a missing source throws FileNotFoundException.
      // Callers see two different failure modes.
      return false;
    }

    // Make sure the file exists
    if (!source.exists())
    {
      throw new FileNotFoundException("File not found: "
          + source.getCanonicalPath());
    }

    // Can't copy a directory
    if (source.isDirectory())
    {
      // Directories are never copied; only regular files are.
      return false;
    }

    // Make sure we want to overwrite - if not, don't try the overwrite
    if ((!shouldOverwrite) && (dest.exists()))
    {
      return false;
    }

    // Ensure the parent dir(s) all exist. If not, easier to create them now
    // than to do this later on after some file IO has been done
    FileUtil.makeDirs(dest);

    // If dest is a directory, change it to a file
    if (dest.isDirectory())
    {
      // Keep the name of the source file
      dest = new File(dest, FileUtil.getFileName(source.getAbsolutePath()));
    }

    // This will force the file to be created
    FileUtil.createNewFile(dest, false);

    // Open a channel to each of the files for copying operation
    FileChannel inChannel = null;
    FileChannel outChannel = null;

    try
    {
      // If opening the output stream throws, inChannel is already assigned and is still closed in
      // the finally block.
      inChannel = new FileInputStream(source).getChannel();
      outChannel = new FileOutputStream(dest).getChannel();

      // Maximum number of bytes transferred per call
      long maxCount = 65535L;

      long size = inChannel.size();
      long position = 0;

      // Transfer the data
      while (position < size)
      {
        // The loop relies on transferTo making progress. A source that shrinks during the copy
        // could leave it never reaching size.
        position += inChannel.transferTo(position, maxCount, outChannel);
      }
    }
    finally
    {
      // Close anything that needs closing
      if (null != inChannel)
      {
        inChannel.close();
      }

      if (null != outChannel)
      {
        outChannel.close();
      }
    }

    // true only means no exception was thrown; the copy length is not checked against the source
    // afterwards.
    return true;
  }

  /**
   * This method will move the file specified by <code>sourceFile</code> to the
   * location specified by <code>destinationFile</code>.
   * 
   * @param sourceFile
   *          The source file location.
   * @param destinationFile
   *          The target file location.
   * @throws IOException
   *           When the parent directory of <code>destinationFile</code>
   *           cannot be created.
   * @return status of the operation. <code>true</code> if successful;
   *         otherwise, <code>false</code>.
   */
  protected static boolean renameFile(File sourceFile, File destinationFile)
      throws IOException
  {
    // Ensure parent directories exist for the destination
    File parentDir = destinationFile.getParentFile();
    // getParentFile() is null for a bare file name, so destinationFile must include a parent path.
    if (!parentDir.exists())
    {
      // Cannot create directory? Throw an exception
      if (!parentDir.mkdirs())
      {
        throw new IOException("Could not create parent directory: \""
            + parentDir.toString() + "\"");
      }
    }

    // File.renameTo reports failure only as false, for example across file systems or when the
    // target exists on some platforms. moveFile relies on that false to fall back to copying.
    return sourceFile.renameTo(destinationFile);
  }

  /**
   * Renames the specified file into the case given by <code>file</code> when the case of the
   * file on disk differs from it. The file is first moved to a temporary name in the same
   * directory and then to the requested name.
   * 
   * @param file The file to rename
   * @throws IOException an exception has occurred while attempting to move the file to its 
   *   proper case
   * @return <code>true</code> if the file was renamed and exists under the new name;
   *   <code>false</code> if the canonical path already matches the path of <code>file</code>
   */
  public static boolean renameToProperCase(File file) throws IOException
  {
    // We want the canonical file, not an absolute file path - garbage like ".." etc
    // will be removed and only the file's proper case will be returned
    File canonical = file.getCanonicalFile();

    // Only rename if the canonical path differs from the requested one
    if (!canonical.getPath().equals(file.getPath()))
    {
      // Move the file to a temporary location
      File tempFile = File.createTempFile(canonical.getName(), "tmp", canonical.getParentFile());
      // createTempFile is used only to get a unique name in the same directory. The placeholder is
      // deleted so the move below can take that name.
      tempFile.delete();
      
      // First move case to a temp file
      Path move = Files.move(canonical.toPath(), tempFile.toPath(),
          StandardCopyOption.ATOMIC_MOVE);
      
      // Now move to the proper name 
      move = Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);

      // A failed ATOMIC_MOVE throws instead of returning, so reaching this line means both moves
      // succeeded.
      return move.toFile().exists();
    }

    return false;
  }

  /**
   * Examines the specified file to determine its proper existence when the case of the name is 
   * taken into account.  This accounts for the fact that windows file systems are not always
   * case sensitive.
   * 
   * @param file The file to examine
   * @return Return <code>true</code> if the specified file exists on disk exactly as is 
   *   specified.
   */
  public static boolean existsCaseSensitive(File file)
  {
    File dir = file.getParentFile();
    
    // listFiles() returns null when the parent is missing or not a directory, which makes this
    // loop throw a NullPointerException. A file without a parent path fails the same way at
    // getParentFile().
    for(File entry : dir.listFiles())
    {
      // Names must match exactly, including case
      if(entry.getName().equals(file.getName()))
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Make a directory represented by the specified <code>File</code> object
   * 
   * @param dir
   *          <code>File</code> to create
   * @return <code>true</code> if the directory was successfully created
   */
  public static boolean mkdir(File dir)
  {
    return mkdir(dir, false);
  }

  /**
   * Make a directory represented by the specified <code>File</code> object
   * 
   * @param dir
   *          <code>File</code> to create
   * @param ignoreResult
   *          if <code>true</code>, an already existing directory is not
   *          treated as success; the result of creating the directory is
   *          returned
   * @return <code>true</code> if the directory was successfully created
   */
  static boolean mkdir(File dir, boolean ignoreResult)
  {
    // A cache hit requires equal paths and identical string forms, so a path that File.equals
    // treats as equal, for example one differing only in case on Windows, is still checked on
    // disk.
    if (dir.equals(THREAD_LOCAL_FILE.get())
        && dir.toString().equals(THREAD_LOCAL_FILE.get().toString()))
    {
      return true;
    }
    else if (!ignoreResult && dir.exists())
    {
      // Recording the directory lets the next call for it return without touching the file system.
      // The cache is not checked against later deletions made outside deleteFile.
      THREAD_LOCAL_FILE.set(dir);
      return true;
    }
    else
    {
      // With ignoreResult true an existing directory makes mkdir() return false, so the caller
      // gets false.
      if (dir.mkdir())
      {
        THREAD_LOCAL_FILE.set(dir);
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  /**
   * Make a directory along with any required parent directories
   * 
   * @param dir
   *          <code>File</code> to create
   * @return <code>true</code> if the directory was successfully created
   */
  public static boolean mkdirs(File dir)
  {
    return mkdirs(dir, false);
  }

  /**
   * Make a directory along with any required parent directories
   * 
   * @param dir
   *          <code>File</code> to create
   * @param ignoreResult
   *          if <code>true</code>, an already existing directory is not
   *          treated as success; the result of creating the directories is
   *          returned
   * @return <code>true</code> if the directory was successfully created
   */
  static boolean mkdirs(File dir, boolean ignoreResult)
  {
    // Unlike mkdir, this cache hit uses only File.equals, with no string comparison.
    if (dir.equals(THREAD_LOCAL_FILE.get()))
    {
      return true;
    }
    else if (!ignoreResult && dir.exists())
    {
      THREAD_LOCAL_FILE.set(dir);
      return true;
    }
    else
    {
      if (dir.mkdirs())
      {
        THREAD_LOCAL_FILE.set(dir);
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  /**
   * Deletes the file, clearing it from the per-thread directory cache first.
   * 
   * @param file
   * @return boolean true for success, false otherwise
   */
  public static boolean deleteFile(File file)
  {
    if (file.equals(THREAD_LOCAL_FILE.get()))
    {
      // The cache entry is dropped before deleting so a later mkdir or mkdirs call does not report
      // success for a directory that no longer exists.
      THREAD_LOCAL_FILE.remove();
    }
    return file.delete();
  }

  /**
   * Deletes the folder containing the specified file
   * 
   * @param file
   * @return boolean true for success, false otherwise
   */
  public static boolean deleteFolderContainingFile(File file)
  {
    if (null != file && null != file.getParentFile()
        && file.getParentFile().exists())
    {
      // Deletes the whole parent directory, not only this file. Any sibling files go with it.
      return FileUtil.delete(file.getParentFile());
    }
    else
    {
      return false;
    }
  }
  
  /** 
   * Change ownership of the target file to the new owner, optionally recursively. 
   * Use with caution.
   * 
   * @param targetFile The target file or directory
   * @param newOwner   The new owner
   * @param recursive  if <code>true</code>, the directory tree will be recursed
   * @throws IOException If an error occurs while changing the file ownership
   * @throws IllegalArgumentException If <code>newOwner</code> is empty
   */
  public static void changeOwner(File targetFile, String newOwner, boolean recursive)
    throws IOException
  {
    changeOwner(ExecFactory.getInstance(), targetFile, newOwner, recursive);
  }
  
  /**
   * @see #changeOwner(File, String, boolean)
   * 
   * @param factory    the ExecFactory implementation to use to change the owner
   * @throws IOException If an error occurs while changing the file ownership
   */
  public static void changeOwner(ExecFactory factory, File targetFile, String newOwner, boolean recursive)
    throws IOException
  {
    // chown is not available on Windows, so just return
    if (PlatformUtil.osIsWindows())
    {
      return;
    }
      
    if (targetFile == null || !targetFile.exists())
    {
      // A null or missing target returns without an error. The owner is only checked once a target
      // exists.
      return;
    }

    if (StringUtil.isEmpty(newOwner))
    {
      throw new IllegalArgumentException("Missing newOwner parameter");
    }
    
    // Arguments are passed as a list rather than one shell string, so spaces in the path reach
    // chown as a single argument.
    List<String> command = new ArrayList<String>();
    
    command.add("chown");
    
    // Make it recurse if necessary
    if (recursive)
    {
      command.add("-R");
    }
      
    // Target owner
    command.add(newOwner);
    command.add(targetFile.getAbsolutePath());

    // The joined string is only used for the debug log; the command runs from the list.
    String commandStr = StringUtil.join(command, " ");
    LogServiceFactory.getInstance().logDebug(
        "Executing " + commandStr);
    
    Exec proc = factory.getExec(command.toArray(new String[command.size()]));
    
    int result;
    try
    {
      // Wait for the command to complete
      result = proc.run(true);
    }
    catch (ExecuteException e)
    {
      throw new IOException("Execution failed", e);
    }
    
    // A nonzero exit from chown, such as a missing permission or an unknown user, becomes an
    // IOException carrying stderr.
    if (result != 0)
    {
      String msg = String.format("Bad return value from chown: %d (%s)", 
          result, proc.getStdErr());
      throw new IOException(msg);
    }
  }

  
  /**
   * The <code>readWholeString</code> method reads a stream until it ends,
   * returning its entire contents as a string. 
   * 
   * @param io
   *          The <code>java.io.Reader</code> stream from which data is
   *          returned.
   * @throws IOException
   *           When an error occurs reading data from the stream.
   * @return The string read from the input stream.
   */
  public static String readWholeString(Reader io) throws IOException
  {
    // The 10 KB initial capacity matches the read buffer, so a small input fills the builder
    // without regrowing it.
    StringBuilder bfr = new StringBuilder(10 * 1024);
    
    char buf[] = new char[10 * 1024];
    int read;
    
    // The reader is not closed here; the caller owns it.
    while ((read = io.read(buf)) != -1)
    {
      bfr.append(buf, 0, read);
    }
    
    return bfr.toString();
  }
  
  /**
   * <p>Read lines from a file and return as a List of Strings</p>
   *
   * <p>Note: Blank lines and lines starting with <code>#</code> are skipped</p>
   *
   * @see java.io.File
   * @param file file to be read (can be relative or absolute)
   * @param caseSensitive set to <code>true</code> if output should preserve case, otherwise all
   *   lines will be lower-case
   * @param trim set to <code>true</code> if lines should be trimmed
   * @throws FileNotFoundException If the specified file does not exist
   * @throws IOException If there was an error reading from the file
   * @return <code>List</code> of lines (type <code>String</code>)
   */
  public static List<String> readLinesFromFile(File file, boolean caseSensitive, boolean trim) throws IOException
  {
    if (!file.exists())
    {
      throw new FileNotFoundException("Cannot find " + file);
    }

    List<String> lines = new ArrayList<String>();
    BufferedReader buffReader = null;
    
    try
    {
      buffReader = new BufferedReader(new FileReader(file));

      String line = "";

      while (line != null)
      {
        // Read a line from the file
        line = buffReader.readLine();

        if (line != null)
        {

          // Blank and comment lines are judged on the trimmed text even when trim is false. A line
          // of spaces, or "  # x", is therefore skipped either way.
          String trimmedLine = line.trim();
          
          if (trim)
          {
            line = trimmedLine;
          }
          
          if (!caseSensitive)
          {
            // toLowerCase() uses the default locale, so the result can vary with the platform
            // locale, for example Turkish dotted and dotless i.
            line = line.toLowerCase();
          }

          // Skip blank lines / comments
          if (!trimmedLine.equals("") && !trimmedLine.startsWith("#"))
          {
            lines.add(line);
          }
        }
      }
    }
    finally
    {
      if (buffReader != null)
      {
        try
        {
          // A close failure is swallowed so it cannot hide an exception from the read, or fail a
          // read that already completed.
          buffReader.close();
        }
        catch (IOException e)
        {
          // We did the best we could
        }
      }
    }

    return lines;
  }
  
  /**
   * Builds a filesystem directory hash based on the supplied <code>Id</code>.
   * 
   * @param id
   *          to be hashed
   * @return String containing a hash
   */
  public static String buildDirectoryHash(Id id)
  {
    // Hash the parent
    long pk1 = (id instanceof PkId) ? ((PkId) id).getKey() : 0L;

    String idStr = String.valueOf(pk1);

    StringBuilder sb = new StringBuilder();

    // Each decimal digit becomes one directory level. For example, key 1234 gives "1/2/3/4".
    for (int i = 0; i < idStr.length(); i++)
    {
      if (i > 0)
      {
        sb.append('/');
      }

      sb.append(idStr.charAt(i));
    }

    return sb.toString();
  }
  
  /**
   * Deletes empty parent directories, up to but not including
   * <code>stopDir</code>.
   * 
   * For example,
   * 
   * Given:
   * 
   * <pre>
   * /a/b/c/d
   * </pre>
   * 
   * Removing the directory <code>/a/b/c/d</code> with <code>/a/b</code> as the
   * stopping directory will cause <code>/a/b/c/d</code> and <code>/a/b/c</code>
   * to be deleted if they are empty, but not <code>/a/b</code>
   * 
   * @param directory
   *          The directory to remove
   * @param stopDir
   *          The directory at which deletion stops; it is not deleted
   */
  public static void deleteEmptyDirectories(File directory, File stopDir)
  {
    if (null == directory || null == stopDir)
    {
      throw new IllegalArgumentException("Invalid parameters specified");
    }

    // Equality uses File.equals, so stopDir must be written with the same path form as the chain
    // of parents. Otherwise the walk continues past it.
    if (directory.equals(stopDir))
    {
      // Stop with the deletion - reached our max
      return;
    }

    // File.delete only removes empty directories. The first non-empty directory, or any failure,
    // ends the climb upward, and files are never removed.
    if (deleteFile(directory))
    {
      // We were able to delete that directory, so keep going up the tree,
      // deleting directories
      deleteEmptyDirectories(directory.getParentFile(), stopDir);
    }
  }
  
  /**
   * Gets the entire directory of files for the specified directory, recursing
   * until the entire directory tree can be obtained.
   * 
   * @param dir
   *          The directory to get the listing for
   * @param filter
   *          The file filter to apply, or <code>null</code> for none
   * @return Return a string array with the absolute paths of all entries that
   *         pass the filter
   */
  public static String[] getDeepDirectoryListing(File dir, FileFilter filter)
  {
    // Create a list of all the files on the dir and subdirs
    List<File> fileList = new ArrayList<File>();
    recurseDirectory(dir, fileList);

    List<String> result = new ArrayList<String>();

    // Only add entries that pass the filter
    for (File f : fileList)
    {
      // The filter only trims the output. Directories it rejects are still descended into, so
      // their contents can still appear.
      if ((null != filter) && (!filter.accept(f)))
      {
        // File didn't pass filter - let's check the next
        continue;
      }

      // Got here, so it passed the filter (or no filter was applied)
      result.add(f.getAbsolutePath());
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * Recurses the specified directory, adding the entries returned to the
   * fileList
   * 
   * @param dir
   *          The directory to recurse
   * @param fileList
   *          The list to add the returned entries to
   */
  private static void recurseDirectory(File dir, List<File> fileList)
  {
    File file = null;

    // listFiles() is null for a non-directory or an unreadable directory, which quietly yields no
    // entries.
    File[] files = dir.listFiles();
    if (files != null)
    {
      for (File file2 : files)
      {
        file = file2;

        // Add the entry itself before the files inside it
        fileList.add(file);

        if (file.isDirectory())
        {
          // Recurse!
          recurseDirectory(file, fileList);
        }
      }
    }
  }

  /**
   * Convenience class to filter out directories and return files only
   */
  public static class NoDirsFileFilter implements FileFilter
  {
    @Override
    public boolean accept(File pathname)
    {
      return !pathname.isDirectory();
    }
  }
  
  /**
   * Truncates the file specified; Does not delete it. Useful for cases where
   * other processes/threads/Kernel might rely on the file existing.
   * 
   * @param file
   *          The file to truncate
   * @throws IOException
   *           If any error occurs
   */
  public static void truncateFile(File file) throws IOException
  {
    if (!file.exists())
    {
      // A missing file is left missing; this never creates one.
      return;
    }
    
    FileOutputStream os = null;

    try
    {
      // Simple opening for writing; no need to check for nulls / exceptions
      // here, the cleanup will be done later
      os = new FileOutputStream(file);
      
      // Means - yank the contents of the file, and don't replace it with
      // anything else
      os.getChannel().truncate(0);
    }
    finally
    {
      if (null != os)
      {
        os.close();
      }
    }
  }
  

  /**
   * The <code>getEncoding</code> method will return the encoding of the
   * reader opened on the given file.
   * 
   * Returns <code>null</code> if <code>file</code> is <code>null</code>.
   * 
   * @param file
   *          The file to interrogate.
   * @throws IOException
   */
  public static String getEncoding(File file) throws IOException
  {
    if (file == null)
    {
      return null;
    }

    FileReader in = null;
    try
    {
      // A 'FileReader' reports the encoding it uses to read the file;
      // a 'FileInputStream' does not.
      in = new FileReader(file.getAbsolutePath());
      // FileReader uses the platform default charset, so this reports that charset, not one
      // detected from the file's contents.
      return in.getEncoding();
    }
    finally
    {
      IOUtil.silentClose(in);
    }
  }
  
  /**
   * Save a copy of a Doc in the content system to a temporary folder on the 
   * local filesystem.
   * 
   * The purpose of this method is to obtain a read-only local file. This method
   * should thus only be used where it is guaranteed that a local file will be
   * used in an appropriate amount of time.
   * 
   * It is up to the caller of this method to delete the local file when it is
   * not referenced anymore.
   * 
   * @param source
   *          The file path of the Doc to read into memory
   * @param fileName
   *          The name of the local file to write, including its extension.
   * @return the <code>File</code> that was written.
   * @throws FileSystemException
   *           if problems creating the temporary directory.
   */
  public static File saveToLocalTempFile(String source,
      String fileName)
      throws FileSystemException, Exception
  {
    // Each call gets its own unique temp directory, so the same fileName from different calls
    // never collides.
    File fileTempTargetDir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();
    File fileTempTarget = new File(fileTempTargetDir, fileName);
    ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().writeToLocalFileSystem(source, fileTempTarget);
    return fileTempTarget;
  }
  
 /**
  * @return true if the specified folder is a valid upload destination for a file into a folder 
  * @throws IOException 
  * @throws FileSystemException 
  */
  public static boolean isValidUploadFolderForTempFiles(File uploadFolder, HttpServletRequest request, boolean checkGlobalTempFolder) throws IOException, FileSystemException
  {
     // check if is inside session storage for any logged on user
     if(isInsideBbSessionDirectoryOfLoggedOnUser(uploadFolder, request))
     {
       // The logged-on user's own session storage is checked first because the session-folder
       // rejection below would otherwise catch it too.
       return true;
     }
     
     // check if inside any session folder
     if(isInBbSessionFolder(uploadFolder))
     {
       // Any other session folder is refused even if it also lies inside an allowed area below.
       return false;
     }
     
     ConfigurationService conf = ConfigurationServiceFactory.getInstance();
     // Check if is within shared content dir
     if (FileUtil.isFileInsideDirectory(conf.getSharedContentDir(), uploadFolder))
     {
       // if inside course dir return true
       CourseFileManager courseFileMgr = (CourseFileManager) FileSystemServiceFactory.getInstance().getFileManager(
           Course.DATA_TYPE);
       if(FileUtil.isFileInsideDirectory(courseFileMgr.getRootDirectory(), uploadFolder))
       {
         return true;
       }
       
       // check if inside module dirs return true
       ModuleFileManager moduleMgr = (ModuleFileManager) FileSystemServiceFactory.getInstance().getFileManager(
           Module.DATA_TYPE);
       if(FileUtil.isFileInsideDirectory(moduleMgr.getRootDirectoryForAllModules(), uploadFolder))
       {
         return true;
       }
     }
     
     // The global temp directory is allowed only when the caller asks for it.
     if(checkGlobalTempFolder ) {
       // check if is inside temp folder
       return FileUtil.isFileInsideDirectory(conf.getTempDir(), uploadFolder);
     }
     
     return false;
  }

  /**
   * @param uploadFolder
   * @return if the specified uploadFolder is within the BbSession folder
   * @throws FileSystemException
   * @throws IOException
   */
  public static boolean isInBbSessionFolder(File uploadFolder) throws FileSystemException, IOException
  {
    SessionFileManager sMgr = (SessionFileManager) FileSystemServiceFactory.getInstance().getFileManager(BbSessionImpl.DATA_TYPE);
    File rootSessionFolder = sMgr.getRootDirectory();
    return FileUtil.isFileInsideDirectory(rootSessionFolder, uploadFolder);
  }

  
  /**
   * @param uploadFolder
   * @return true if specified uploadFolder is within the Blackboard Session
   * Directory. This makes an exception for storing files inside logged on user's session folder which
   * we create in content system private session storage. 
   * @throws FileSystemException
   * @throws IOException 
   */
  public static boolean isInsideBbSessionDirectoryOfLoggedOnUser(File uploadFolder, HttpServletRequest request) throws FileSystemException, IOException
  {
    boolean isInsideBbSessionDirectory = false;
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    // Private session storage in the content system is checked through the document manager. Any
    // other path is compared with the session's local directory.
    if(ResourceUtil.inPrivateSessionStorage(uploadFolder))
    {
      String formattedPath = ResourceUtil.formatPathElement(uploadFolder.getPath());
      try
      {
        return ContentSystemServiceExFactory.getInstance().getSessionDocumentManager().isAccessibleByLoggedOnUser(formattedPath, session);
      }
      catch (PersistenceException e)
      {
        String msg = String.format("Could not determine accessibility for [%s]", uploadFolder.getPath());
        LogServiceFactory.getInstance().logError(msg, e);
        // A lookup failure is logged and treated as not accessible.
        return false;
      }      
    }
    else
    {
      File sessionDir = session.getSessionDirectory();
      if(FileUtil.isFileInsideDirectory(sessionDir, uploadFolder))
      {
        isInsideBbSessionDirectory = true;
      }
    }
    
    return isInsideBbSessionDirectory;
  }
  
  /**
   * Returns a local file in the given directory with the given name.
   * However, if a file with the same name (and extension) already exists
   * in the directory it renames to
   * (originalName)(1,2 ...).(extension)
   *
   * Names longer than 150 characters get their base name shortened
   * to make room for the counter.
   * @param directory the directory the file is placed in
   * @param strDestFilename the preferred file name
   * @return the File object referring to the target file
   */
  public static File createLocalFileAndAutoRenameIfNeeded(File directory, String strDestFilename)
  {
    String fileName = FileUtil.stripFileExtension(strDestFilename);
    String fileSuffix = FileUtil.getFileExtension(strDestFilename);
    // Counter 0 tries the preferred name as is. After that, names run "name(1).ext",
    // "name(2).ext", and so on.
    int filenameCounter = 0; // 0 means the preferred name is tried unchanged first
    File savedFile = null;

    do
    {
      if(filenameCounter != 0)
      {
        String counterPart = '(' + String.valueOf( filenameCounter ) + ')';
        // The length check uses the previous candidate name rather than the base name, so it can
        // shorten even when the new name would fit.
        if(150 < (strDestFilename + counterPart).length())
        {
          // The base name is cut to leave room for the counter and the extension within 150
          // characters. For example, with "(1)" and ".pdf" it keeps 143 characters. Once cut,
          // fileName stays short on later rounds.
          fileName = fileName.substring(0, 150 - (counterPart + fileSuffix).length() );
        }

        strDestFilename = fileName + '(' + String.valueOf( filenameCounter ) + ')' + fileSuffix;
      }

      // Generate a new save name using an incremental counter
      filenameCounter++;
      // Create the new file
      savedFile = new File(directory, strDestFilename);
    }
    while (savedFile.exists());

    return savedFile;
  }
  
}
