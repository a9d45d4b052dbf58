package blackboard.util;

import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.LocationUtil;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.SecurityUtil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provide utility methods when accessing file system.
 *
 */
public class FileUtil
{
  ////////////
  // MEMBER VARIABLES
  ////////////
  /**
   * The size of the buffers used while moving data around, this is the size of one
   * block that is read from/written to.
   */
  public static final int BUFFER_SIZE = 10240;
  /**
  * The default size of buffers used while transferring and streaming content
  * from one location to another.
  */
  public static final int TRANSFER_SIZE = 65535;
  /**
   * This is the character String that we prefix an encoded file name with when it is encoded
   * to work in a non-unicode file system.
   */
  public static final char LATIN1_HEX_PREFIX = '@';

  /**
   * This is the character String that we prefix an encoded file name with when it is encoded
   * with Hex Unicode encoding
   */
  private static final char UTF8_HEX_PREFIX = '!';

  /**
   * Max allowed filename length
   */
  public static final int MAX_FILENAME_LENGTH = 150;

  /**
   * Reads ahead this many characters to search for XML encoding.
   */
  private static final int XML_LOOKAHEAD_BUFFER_LEN = 100;

  /**
   * Pattern used to match the encoding specified in an XML file header.
   */
  private static final Pattern XML_ENCODING_PATTERN = Pattern.compile("<\\?xml.+encoding\\s*=\\s*['\"]([^'\"]+)");

  /**
   * Array that specifies whether the character at index of the array is a valid filename character.
   */
  private static final boolean[] FILENAME_CHARS_CHART = new boolean[256];

  /*
   * Populate the FILENAME_CHARS_CHART with valid filename characters.
   */
  static {
    // Invalid ANSI characters below 32
    for (int i = 0; i < 32; i++) {
      FILENAME_CHARS_CHART[i] = false;
    }

    // Valid ANSI printable characters 32 to 126
    for (int i = 32; i < 127; i++) {
      FILENAME_CHARS_CHART[i] = true;
    }

    // Invalid extended ANSI characters 127 to 160
    for (int i = 127; i < 161; i++) {
      // Codes 127 to 160 cover DEL, the C1 controls and the non-breaking space at 160. All of
      // these are rejected.
      FILENAME_CHARS_CHART[i] = false;
    }

    // Valid extended ANSI characters >=161
    for (int i = 161; i < 256; i++) {
      FILENAME_CHARS_CHART[i] = true;
    }
    
    // These are set after the ranges so that they override the printable range. '%' is excluded
    // along with the usual path and wildcard characters.
    FILENAME_CHARS_CHART['/']  = false;
    FILENAME_CHARS_CHART['\\'] = false;
    FILENAME_CHARS_CHART[':']  = false;
    FILENAME_CHARS_CHART['?']  = false;
    FILENAME_CHARS_CHART['*']  = false;
    FILENAME_CHARS_CHART['"']  = false;
    FILENAME_CHARS_CHART['<']  = false;
    FILENAME_CHARS_CHART['>']  = false;
    FILENAME_CHARS_CHART['|']  = false;
    FILENAME_CHARS_CHART['%'] =  false;
  }
  

  ////////////
  // NORMAL METHODS
  ////////////
  /**
  * ReadProperties from the given File
  *
  * @param file File to be read from
  * @param mustExist True if the file must exist to be valid
  * @exception blackboard.base.InitializationException exception thrown if file is not found and must exist
  */
  public static final void addPropertiesFromFile( Properties p, File  file,  boolean  mustExist )
          throws InitializationException
  {
    // Load the properties from the given file
    FileInputStream in;
    // A file that is missing or unreadable is skipped, unless mustExist is set.
    if(file.exists() && file.canRead())
    {
      try
      {
        in = new FileInputStream( file );
        addPropertiesFromStream(p, in);
      }
      catch ( FileNotFoundException e )
      {
        throw new InitializationException( e );
      }
    }
    else if(mustExist)
    {
      throw new InitializationException( "Cannot read properties file: " + file.getAbsolutePath() );
    }
  }

  // Read the properties from the given InputStream
  public static void addPropertiesFromStream(Properties p, InputStream in)
        throws InitializationException
  {
    try
    {
      p.load( in );
    }
    catch ( IOException e )
    {
      throw new InitializationException(e.toString(), e);
    }
    finally
    {
      // The stream is always closed here, even after a failed load, so callers must not reuse it.
      if(in != null)
      {
        try
        {
          in.close();
        }
        catch ( IOException e )
        {
          // A failure while closing replaces any exception thrown by load.
          throw new InitializationException("Error closing stream", e);
        }
      }
    }
  }

  public static Properties loadPropertiesFromFile(File file) throws InitializationException
  {
    Properties props = new Properties();
    FileUtil.addPropertiesFromFile( props, file, true);
    return props;
  }

  public static Properties loadPropertiesFromStream(InputStream in) throws InitializationException
  {
    Properties props = new Properties();
    FileUtil.addPropertiesFromStream( props, in);
    return props;
  }

  public static void writePropertyFile(File file, Properties props) throws IOException
  {
    FileOutputStream fos = null;
    try
    {
      // The file is recreated empty first, so the properties replace any earlier content rather
      // than being added to it.
      FileUtil.createNewFile(file, false);
      fos = new FileOutputStream(file);
      props.store(fos, "#File List");
    }
    finally
    {
      if (null != fos)
        fos.close();
    }
  }

  /**
  * Makes an array of file paths relative to a base directory an absolute file path.
  *
  * @param baseDir base directory to act as the base for the files array
  * @param files relative file paths to be mapped to absolute paths
  */
  public static void makePathsAbsolute( File baseDir, String[] files )
  {
    File tmpFile = null;
    for ( int cnt = 0; cnt < files.length; cnt++ ) {
      tmpFile = new File( baseDir, files[cnt] );
      files[cnt] = tmpFile.getAbsolutePath();
    }
  }

  /**
   * Returns true if the given directory is empty, false otherwise.
   * @param dir the directory to check
   * @return true if the given directory is empty, false otherwise.
   */
  public static boolean isDirectoryEmpty(File dir) {
    // A null, missing or non-directory path is reported as empty.
    if(dir == null || !dir.exists() || !dir.isDirectory())
      return true;
    else
      return dir.list().length==0;
  }

  /**
  * Get a directory listing as absolute paths.
  *
  * @param dir directory to get the listing from (this should not be a file, concise error checking is left up to the caller)
  * @return listing of files and/or directories
  */
  public static String[] getDirectoryListing( File dir )
  {
    String[] files = dir.list();
    // list() gives null for a non-directory or an I/O error, and that becomes an empty array.
    if ( files == null )
      return new String[0];
    makePathsAbsolute( dir, files );
    return files;
  }

  /**
   * Get a directory listing as absolute paths within a directory and subdirectories.
   *
   * @param dir directory to get the listing from
   * @return array of absolute file paths of files within this directory
   */
  public static String[] getDeepDirectoryListing( File dir )
  {
    return FileUtilEx.getDeepDirectoryListing(dir, null);
  }

  /**
  * Converts a file's contents to an ascii representation to be included in a String
  *
  * @param in file to be converted (if it does not exist, the function will fail).
  * @return file contents as an ascii String
  */
  public static String convertFileToAscii( File in ) throws IOException {
    // Decodes with the platform default charset.
    InputStreamReader io = new InputStreamReader( new FileInputStream( in ) );
    try {
      return FileUtilEx.readWholeString(io);
    }
    finally
    {
      io.close();
    }
  }

  /**
  * Recursively calculates the size of any node, either a directory or a file.
  *
  * @param node node whose size is to be calculated
  * @return node's size
  */
  public static long size( File node ) {
    long total = 0;

    if ( node.isDirectory() ) {
        //Only get the names...
      String[] files = node.list();
      // list() gives null when the directory cannot be read.
      for (String file : files)
      total += size( new File( node, file ) );
    }
    else
      total += node.length();

    return total;
  }

  /**
  * Strips the path information from a fully qualified filename.
  * For example, "c:/myDir/myFile.txt" will return "myFile.txt"
  *
  * @param src filename with path information
  * @return path information stripped filename
  */
  public static String getFileName( String src )
  {
    // Sanity check
    if ( src == null || src.length() == 0 )
      return src;

    // Find the last forward or back slash and return the portion after it
    // If there are no slashes, return the entire string
    int i = Math.max( src.lastIndexOf( "/" ), src.lastIndexOf( "\\" ) );
    // Path separators of both kinds are honoured. For example, "a\\b/c.txt" gives "c.txt", and a
    // trailing separator gives "".
    if ( i == -1 )
      return src;
    else
      return src.substring( i + 1, src.length() );
  }

  /**
   * Gets the name of the target file relative to the base directory.
   *
   * @param fileBaseDir the base directory
   * @param fileTarget the target
   * @return String containing the name of the target file relative to the base
   *                directory, or the absolute path to the target file if the target is not under the base directory
   */
  public static String getRelativePathName(File fileBaseDir, File fileTarget)
  {
    String strRelPath = null;

    // The trailing separator stops "/a/bc" from counting as under "/a/b". It also means the base
    // directory itself is not treated as under itself.
    String strBaseDir = formatPath(fileBaseDir.getAbsolutePath()) + File.separator;
    String strTarget = formatPath(fileTarget.getAbsolutePath());

    if (strTarget.startsWith(strBaseDir))
    {
      strRelPath = strTarget.substring(strBaseDir.length());
    }
    else
    {
      // Target is not under base directory - return absolute path
      strRelPath = strTarget;
    }

    // Term relative pathnames with directory separator
    // to distinguish them from files
    if (fileTarget.isDirectory())
    {
      // Directory results end with a separator, so they can be told apart from files.
      strRelPath += File.separator;
    }
    return strRelPath;
  }

  /**
   * utility that copies a file into a backup directory.
   *
   * @param targetFile the file to back up
   * @param subDirName the name of the sub-directory to copy the file into
   * @throws IOException
   */
  public static void makeBackup(File targetFile, String subDirName) throws IOException
  {
    if (!targetFile.exists()) {
      return;
    }
    // check to make sure that a backup directory exists
    File parentDir = targetFile.getParentFile();
    File targetDir = new File(parentDir, subDirName);
    if (!targetDir.exists())
    {
      if (!targetDir.mkdirs())
      {
        throw new IOException("Unable to create directory: " + targetDir);
      }
    }
    // use the Java primitive to make a unique filename in the backup directory
    File backup = File.createTempFile(FileUtil.stripFileExtension(targetFile) + "_", FileUtil.getFileExtension(targetFile), targetDir);
    FileUtilEx.copyFile(targetFile, backup, true);
  }

  /**
   * @return the file extension of the provided file.  This includes the "."
   */
  public static String getFileExtension( File file )
  {
    if ( null == file )
    {
      return "";
    }
    else
    {
      return getFileExtension( getFileName( file.getAbsolutePath() ) );
    }
  }

  /**
   * Given a filename, this method returns the filename with any encoding
   * required to remove any path and/or illegal characters. The replacement
   * character is used for all illegal characters found in the filename
   *
   * @param originalName
   * @param replacementChar
   * @return the safe file name
   */
  public static String getSafeFileName(String originalName, char replacementChar)
  {
    // If the part before the last '.' is empty or only whitespace, the name is
    // replaced by '_' followed by the extension. This prevents trying to create
    // a file with an empty filename.
    int extPos = originalName.lastIndexOf(".");

    // A name like ".txt" or "   .txt" has an empty or blank base. It becomes "_.txt", so the
    // result never starts with the dot.
    if ((0 == extPos) || ((extPos > 0) && (originalName.substring(0, extPos).trim().length() == 0)))
    {
      originalName = "_" + FileUtil.getFileExtension(originalName);
    }
    // Filter the provided filename through the XSS filter.
    String xssFilteredName = XSSUtil.filter(originalName);
    char[] nameChars = xssFilteredName.toCharArray();
    int nameLength = nameChars.length;
    for (int i = 0; i < nameLength; ++i)
    {
      // Only characters covered by the chart are checked
      if (nameChars[i] < 256 && false == FILENAME_CHARS_CHART[nameChars[i]])
      {
        nameChars[i] = replacementChar;
      }
    }

    return String.valueOf(nameChars);
  }

  public static String getFileExtension( String fileName )
  {
    // The extension starts at the last dot and includes it, so "a.tar.gz" gives ".gz". A
    // leading-dot name such as ".bashrc" is all extension.
    int i = fileName.lastIndexOf( "." );
    if ( i == -1 )
      return "";
    else
      return fileName.substring( i );
  }

  /**
  * @param file file whose name to be stripped of the extension
  * @return file name with possible extension stripped
  */
  public static String stripFileExtension( File file )
  {
    return stripFileExtension( getFileName( file.getAbsolutePath() ) );
  }

  /**
  * Strip the extension off of a filename.
  *
  * @param fileName filename with extension
  * @return file name with possible extension stripped
  */
  public static String stripFileExtension( String fileName )
  {
    int i = fileName.lastIndexOf( "." );
    if ( i == -1 )
      return fileName;
    else
      return fileName.substring( 0, i );
  }

  /**
   * Takes a string expecting to represent a path and makes sure directory separators are
   * using the standard separator character for the file system.
   *
   * @param src string representing a path
   * @return formatted string with proper directory separator characters
   */
  public static String formatPath( String src )
  {
    // Both kinds of separator are mapped to the local one, so paths from either platform can be
    // used.
    return src.replace( '\\', File.separatorChar ).replace( '/', File.separatorChar );
  }

  /**
   * Resolve a file name with a base directory. If the given file is an
   * absolute pathname, then this returns its canonical file.
   * An exception is thrown if the file must exist and is non-existant,
   * or if the path cannot be resolved.
   *
   * @param baseDir directory to reference for file
   * @param absOrRelPath absolute path or path relative to baseDir
   * @param mustExist true if the file must exist to be valid, false otherwise
   * @return a file reference with correct path information
   * @exception java.io.FileNotFoundException exception noting problem with the given filename
   */
  public static File resolveFile(File baseDir, String absOrRelPath, boolean mustExist)
  throws FileNotFoundException
  {
    File file = null;
    // Create a file with the exact pathname as specified
    try
    {
      File test = new File(absOrRelPath);
      if (test.isAbsolute())
      {
        // Canonicalising resolves "." and ".." and symbolic links, so the result may point outside
        // the written path.
        file = test.getCanonicalFile();
      }
      else
      {
        File tempFile = new File(baseDir.getAbsoluteFile().getCanonicalFile(), formatPath(absOrRelPath));
        file = tempFile.getAbsoluteFile().getCanonicalFile();
      }
    }
    catch (IOException e)
    {
      // I/O errors during canonicalisation are reported as a missing file.
      throw new FileNotFoundException("Bad path format for file " + absOrRelPath);
    }

    // Sanity check for a valid file at this location
    if (mustExist)
    {
      assertExists(file);
    }

    // Everything seems to be in order, return the file reference
    return file;
  }

  public static File resolveFile(File baseDir, String absOrRelPath) throws FileNotFoundException
  {
    return FileUtil.resolveFile(baseDir, absOrRelPath, true);
  }

  /**
   * Asserts that a file exists.
   * @throws FileNotFoundException
   */
  public static void assertExists(File file) throws FileNotFoundException
  {
    if (!file.exists())
    {
      throw new FileNotFoundException("Assertion failed.  file not found: " + file.getAbsolutePath());
    }
  }

  public static boolean exists(File file)
  {
    try
    {
      if (file == null)
      {
        return false;
      }
      else if (file.exists())
      {
        return true;
      }
      else if (file.isDirectory())
      {
        return false;
      }
      else
      {
        // The plain name was not found and the path is not a directory, so every known encoded
        // form is looked for in the parent directory. A hit counts as existing.
        if (null != FileUtil.findEncodedFileName(
                file.getParentFile(),
                FileUtil.getFileName(file.getAbsolutePath())))
        {
          return true;
        }
      }
    }
    catch (Exception exc)
    {
      // Assume false and log the exception for offline investigation
      LogServiceFactory.getInstance().logError(
               "file existence failure assuming false : " + file.getAbsolutePath(), exc);
    }

    return false;
  }

  /**
  * Appends an input string to a disk file.  If the file does not exist, the string
  * will be written to a new file.
  *
  * @param text string which will be appended to the contents of the file
  * @param outputFile the file to write to.
  * @throws java.io.IOException exception if file could not be written
  */
  public static void appendStringToFile( String text, File outputFile ) throws IOException
  {
    // Use a BufferedWriter to append the input string to the file
    BufferedWriter writer = null;
    try
    {
      writer = new BufferedWriter( new FileWriter( outputFile.getPath(), true ) );
      writer.write( text );
      // An explicit close makes any flush error surface. The silent close afterwards only cleans
      // up after an earlier failure.
      writer.close( );
    }
    finally {
      IOUtil.silentClose(writer);
    }
  }

  /**
  * Output an input string to a disk file using UTF-8.  This method creates missing parent directories as necessary
  *
  * @param text string which will be written to the file
  * @param outputFile file to write to.
  * @throws java.io.IOException exception if file could not be written
  */
  public static void writeStringToFile(String text, File outputFile) throws IOException {
    writeStringToFile(text, outputFile, "UTF-8");
  }

  /**
   * Output an input string to a disk file.  This method creates missing parent directories as necessary
   *
   * @param strInput string which will be written to the file
   * @param file file to write to.
   * @param charsetName name of the character set to use for the file
   * @throws java.io.IOException exception if file could not be written
   */
  public static void writeStringToFile(String strInput, File file, String charsetName) throws IOException
  {
    // Create the directories for the parent file
    makeDirs(file);

    // Use a BufferedWriter to write the input string to the file
    BufferedWriter writer = null;
    try
    {
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charsetName));
      writer.write(strInput);
      // An explicit close reports flush errors. The silent close only runs after a failure.
      writer.close();
    }
    finally
    {
      IOUtil.silentClose(writer);
    }
  }


  /**
  * Read a disk file into a String. A BOM marker matching the detected encoding is removed.
  *
  * @param inputFile file to read; names longer than the maximum file name length are mapped
  * to their hashed name first.
  * @return File contents as a String
  * @throws IOException exception if reading failed
  */
  public static String readStringFromFile( File inputFile ) throws IOException
   {
    // Long names are mapped to their hash form first, so this reads the same file that a write
    // through getSafeFile produced.
    inputFile = getSafeFile( inputFile );
    BufferedReader fileReader = getPreparedFileReader(inputFile);
    try {
      return FileUtilEx.readWholeString(fileReader);
    }
    finally
    {
      fileReader.close( );
    }

  }

  /**
   * Compares two files byte by byte.
   *
   * @param sourceFile the first file to compare
   * @param targetFile the second file to compare
   * @return true if and only if the two files have the same length and the same contents
   * @throws IOException
   */
  public static boolean isSameFileContent(File sourceFile, File targetFile) throws IOException
  {
    if ((null == sourceFile) || (null == targetFile)) {
      return false;
    }

    // They had better have the same length or the comparison won't work
    if (sourceFile.length() != targetFile.length()) {
      return false;
    }

    // Else, we go back to Engineering 101 and compare each byte individually
    byte[] sourceBuf = new byte[1024];
    byte[] targetBuf = new byte[1024];

    int bytesReadSource = 0;
    int bytesReadTarget = 0;
    int lastRead = 0;

    BufferedInputStream sourceBIS = null;
    BufferedInputStream targetBIS = null;

    try
    {
      sourceBIS=new BufferedInputStream(new FileInputStream(sourceFile));
      targetBIS=new BufferedInputStream(new FileInputStream(targetFile));

      while ( (bytesReadSource = sourceBIS.read(sourceBuf)) != -1)
      {
        // make sure we read the same number of bytes into both buffers
        for (bytesReadTarget = 0; bytesReadTarget < bytesReadSource;
             bytesReadTarget += lastRead)
        {
          // The target is read until it holds as many bytes as the source block, so the two
          // buffers line up byte for byte.
          lastRead = targetBIS.read(targetBuf, bytesReadTarget,
                                    (bytesReadSource - bytesReadTarget));
        }

        for (int ind = 0; ind < bytesReadSource; ind++) {
          if (sourceBuf[ind] != targetBuf[ind]) {
            return false;
          }
        }
      }

      sourceBIS.close();
      targetBIS.close();
    } finally {
      IOUtil.silentClose(sourceBIS);
      IOUtil.silentClose(targetBIS);
    }

    return true;
  }

  /**
  * Write a file to an OutputStream. The OutputStream must be closed outside this method.
  *
  * @param file contents to be written
  * @param out stream the contents are written to.
  * @throws java.io.FileNotFoundException File contents disappeared
  * @exception java.io.IOException exception if data could not be written for some reason (i.e. the stream supressed an exception)
  */
  public static void writeFileToStream( File file, OutputStream out )
      throws FileNotFoundException, IOException
   {
    FileInputStream fileData = null;
    try
    {
      // Get the file's contents
      fileData = new FileInputStream( file );

      // Write the file's content to the stream
      IOUtil.writeInputStreamToOutputStream( fileData, out );
    }
    catch (NullPointerException npe) {
      throw new IOException("Cannot read any bytes from file: "+file, npe);
    }
    finally
    {
      if ( null != fileData )
        fileData.close( );
    }
  }

  /**
  * Writes the contents of a stream to a file. The InputStream must be closed outside this method.
  *
  * @param in stream to get data from
  * @param file contents to be written
  * @throws java.io.FileNotFoundException File contents disappeared
  * @exception java.io.IOException exception if data could not be written for some reason (i.e. the stream supressed an exception)
  */
  public static void writeStreamToFile( InputStream in, File file )
      throws FileNotFoundException, IOException
   {
    FileOutputStream out = null;
    try
    {
      // Create the directories for the parent file
      makeDirs(file);

      // Get the file's contents
      out = new FileOutputStream(file);

      // Write the file contents into the stream
      IOUtil.writeInputStreamToOutputStream(in, out);
    }
    catch (NullPointerException npe) {
      throw new IOException("Cannot read any bytes from file: "+file, npe);
    }
    finally
    {
      if ( null != out )
        out.close( );
    }
  }

  /**
  * Write a file to a Writer. The Writer must be closed outside this method.
  *
  * @param file contents to be written
  * @param writer writer the contents are written to.
  * @throws java.io.FileNotFoundException File contents disappeared
  * @exception java.io.IOException exception if data could not be written for some reason (i.e. the stream supressed an exception)
  */
  public static void writeFileToWriter( File file, Writer writer ) throws FileNotFoundException, IOException
   {
    FileReader reader = null;
    try
    {
      // Get the file's contents
      reader = new FileReader( file );

      // Write the file's content to the writer
      IOUtil.writeReaderToWriter( reader, writer );
    }
    catch (NullPointerException npe) {
      throw new IOException("Cannot read any characters from file: "+file, npe);
    }
    finally
    {
      if ( null != reader )
        reader.close( );
    }
  }

  /**
  * Write a Reader to a file.
  *
  * @param reader contents to be written
  * @param file contents to be written into
  * @throws java.io.FileNotFoundException File contents disappeared
  * @exception java.io.IOException exception if data could not be written for some reason (i.e. the stream supressed an exception)
  */
  public static void writeReaderToFile( Reader reader, File file )
      throws FileNotFoundException, IOException
   {
    FileWriter writer = null;
    try
    {
      // Create the directories for the parent file
      makeDirs(file);

      // FileWriter uses the platform default charset, unlike writeStringToFile, which defaults to
      // UTF-8.
      writer = new FileWriter(file);

      // Write the file contents into the stream
      IOUtil.writeReaderToWriter(reader, writer);
    }
    catch (NullPointerException npe) {
      throw new IOException("Cannot read any bytes from file: "+file, npe);
    }
    finally
    {
      if ( null != writer )
        writer.close( );
    }
  }

  /**
  * Create a new file. Throws an exception if some error occurs using this routine.
  *
  * @param file to be created
  * @param useExisting allow this file to exist if true and return without error.
  * @exception java.io.IOException exception if the file could not be deleted or created
  */
  public static void createNewFile( File file, boolean useExisting ) throws IOException
  {
    // With useExisting false, an existing file is deleted and created again, so the result is
    // always a new, empty file.
    if (file.exists()) {
      if (useExisting) {
        return;
      } else if (!file.delete()) {
        throw new IOException("Cannot delete existing file " + file);
      }
    }

    // Parent directories must exist before createNewFile, which does not create them.
    makeDirs(file);

    if (!file.createNewFile()) {
      // If another process created the file in the meantime, that is accepted when useExisting is
      // true.
      if (useExisting && file.exists()) {
        return;
      } else {
        throw new IOException("Cannot create new file " + file);
      }
    }
  }

  /**
   * Returns a list of path elements.  This method makes a call to file.getAbsolutePath().
   * @param file the file to disassemble
   */
  public static List<String> getAbsolutePathElements(File file)
  {
    List<String> pathElements = new ArrayList<String>();
    String absPath = file.getAbsolutePath();
    // this works on both windows and unix
    StringTokenizer pathTokenizer = new StringTokenizer(absPath, String.valueOf(File.separatorChar));
    while (pathTokenizer.hasMoreTokens())
    {
      String currentToken = pathTokenizer.nextToken();
      pathElements.add(currentToken);
    }

    return pathElements;
  }

  /**
  * Create a File from an InputStream and place it in the system local temporary directory.
  *
  * @param inputStream contains file contents
  * @param fileName name to give the new File
  * @throws blackboard.platform.filesystem.FileSystemException exception thrown if file system logic is broken
  * @throws blackboard.platform.BbServiceException exception thrown if service access fails
  */
  @Deprecated
  public static File saveToTempDir(InputStream inputStream, String fileName) throws FileSystemException,
          BbServiceException, IOException
  {
    return saveToLocalTempDir(inputStream, fileName);
  }

  /**
  * Create a File from an InputStream and place it in the system local temporary directory.
  *
  * @param inputStream contains file contents
  * @param fileName name to give the new File
  * @throws blackboard.platform.filesystem.FileSystemException exception thrown if file system logic is broken
  * @throws blackboard.platform.BbServiceException exception thrown if service access fails
  */
  public static File saveToLocalTempDir(InputStream inputStream, String fileName) throws FileSystemException,
          BbServiceException, IOException
  {
    // Create the temporary directory
    File tempDir = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();

    // Save the file to the temporary directory
    File packageFile = new File(tempDir, fileName);
    FileUtil.writeStreamToFile(inputStream, packageFile);

    return packageFile;
  }

  /**
   * Moves the given file or directory into its recycle directory. A file that does not
   * exist is recycled as a private location of the current course, if any.
   *
   * By throwing an exception the recycling failure is more visible to the calling
   * code and to the end user.
   *
   * @param file The file or directory to be recycled
   * @return true because this function either returns true or
   * throws an exception so that the calling code doesn't have
   * to worry about it
   */
  public static boolean recycle(File file) throws BbServiceException, FileSystemException, IOException
  {
    // This method never returns false, and a null file counts as already recycled.
    if(file == null) return true;

    if(file.exists() == false)
    {
      privateRecycle(file);
    }
    else
    {

      // Recycle directories only -- if a file, move them into the recycle directory
      // with their same name
      FileSystemService fss = FileSystemServiceFactory.getInstance();

      // If the name exists in the recycle directory, then delete the recycle dir/file
      File recycleDir = fss.getRecycleDirectory(file);
      if(file.isDirectory())
      {
        // An existing recycled copy is deleted first, so the rename has a free target and the
        // newest copy replaces the old one.
        if(recycleDir.exists())
          FileUtilEx.deleteFile(recycleDir);

        // Map the file to move to the recycling directory
        File parentDir = recycleDir.getParentFile();

        // Create the target directory if it does not exist and rename directory
        // If rename fails try alternative method
        if(parentDir.exists() || parentDir.mkdirs())
        {
          // renameTo fails across file systems. The fallback moves the tree entry by entry.
          if (file.renameTo(recycleDir) == false)
          {
            // Slower method that performs the same task
            FileUtil.moveDirectory(file, recycleDir);
          }
        }
        else
        {
          throw new IOException("Could not create parent directory: "+parentDir.toString());
        }
      }
      else
        FileUtil.moveFile(file, new File(recycleDir, file.getName()));
    }

    return true;
  }

  /**
   * Recycle any location that is a private location.
   * @param file
   * @throws BbServiceException
   * @throws FileSystemException
   * @throws IOException
   */
  private static void privateRecycle(File file) throws BbServiceException, FileSystemException,
      IOException
  {
    // Without a course context there is no private document store to move from, so a missing file
    // is quietly left alone.
    if (!ContextManagerFactory.getInstance().getContext().hasCourseContext())
    {
      return;
    }

    Course crs = ContextManagerFactory.getInstance().getContext().getCourse();

    FileSystemService fss = FileSystemServiceFactory.getInstance();
    File recycleDir = fss.getRecycleDirectory(file);
    // The link is relative to the current course. The private document manager locates the
    // resource by it and moves it into the recycle directory.
    String link = LocationUtil.getRelativeLink(crs.getCourseId(), file);
    try
    {
      ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager()
          .moveResources(crs, link, recycleDir);
    }
    catch (Exception exc)
    {
      throw new FileSystemException("Could not recycle private location", exc);
    }
  }

  /**
  * Delete a file. If the file is a directory, it and all of its subdirectories are deleted.
  *
  * @param file File/directory to delete. This file/directory should not be a symbolic link.
  * @return true if the file or directory was removed, false otherwise.
  */
  public static boolean delete(File file) {
    // A null file counts as deleted.
    if (file == null)
      return true;

    // Anything that is not a directory, including a path that does not exist, is passed straight
    // to the single-file delete.
    if ( ! file.isDirectory()) {
      return FileUtilEx.deleteFile( file );
    }

    //Only get the names...
    String[] dirEntries = file.list();
    if (dirEntries != null) {
      // Children are removed first, because a directory must be empty before it can be deleted. A
      // child that fails is logged, and the final delete then reports false.
      for (String dirEntry : dirEntries) {
        File entry = new File(file, dirEntry);
        // remove any child entries, unless something terrible like a
        // negative recursive dir happens, we should succeed.
        if (!FileUtil.delete(entry)) {
          LogServiceFactory.getInstance().logWarning("Unable to remove " + entry);
          }
      }
    }
    return FileUtilEx.deleteFile(file);
  }

  /**
  * Copies a file to another, even if the other location does not currently exist.
  *
  * @param sourceFile file to be copied
  * @param destinationFile new file to be created
  * @exception java.io.IOException exception if file could not be copied
  */
  public static void copyFile( File sourceFile, File destinationFile )
      throws IOException
   {
    // The destination name is shortened to its hash form if it is too long. The source is read as
    // given.
    FileUtilEx.copyFile(sourceFile, getSafeFile(destinationFile));
  }

  /**
  * Copies all files from a directory to another, even if the other location does not currently exist.
  * Only copies the files of the directory, it ignores subdirectories and their contents.
  *
  * @param in input directory structure
  * @param out output directory (will be created if it does not exist)
  * @exception java.io.IOException exception if file could not be copied
  */
  public static void copyDirectoryFiles( File in, File out )
      throws IOException
   {
    // Exit conditions
    if ( ! in.exists() )
      return;
    if (!out.exists() && ! out.mkdirs() )
      throw new IOException( "Could not create output directory: " + out.toString() );

    // Get the files in this directory
    String[] fileList = in.list();
    // Empty directory
    if ( fileList.length == 0 )
      return;

    // Copy the files -- ignoring directories
    for ( String element : fileList )
    {
      File srcFile = new File( in, element );
      // Subdirectories are skipped. Each file goes through copyFile, so a long name is hashed at
      // the destination.
      if ( srcFile.exists() && ! srcFile.isDirectory() )
        copyFile( srcFile, new File( out, element ) );
    }
  }

  /**
  * Move (rename with another directory) a file to another, even if the other location does not currently exist.
  *
  * @param sourceFile file to be moved
  * @param destinationFile file's new location
  * @exception java.io.IOException exception if file could not be moved
  */
  public static void moveFile( File sourceFile, File destinationFile ) throws IOException {
    FileUtilEx.moveFile(sourceFile, destinationFile);
  }

  /**
  * Move (rename with another directory) a source directory to another, even if the destination location does not currently exist.
  *
  * @param sourceDir source directory to be moved
  * @param destinationDir destination directory
  * @exception java.io.IOException exception if directory could not be moved
  */
  public static void moveDirectory( File sourceDir, File destinationDir ) throws IOException {

    // Rename is faster than recursive copy
    if(FileUtilEx.renameFile(sourceDir, destinationDir))
    {
      return;
    }

    String[] allFiles = sourceDir.list();

    // A source that cannot be listed, because it is not a directory or cannot be read, is left as
    // it is.
    if (allFiles == null) {
      return;
    }

    for (String file : allFiles) {

      File sourceFile = new File(sourceDir, file);
      File destinationFile = new File(destinationDir, file);

      if (sourceFile.isDirectory()) {
        moveDirectory(sourceFile, destinationFile);
      } else if (sourceFile.isFile()) {
        moveFile(sourceFile, destinationFile);
      }
    }

    // Deleting the source is best effort. Its contents have already been moved, so its result is
    // ignored.
    if (sourceDir.isDirectory() && sourceDir.exists()) {
      // try to delete the directory
      // we don't care if it fails (target already moved)
      delete(sourceDir);
    }
  }

  /**
  * Copy a source directory to another, even if the destination location does not currently exist.
  *
  * @param sourceDir source directory to be copied
  * @param destinationDir destination directory
  * @exception java.io.IOException exception if directory could not be copied
  */
  public static void copyDirectory( File sourceDir, File destinationDir ) throws IOException {

    // A missing or null source copies nothing and raises no error.
    if (sourceDir == null || !sourceDir.exists()) {
      return;
    }
    String[] allFiles = sourceDir.list();

    if (allFiles == null) {
      return;
    }

    for (String file : allFiles) {

      File sourceFile = new File(sourceDir, file);
      File destinationFile = new File(destinationDir, file);

      // Recurses into subdirectories. Entries that are neither a file nor a directory are skipped.
      if (sourceFile.isDirectory()) {
        copyDirectory(sourceFile, destinationFile);
      } else if (sourceFile.isFile()) {
        FileUtilEx.copyFile(sourceFile, destinationFile, true);
      }
    }
  }

  /**
  * Given a target file name path, create its directory hierarchy if it does not exist already.
  *
  * @param targetFile file to use to find parent directories
  * @exception java.io.IOException exception if unable to create directory hierarchy
  */
  public static void makeDirs( File targetFile ) throws IOException
   {
    File dir = targetFile.getParentFile();
    // A file with no parent path, such as a bare name, has nothing to create.
    if (dir == null) return;
    if (!FileUtilEx.mkdirs(dir, false))
    {
      throw new IOException("Problem creating directories for: " + dir.getAbsolutePath());
    }
  }

  /**
  * Create the target directory if it does not exist
  *
  * @param targetDir directory to create
  * @exception java.io.IOException exception if unable to create directory
  */
  public static void makeDir(File targetDir) throws IOException
  {
    if (!FileUtilEx.mkdir(targetDir, false))
    {
      throw new IOException("Problem creating directory for: " + targetDir.getAbsolutePath());
    }
  }

  /**
  * Escapes any characters in whole file name that are not alpha-numeric or a ".".
  * Characters will be replaced by "_". Do not call this method twice, it will corrupt the file
  * name.
  * @param fileName file name to be escaped, really don't call this twice with the same name.
  */
  public static String escapeFileName(String fileName)
  {
    StringBuilder escapedFileName = new StringBuilder();
    for (int i = 0; i < fileName.length(); i++)
    {
      char thisChar = fileName.charAt(i);
      if ((thisChar >= '0' && thisChar <= '9') ||
          (thisChar >= 'a' && thisChar <= 'z') ||
          (thisChar >= 'A' && thisChar <= 'Z') ||
          thisChar == '.')
      {
        escapedFileName.append(thisChar);
      }
      else
      {
        escapedFileName.append("_");
      }
    }
    return escapedFileName.toString();
  }

  /**
   * Returns false if the filename only contains alpha-numeric characters, '.', '_' or '-'.
   *
   * @param fileName file name to check.
   * @return true if this filename contains any other characters
   */
  private static boolean containsNonAscii(String fileName)
  {
    // A null name counts as needing no encoding.
    if (fileName == null)
    {
      return false;
    }
    for (int i = 0; i < fileName.length(); i++)
    {
      char thisChar = fileName.charAt(i);
      // '_' and '-' are accepted here but not by escapeFileName. Names using them therefore stay
      // unencoded in the hex forms.
      if (!((thisChar >= '0' && thisChar <= '9') ||
          (thisChar >= 'a' && thisChar <= 'z') ||
          (thisChar >= 'A' && thisChar <= 'Z') ||
          thisChar == '.' || thisChar == '_' || thisChar == '-'))
      {
        return true;
      }
    }
    return false;
  }

/**
 * @param fileName name of the file. '#' is replaced with '_'. If the name contains characters
 * other than alpha-numerics, '.', '_' or '-', it is hex encoded as UTF-8 and prefixed with
 * {@link #UTF8_HEX_PREFIX}; otherwise it is returned as is.
 *
 * @return the encoded result
 */
  public static String encodeFileName(String fileName)
  {
    // The extension is taken from the last dot, so only the part before it can be hex encoded
    // separately.
    String ext = getFileExtension(fileName);
    fileName = stripFileExtension(fileName);
    return _encodeFileName(fileName, ext);
  }

  /**
   * @param file file to encode
   * @return encoded result. Note that directories are encoded. This is why if you encode a directory progressively using
   * this method all the directories will be considered files and the end target will not be created properly. Only run this
   * method on full paths.
   */
  public static File encodeFilePath(File file)
  {
    // Only the last path element is encoded. Parent directories are kept as they are.
    return new File(encodeFilePath(file.getAbsolutePath()));
  }

  /**
   * Same as encodeFileName but only encodes the fileName portion and returns an encoded absolute file path.
   *
   * @return the fully encoded result, see {@link #encodeFileName} for what the final file name will look like.
   */
  public static String encodeFilePath(String filePath)
  {
    String fileName = getFileName(filePath);
    // lastIndexOf finds the final occurrence of the name. The prefix is therefore everything up to
    // the last path element.
    int pos = filePath.lastIndexOf(fileName);

    return filePath.substring(0, pos) + encodeFileName(fileName);
  }

  /**
   * @param fileName file name to decode
   * @return fileName decoded. Should be safe to call on filenames not encoded with {@link #encodeFileName}. You must pass in
   * an actual file name only (strip path information)
   */
  public static String decodeFileName(String fileName)
  {
    if (fileName == null || fileName.length() == 0)
    {
      return fileName;
    }
    // Only the first character decides the scheme. '@' marks the legacy ISO-8859-1 hex form and
    // '!' marks the UTF-8 hex form. Anything else is returned as is.
    char marker = fileName.charAt(0);
    switch (marker){
        case FileUtil.LATIN1_HEX_PREFIX:{
            fileName = _decodeLegacyHexFileName(fileName);
            break;
        }
        case FileUtil.UTF8_HEX_PREFIX :{
            fileName = _decodeHexFileName(fileName);
            break;
        }
        default:
            //nothing to do.  fileName is already unencoded.
    }
    return fileName;
  }

  /**
   * decodes a LATIN1 encoded file name.  This encoding is depreciated and is only for legacy support.
   * @see #LATIN1_HEX_PREFIX
   * @param fileName
   * @return decoded fileName
   */
  private static String _decodeLegacyHexFileName(String fileName){
    return _decodeHexFileName(fileName, "ISO-8859-1");
  }

  /**
   *
   * decodes a UTF8 encoded file name.
   * @param fileName
   * @return decoded fileName
   */
  private static String _decodeHexFileName(String fileName){
    return _decodeHexFileName(fileName, "UTF-8");
  }

  private static String _decodeHexFileName(String fileName, String charset){
      String origFilename = fileName;
      String decName;
      try
      {
        String ext = getFileExtension(fileName);
        // Drops the extension and the one-character prefix before decoding. This means an encoded
        // name that itself contains a dot splits at its last dot and does not decode back to the
        // original.
        fileName = stripFileExtension(fileName).substring(1);
        org.apache.commons.codec.binary.Hex hexCodec = new org.apache.commons.codec.binary.Hex();
        // The hex text is pure ASCII. It decodes to raw bytes, which are then read in the charset
        // that matches the prefix. An odd-length or non-hex body throws and falls through to
        // return the name unchanged.
        decName = new String(hexCodec.decode(fileName.getBytes("US-ASCII")), charset);
        return decName + ext;
      }
      catch (Exception exc)
      {
        // not a valid encoded name, return it unchanged
      }
      // Any failure to decode leaves the name exactly as given, so names that were never encoded
      // but start with a prefix character still work.
      return origFilename;
  }

  /**
   * Method to find the encoded form of the entire path of a file.  This is a combination of {@link #encodeFilePath} and
   * {@link #findEncodedFileName}. It is resource heavy since done iteratively.  Only use
   * if needed.
   *
   * @param file File object that needs to be encoded to the correct existing path.
   * @return File object with the correctly encoded File path
   * or <code>null</code> if no media file is found.
   */
  public static File findEncodedPath(File file)
  {
      // Stops above the first element: a root has no name to look up, and a relative path has no
      // parent left. A relative name without a parent is still looked up in the working directory.
      if (null == file || (null == file.getParentFile() && file.isAbsolute()))
      {
          return null;
      }
      // First we check if the file can be found with some encoding in its parent directory as is.
      File checkFile = findEncodedFile(file.getParentFile(), file.getName());
      if (null != checkFile)
      {
          return checkFile;
      }

      // Then we look for the encoded parent path and search the file inside it.
      File checkParent = findEncodedPath(file.getParentFile());
      if (null != checkParent)
      {
          return findEncodedFile(checkParent, file.getName());
      }
      return null;
  }

  /**
   * File path normally passed into Java file directly. This is the resource heavy approach. It should be only
   * used in situations where resource efficiency is not a concern. See {@link #encodeFilePath} for a more
   * resource efficient solution when a single direct lookup is sufficient.
   *
   * @param directory directory the file resides in
   * @param fileName  unencoded file name
   * @return the valid java.io.File with full encoding used to match the file or
   * <code>null</code> if no media file is found.
   */
  private static File findEncodedFile(File directory, String fileName)
  {
    String ext = getFileExtension(fileName);
    fileName = stripFileExtension(fileName);

    File result = findFileUsingCommonEncoding(directory, fileName, ext);
    // The '#' to '_' retry only happens when nothing matched with the original name. This mirrors
    // the replacement that _encodeFileName applies when writing.
    if(result == null && (fileName.contains("#") || ext.contains("#")))
    {
      // Try replacing the # with _
      String alternateFileName = fileName.replace('#', '_');
      String alternateFileExt = ext.replace('#', '_');
      return findFileUsingCommonEncoding(directory, alternateFileName, alternateFileExt);
    }
    else
    {
      return result;
    }

  }

  /**
   * This looks for file paths where the file name was encoded using a variety of encodings.
   *
   * @param ext          the file extension [with the dot]
   * @param fileName     the file name [without the extension]
   * @param directory    the file object for the directory that should contain the encoded file
   *
   * @return the File object with the name that was successfully matched. Returns null if no encoded file
   * was found that matches one of the encodings
   */
  private static File findFileUsingCommonEncoding(File directory, String fileName, String ext)
  {
    File checkFile;

    // First we see if there is a non-encoded file (this could be just ASCII text)
    checkFile = checkForAsIs(directory, fileName, ext);
    if (null != checkFile)
      return checkFile;

    checkFile = checkForBase64(directory, fileName, ext);
    if (null != checkFile)
      return checkFile;

    // UTF-8 hex encoded file
    checkFile = checkForUTF8FileEncoded(directory, fileName, ext);
    if (null != checkFile)
      return checkFile;

    // Latin1 hex encoded file
    checkFile = checkForLatin1FileEncoded(directory, fileName, ext);
    if (null != checkFile)
      return checkFile;

    // Latin1 hex encoded file without a prefix
    checkFile = checkForFileEncodedNoPrefix(directory, fileName, ext);
    if (null != checkFile)
      return checkFile;

    // Now, try a name where non-alpha-numeric characters are replaced by '_'
    checkFile = checkForEscaped(directory, fileName, ext);
    if (null != checkFile)
      return checkFile;

    checkFile = checkForAsIsMD5(directory, fileName, ext);
    if (null != checkFile)
      return checkFile;

    // We could not find a valid encoding
    return null;
  }

  /**
   * File path normally passed into Java file directly. This is the resource heavy approach. It should be only
   * used in situations where resource efficiency is not a concern. See {@link #encodeFilePath} for a more
   * resource efficient solution when a single direct lookup is sufficient.
   *
   * @param directory directory the file resides in
   * @param fileName  unencoded file name
   * @return the name of the file with full encoding used to match the file or
   * <code>null</code> if no media file is found.
   */
  public static String findEncodedFileName(File directory, String fileName)
  {
    File checkFile = findEncodedFile(directory, fileName);
    return (null != checkFile) ? checkFile.getName() : null;
  }

  /**
   * File path normally passed into Java file directly. This is the resource heavy approach. It should be only
   * used in situations where resource efficiency is not a concern. See
   * {@link #encodeFilePath(java.io.File)} for a more resource efficient
   * solution when a single direct lookup is sufficient.
   *
   * @param absoluteFile absolute file which may be unencoded and must be absolute.
   * @return the valid java.io.File with full encoding used to match the file or null if no file is found.
   */
  public static File findEncodedFileName(File absoluteFile)
  {
    if (absoluteFile == null)
      return absoluteFile;

    File directory = absoluteFile.getParentFile();
    String fileName = getFileName(absoluteFile.getAbsolutePath());
    fileName = findEncodedFileName(directory, fileName);
    if (fileName == null)
      return null;

    return new File(directory, fileName);
  }

  /**
   * Makes sure file name fits in the file system, names that are too long are replaced by a hash.
   *
   * @param tgtFile the full file path
   * @return file pointing to the same location, but with a name that is safe to be
   *    in the file system
   */
  public static File getSafeFile(File tgtFile)
  {
    String fileName = getFileName(tgtFile.getAbsolutePath());
    fileName = getSafeFile(fileName);

    return new File(tgtFile.getParentFile(), fileName);
  }

  /**
   * Make sure file name fits in file systems
   *
   * @param fileName
   * @return safe file name
   */
  public static String getSafeFile(String fileName)
  {
    // Names of up to 150 characters are left untouched. Only longer ones are replaced by the hash
    // form.
    if (fileName.length() <= FileUtil.MAX_FILENAME_LENGTH)
    {
      return fileName;
    }
    fileName = encodeAsMd5Hash(fileName);

    return fileName;
  }

  /**
   * Encode the filename using a hash value. This is useful when the name is too long for the file system.
   *
   * @param fileName
   * @return the hashed file name
   */
  public static String encodeAsMd5Hash(String fileName)
  {
    String ext = getFileExtension(fileName);
    fileName = stripFileExtension(fileName);

    // If the extension alone would push hash plus extension past the limit, the whole name
    // including the extension is hashed and no extension survives. Otherwise only the base is
    // hashed and the extension is kept. For example, a 200-char base with ".pdf" becomes the hash
    // followed by ".pdf".
    if (ext.length() > FileUtil.MAX_FILENAME_LENGTH - 32)
    {
      fileName = SecurityUtil.getHashValue(fileName + ext);
    }
    else
    {
      fileName = SecurityUtil.getHashValue(fileName) + ext;
    }
    return fileName;
  }

  /**
   * Ensures the file name of a file path fits in the file system.
   *
   * @param filePath - file path containing an unsafe filename
   * @return - a file path containing a safe filename
   */
  public static String getSafeFilePath(String filePath)
  {
    String fileName = getFileName(filePath);
    // This uses the same last-occurrence split as encodeFilePath. Only the name portion after
    // that point is replaced.
    int pos = filePath.lastIndexOf(fileName);

    return filePath.substring(0, pos) + getSafeFile(fileName);
  }

  private static File checkForBase64(File directory, String fileName, String ext)
  {
    String encodedName = "";
    try
    {
      encodedName = Base64Codec.encode(fileName.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException exc)
    {
      // UTF-8 is always supported on the Java platform, so this fallback to the default charset
      // only covers the declared checked exception.
      encodedName = Base64Codec.encode(fileName.getBytes());
    }
    // The Base64 form is stored with a leading '_' before the encoded name and the plain extension
    // after it.
    File checkFile = new File(directory, '_' + encodedName + ext);
    if (checkFile.exists())
    {
      return checkFile;
    }
    return null;
  }

  private static File checkForEscaped(File directory, String fileName, String ext)
  {
    String encodedName = escapeFileName(fileName);
    File checkFile = new File(directory, encodedName + ext);
    if (checkFile.exists())
    {
      return checkFile;
    }
    return null;
  }

  /**
   * For existing installs, check for legacy file encoding
   * where file names were escaped using {@link #LATIN1_HEX_PREFIX} instead of '!'
   *
   * @param directory
   * @param fileName
   * @param ext
   * @return the matching file or null
   */
  private static File checkForLatin1FileEncoded(File directory, String fileName, String ext)
  {
    String encodedName = _encodeLegacyFileName(fileName, LATIN1_HEX_PREFIX, false);
    File checkFile = new File(directory, encodedName + ext);
    if (checkFile.exists())
    {
      return checkFile;
    }
    return null;

  }

  /**
   * Check for a file name hex encoded as UTF-8 with the '!' prefix.
   *
   * @param directory
   * @param fileName
   * @param ext
   * @return the matching file or null
   */
  private static File checkForUTF8FileEncoded(File directory, String fileName, String ext)
  {
    String encodedName = _encodeFileName(fileName, ext);

    // Make sure file name fits in file systems
    File checkFile = getSafeFile(new File(directory, encodedName));

    // Check for existence
    if (checkFile.exists())
    {
      return checkFile;
    }
    return null;

  }

  /**
   * Check for a legacy hex encoded file name without a prefix.
   *
   * @param directory
   * @param fileName
   * @param ext
   * @return the matching file or null
   */
  private static File checkForFileEncodedNoPrefix(File directory, String fileName, String ext)
  {
    String encodedName = _encodeLegacyFileName(fileName, ' ', false);
    File checkFile = new File(directory, encodedName + ext);
    if (checkFile.exists())
    {
      return checkFile;
    }
    return null;
  }

  /**
   * Check for an existing file using fileName and ext.
   *
   * @param directory
   * @param fileName
   * @param ext
   * @return the matching file or null
   */
  private static File checkForAsIs(File directory, String fileName, String ext)
  {
    // Make sure file name fits in file systems
    File checkFile = getSafeFile(new File(directory, fileName + ext));
    if (checkFile.exists())
    {
      return checkFile;
    }
    return null;

  }

  private static File checkForAsIsMD5(File directory, String fileName, String ext)
  {
    // This has to stay identical to encodeAsMd5Hash, or a hashed file would not be found. The 32
    // presumably matches the hex length of the hash, so that hash plus extension fits in
    // MAX_FILENAME_LENGTH.
    if (ext.length() > FileUtil.MAX_FILENAME_LENGTH - 32)
    {
      fileName = SecurityUtil.getHashValue(fileName + ext);
    }
    else
    {
      fileName = SecurityUtil.getHashValue(fileName) + ext;
    }
    File checkFile = new File(directory, fileName);
    if (checkFile.exists())
    {
      return checkFile;
    }
    return null;

  }

  /**
   * This is a variation of {@link #_encodeFileName(String, String)} for legacy file names that cannot pass through
   * that method. Try never to use this method.
   * <p/>
   * NOTE: A whitespace prefix is trimmed, so no prefix is added in that case.
   */

  public static String _encodeLegacyFileName(String fileName, char prefix)
  {
    return _encodeLegacyFileName(fileName, prefix, true);
  }

  /**
   * @param fileName
   * @param prefix         a single character to replace with to denote encoding
   * @param checkExtension only set to true if you need to check for a file name with an extension
   * @return the Latin1 hex encoded name, or the name unchanged if it needs no encoding
   */
  private static String _encodeLegacyFileName(String fileName, char prefix, boolean checkExtension)
  {
    if (fileName == null || fileName.length() == 0)
    {
      return fileName;
    }

    String encName;
    // Stripped off file extension and save.
    String ext = "";
    // Callers that pass false have already removed the extension, so a dot still in the name is
    // encoded as part of the base name.
    if (checkExtension)
    {
      int idx = fileName.lastIndexOf(".");
      if (idx >= 0)
      {
        ext = fileName.substring(idx);
        fileName = fileName.substring(0, idx);
      }
    }
    try
    {
      if (containsNonAscii(fileName))
      {
        org.apache.commons.codec.binary.Hex hexCodec = new org.apache.commons.codec.binary.Hex();
        // Characters outside ISO-8859-1 cannot be represented in this legacy form. The byte they
        // become is what gets hex encoded.
        encName = new String(hexCodec.encode(fileName.getBytes("ISO-8859-1")), "US-ASCII");
        // trim() turns a space prefix into the empty string, which is how the unprefixed legacy
        // form is produced. For example, a prefix of ' ' with "é" gives "e9", while '@' gives
        // "@e9".
        return String.valueOf(prefix).trim() + encName + ext;
      }
      else
      {
        return fileName + ext;
      }
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("_encodeLegacyFileName", exc);
    }

    return fileName + ext;
  }

  /**
   * @param fileName
   * @param ext
   * @return encoded path if it contains non-ascii characters or the unencoded one if not. Decoding
   *         the file will be done using everything up until the last dot as the name. In other words
   *         filenames with multiple dots in the name will fail decoding.
   */
  private static String _encodeFileName(String fileName, String ext)
  {
    if (fileName == null || fileName.length() == 0)
    {
      // An empty or null base name is joined to the extension without any encoding, so ".txt"
      // stays ".txt". A null name gives "null" followed by the extension.
      return fileName + ext;
    }

    String encName;
    try
    {
      // '#' is turned into '_' before the check, so a name whose only unusual character is '#'
      // comes back unencoded but with the '#' replaced.
      fileName = StringUtil.replace(fileName, "#", "_");
      ext = StringUtil.replace(ext, "#", "_");
      org.apache.commons.codec.binary.Hex hexCodec = new org.apache.commons.codec.binary.Hex();
      if (containsNonAscii(ext))
      {
        fileName = fileName + ext;
        encName = new String(hexCodec.encode(fileName.getBytes("UTF-8")), "US-ASCII");
        // When the extension itself needs encoding, name and extension are hex encoded together
        // and no extension is left after the prefix, so decoding sees a single name with no dot.
        // For example, "a" with extension ".é" becomes "!" followed by the hex of the UTF-8 bytes
        // of "a.é".
        return UTF8_HEX_PREFIX + encName;
      }

      if (containsNonAscii(fileName))
      {
        encName = new String(hexCodec.encode(fileName.getBytes("UTF-8")), "US-ASCII");
        // Only the base name is hex encoded here and the ASCII extension is kept readable. For
        // example, "é" with ".txt" gives "!c3a9.txt", since é is the two UTF-8 bytes c3 a9.
        return UTF8_HEX_PREFIX + encName + ext;
      }
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logDebug("_encodeFileName", exc);
    }

    // This is reached both when nothing needs encoding and when encoding threw. Either way the
    // result is the name with '#' already replaced whenever the replacement ran.
    return fileName + ext;
  }

  /**
   * Removes the BOM header from the file and retrieves an InputStreamReader associated with the
   * specified charSet that is correctly initialized to the position where the BOM header just
   * preceded the data (thereby effectively removing the BOM header). This can be done only if the
   * file contains the appropriate BOM header that matches the charSet specified. If the
   * file does not contain the BOM header (or the header does not match) and
   * "bFailIfNotFound" is true,  a BOMNotFoundException will be thrown, otherwise a reader
   * will be associated with specified charSet and returned.
   * <p/>
   * NOTE: The caller of this method will be responsible for closing the returned InputStreamReader
   *
   * @param dataFile         - the file for which we want to remove the BOM header
   * @param charSet          - The encoding type to use for the InputStreamReader
   * @param bFailIfNotFound  - If <code>true</code> and there is no BOM header in the file or the header
   *                         doesn't match the encoding, the program will throw a BOMNotFoundException
   *                         else it will ignore the missing header and return an InputStreamReader
   *                         associated with the file
   * @see blackboard.util.BbFileEncoding
   * @return A correctly initialized InputStreamReader that will be associated with the charSet
   *         specified. If the BOM header is found and the encodings match, then the InputStreamReader
   *         will be initialized to the start of the data (i.e. after the BOM header). If no BOM
   *         header is found, the InputStreamReader is initialized to the beginning of the data
   *         (or the beginning of the file)
   */
  public static InputStreamReader removeFileMarker(File         dataFile,
                                                   String       charSet,
                                                   boolean      bFailIfNotFound)
  throws IOException, FileNotFoundException
  {
    BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(dataFile));
    return removeFileMarker(inputStream, charSet, bFailIfNotFound);
  }

  public static InputStreamReader removeFileMarker(BufferedInputStream  inputStream,
                                                   String              charSet,
                                                   boolean             bFailIfNotFound)
  throws IOException
  {
    // First check if the charSet name is valid
    BbFileEncoding fileEncoding = BbFileEncoding.fromEncoding(charSet);
    if ( null == fileEncoding ) {
       // An encoding name that BbFileEncoding does not know can have no BOM check. It either fails
       // or reads the stream from its current position in that charset.
       if(bFailIfNotFound){
        throw new BOMNotFoundException();
      }else{
        return new InputStreamReader(inputStream, charSet);
      }
    }

    // charSet name is valid, so check if the file contains the BOMHeader for that charSet
    int[] markers = fileEncoding.getBOMHeader();
    int len = markers.length;
    byte[] bomHeader = new byte[len];
    boolean bomFound = true;
    // Marks exactly the BOM length so that reset() can rewind to the first byte when the header
    // does not match. A mark limit smaller than the bytes read would make reset() fail.
    inputStream.mark(len);
    int bytesRead = inputStream.read(bomHeader);
    for (int c=0; c < markers.length; c++) {
      // On a short read the unread positions still hold zero. A BOM that starts with zero bytes
      // could therefore compare equal, and the bytesRead check below is what guards against a
      // partial header.
      if (bomHeader[c] != (byte)markers[c]) {
        bomFound = false;
        break;
      }
    }

    // Since the file does not contain the BOM header as indicated by the encoding, we throw an
    // exception if   "bFailIfNotFound" is true
    if (!bomFound && bFailIfNotFound) {
      // The stream is rewound before throwing, so a caller trying the next encoding on the same
      // stream starts again from byte 0.
      inputStream.reset();
      throw new BOMNotFoundException();
    }

    InputStreamReader reader = null;
    // The reader continues after the consumed BOM bytes only when the whole header matched and was
    // read in full. Otherwise the stream goes back to the beginning.
    if(bomFound && bytesRead == len)
    {
      // InputStreamReader pointing to the position in the stream after the BOM header
      Charset  fileCharSet = Charset.forName(charSet);
      fileCharSet.newDecoder();
      reader = new InputStreamReader(inputStream, fileCharSet);
    }
    else
    {
      // InputStreamReader pointing to the beginning of the stream
      inputStream.reset();
      reader = new InputStreamReader(inputStream, charSet);
    }

    return reader;
  }

  /**
   * This method provides a convenient way to retrieve a BufferedReader for a file which removes
   * any existing BOM headers, thereby making available pure data for the caller of this method.
   * This method opens the file and tries to automatically detect the encoding of the file
   * from its BOM header or, failing that, from the encoding in an XML header. In the case that
   * an incorrect encoding is used, exceptions will be generated when doing reads using the reader.
   * <p/>
   * IMPORTANT: This method should only be used internally.
   *
   * @param dataFile - The file to be read
   * @return A BufferedReader for reading a file. All existing BOM headers should be removed. If
   *         we don't find any BOM header, then the data isn't touched in anyway (other than it
   *         being BufferedReader), i.e. the streampointer is pointing at the beginning of the file.
   */
  public static BufferedReader getPreparedFileReader(File dataFile)
  throws IOException, FileNotFoundException
  {
    InputStreamReader reader = null;
    // Detection opens and closes the file on its own, so the reader below uses a fresh stream
    // positioned at the start.
    String encoding = _detectFileEncoding(dataFile);
    BbFileEncoding fileEncoding = BbFileEncoding.fromEncoding(encoding);
    // When the detected encoding has a BbFileEncoding, the file is reopened and its BOM skipped.
    // Otherwise, as with an XML-declared encoding, the file is read from byte 0 in that charset.
    if (fileEncoding != null)
    {
      reader = removeFileMarker(dataFile, encoding, false);
    }
    else
    {
      reader = new InputStreamReader(new FileInputStream(dataFile), encoding);
    }
    return new BufferedReader(reader);
  }

  /**
   * This method provides a convenient way to retrieve a BufferedReader for an input stream which
   * removes any existing BOM headers, thereby making available pure data for the caller of this
   * method.
   * <p/>
   * NOTE: The caller of this method will be responsible for closing the returned reader.
   *
   * @param is - file input stream that has to be read
   * @return A BufferedReader for reading a file. All existing BOM headers should be removed. If
   *         we don't find any BOM header, then the data isn't touched in anyway (other than it
   *         being BufferedReader), i.e. the streampointer is pointing at the beginning of the file.
   */
  public static Reader getPreparedStreamReader(InputStream is) throws IOException
  {
    BufferedInputStream bis = new BufferedInputStream(is);

    // Detection consumes any matching BOM from bis, so the reader begins after it. The XML
    // lookahead is reset and leaves the position unchanged.
    String encoding = _detectStreamEncoding(bis);

    // An unknown name from an XML declaration fails here, before the reader is built.
    Charset  fileCharSet = Charset.forName(encoding);
    fileCharSet.newDecoder();
    InputStreamReader isStreamReader = new InputStreamReader(bis, encoding);
    return new BufferedReader(isStreamReader);
  }

  /**
   * This method provides a convenient way to check for the file encoding of a data file. It
   * searches for a BOM header and, failing that, for the encoding in an XML header.
   * In the case that an incorrect encoding is detected, exceptions will be generated when
   * reading the file with it.
   *
   * @param dataFile - The file for which we want to obtain
   *                    the file encoding used
   * @return A String representing the encoding type of the file
   */
  public static String detectFileEncoding(File dataFile) throws IOException, FileNotFoundException
  {
    return _detectFileEncoding(dataFile);
  }

  /**
   * A function that will scan a stream and return its encoding. Scans for BOM headers first and
   * then for an encoding in an XML header. Returns iso-8859-1 if it cannot detect any.
   *
   * @param is bufferedInputStream to the file
   * @return return the file encoding of the file or iso-8859-1 if unknown
   */
  private static String _detectStreamEncoding(BufferedInputStream is) throws IOException
  {
    if(is == null)
    {
      return BbFileEncoding.Iso8859_1.getName();
    }

    BbFileEncoding[] encodings = BbFileEncoding.values();
    for (BbFileEncoding fileEncoding : encodings)
    {
      try
      {
        int[] bomHeader = fileEncoding.getBOMHeader();
        // Encodings with no BOM header are skipped here and can only be reached through the XML or
        // default path.
        if (bomHeader.length > 0)
        {
          // With fail set to true, a mismatch throws and resets the stream, so each encoding in
          // turn is tested from the first byte. The returned reader is discarded. When a match is
          // found, the BOM bytes stay consumed from the shared stream.
          removeFileMarker(is, fileEncoding.getName(), true);
          return fileEncoding.getName();
        }
      }
      catch (BOMNotFoundException exc)
      {
        // ignore all BOM not found exceptions, continue looking for another
        // encoding.
      }
    }

    String strEncoding = _detectXmlEncoding(is);
    if (StringUtil.notEmpty(strEncoding)) {
      return strEncoding;
    }

    // ISO-8859-1 is the fallback for streams with no BOM and no XML encoding, because every byte
    // value decodes under it.
    return BbFileEncoding.Iso8859_1.getName();
  }

  private static String _detectXmlEncoding(BufferedInputStream is) throws IOException {
    String encoding = null;
    byte[] buffer = new byte[XML_LOOKAHEAD_BUFFER_LEN];
    // The lookahead reads at most 100 bytes, so an XML declaration whose encoding attribute lies
    // beyond that is not recognised.
    is.mark(XML_LOOKAHEAD_BUFFER_LEN); // must mark position so the stream can be reset after the lookahead
    if ( -1 == is.read(buffer) ) // buffer any amount of data up to a max of XML_LOOKAHEAD_BUFFER_LEN
    {
      //must be nothing to be read from the stream
      return BbFileEncoding.Utf8.getName();
    }
    // now do fancy regex to match and get the xml encoding if any
    String prolog = new String(buffer, BbFileEncoding.Utf8.getName());
    if (prolog.startsWith("<?xml"))
     {
      Matcher matcher = XML_ENCODING_PATTERN.matcher(prolog);
      if (matcher.lookingAt())
      {
        encoding = matcher.group(1);
      }
      else
      {
        // A declaration with no encoding attribute means UTF-8, the XML default.
        encoding = BbFileEncoding.Utf8.getName();
      }
    }
    is.reset(); // reset stream back to the marked position
    // Null here means the data is not XML, and the caller then falls back to ISO-8859-1.
    return encoding;
  }
  /**
   * A function that will scan a file and return its file encoding. Scans for BOM headers first and
   * then for an encoding in an XML header. Returns iso-8859-1 if it cannot detect any.
   *
   * @param dataFile file to open up and check.
   * @return return the file encoding of the file or iso-8859-1 if unknown
   */
  private static String _detectFileEncoding(File dataFile) throws IOException, FileNotFoundException
  {
    //If the file is not valid, just assume ISO-8859-1
    if ( (dataFile == null) || !dataFile.exists() ) {
      return BbFileEncoding.Iso8859_1.getName();
    }

    BufferedInputStream is = null;
    try
    {
      is = new BufferedInputStream(new FileInputStream(dataFile));
      return _detectStreamEncoding(is);
    }
    finally
    {
      IOUtil.silentClose(is);
    }
  }

  /**
   * Writes the BOM header associated with the FileEncoding type specified into
   * the OutputStream specified as the input parameter. The programmer will be
   * responsible for writing the data following the BOM header into the
   * OutputStream. The function will simply write the required bytes into the file.
   * It does no other checks.
   *
   * @param oStream      - The outputStream to which the BOM header should be
   *                       written to.
   * @param encoding     - The BbFileEncoding for to which the BOM header corresponds
   */
   public static void addFileMarker( OutputStream   oStream,
                                     BbFileEncoding encoding
                                     )
       throws IOException, FileNotFoundException
   {
     // Write the correct BOM header to the stream
     for (int c=0; c < encoding.getBOMHeader().length; c++) {
         // Each int is written as one byte. Only its low 8 bits are kept.
         oStream.write(encoding.getBOMHeader()[c]);
     }
   }

   public static HashSet<String> readEntriesFromFile(String relativeFilename, boolean caseSensitive) throws IOException {
     HashSet<String> entries = null;

     // The path is resolved against the Blackboard directory, so callers pass a relative name.
     File configFile = new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), relativeFilename);
     List<String> lines = FileUtilEx.readLinesFromFile(configFile, caseSensitive, true);
     entries = new HashSet<String> (lines);

     return entries;
   }

    /**
   * The method to be invoked to inspect and modify the given file and replace all the
   * unsafe content into safe ones.  Meanwhile, a valid file will be left untouched.
   * Notes that once a file was inspected and modified, the original file will no longer exist.
   *
   * @param file the file to be inspected
   * @return boolean if Xss filter is applied.
   * @throws IOException if there is anything wrong during the process
   */
   public static boolean xssFilterFile(File file) throws IOException {
    String enc = _detectFileEncoding(file);

    // The temporary file sits next to the original with ".xss" appended, so the rename at the end
    // stays within one directory.
    File tmpFile = new File(file.getPath() + ".xss");
    // The chunk size is a random whole number of KB between 500 and 2000, so chunk boundaries
    // differ between runs.
    int bufSize = (int)(500 * (Math.random()*3 + 1)) * 1024;
    long length = file.length();
    StringBuilder buf = new StringBuilder( (int)Math.min(length, bufSize) );
    boolean isModified = false;
    BufferedReader reader = null;
    BufferedWriter writer = null;
    try
    {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), enc));
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), enc));
      while ( reader.ready() ) {
        String line = reader.readLine();
        // Each line gets the platform separator, so line endings in the output follow the server
        // OS, not the original file.
        buf.append( line ).append( getSystemLineSeparator() );
        // A chunk is filtered once it passes the chunk size. The second test flushes early once
        // the text built so far reaches the file length in bytes.
        if ( buf.length() > bufSize || buf.length() >= length ) {
          String content = buf.toString();
          String result = XSSUtil.filter(content, false);
          writer.write(result);
          if (!content.equals(result)) {
            isModified = true;
          }
          buf = new StringBuilder(bufSize);
        }
      }
      if ( buf.length() > 0 ) { // process the left over
        String content = buf.toString();
        String result = XSSUtil.filter(content, false);
        writer.write(result);
        if (!content.equals(result)) {
          isModified = true;
        }
      }
    }
    finally
    {
      IOUtil.silentClose(reader);
      IOUtil.silentClose(writer);
    }

    if ( isModified ) {
      if ( ! file.delete() )
      {
        String msg = String.format("Cannot remove original file %s modified by XSS filter", file.getPath());
        LogServiceFactory.getInstance().logError( msg );
      }
      // The original is replaced only when filtering changed something. Otherwise the temporary
      // ".xss" copy is removed and the file keeps its bytes.
      tmpFile.renameTo( file );
    }
    else {
      if ( ! tmpFile.delete() )
      {
        String msg = String.format("Cannot remove temp file %s used by XSS filter", tmpFile.getPath());
        LogServiceFactory.getInstance().logWarning( msg );
      }
    }
    return isModified;
  }


    /**
   * Returns the System line separator for the OS.
   *
   * @return String System line separation for the OS.
   * @see PlatformUtil#EOL()
   */
  public static String getSystemLineSeparator()
  {
    return PlatformUtil.EOL();
  }

  /**
   * Returns the URL for the File
   *
   * @param file
   * @return URL
   */
  public static URL toURL(File file) throws MalformedURLException {
    URI uri = file.toURI();
    return uri.toURL();
  }

  /**
   * Returns a file, which may <i>not</i> be valid, thx to URL encoding
   * @param url
   * @return the file for the URL
   */
  public static File toFile( URL url )
  {
    File f = null;
    // if the file path is good as is, total win!
    try
    {
      // This works for well-formed file URLs. Other URLs reach the fallback below.
      f = new File( url.toURI() );
    }
    catch ( Exception e )
    {
      // otherwise try to fix a couple of common issues
      String urlPath = url.toExternalForm();

      // replace spaces with '+'
      urlPath = StringUtil.replace( urlPath, " ", "+" );

      // strip the file:/ prefix
      if ( urlPath.startsWith( "file:/" ) )
      {
        urlPath = urlPath.substring( 6 );
      }

      f = new File( urlPath );
    }
    return f;
  }

  /**
   * An exception class used to handle cases where a BOM header is not found on the file
   *
   */
  protected static class BOMNotFoundException extends RuntimeException {
  }

  /**
   * determines if a particula file exists inside a directory
   * @param directory directory to check for file
   * @param file file to look for
   * @return true if the file is inside the directory
   * @throws IOException
   */
	public static boolean isFileInsideDirectory(File directory, File file) throws IOException {
		// A null directory or a null file is never treated as containment.
		if (null == directory || (null == file)) { return false; }

		// a bare UNC server path is not canonicalized
		File cDirectory = uncSafeCanonicalFile(directory);
		File cFile = uncSafeCanonicalFile(file);

		if ((null == cDirectory) || (null == cFile)) { return false; }

		File parentFile = cFile;
		// Walks up from the canonical file, so ".." segments and links that canonicalisation
		// resolves cannot make an outside path match. The directory itself also counts as inside.
		while (null != parentFile) {
			if (cDirectory.equals(parentFile)) {
				return true;
			}
			parentFile = parentFile.getParentFile();
		}
		return false;
	}

	private static File uncSafeCanonicalFile(File directory) throws IOException {
	  final String path = directory.getAbsolutePath();
	  // A bare UNC server path such as "\\server" has its last backslash at index 1. It is
	  // returned as it is, because canonicalising it is not possible.
	  if (path.startsWith("\\\\") && (path.lastIndexOf('\\') == 1)) {
      return directory;
	  } else {
	    return directory.getCanonicalFile();
	  }
	}

    /**
     * Resize image
     * @param originalImage
     * @param type
     * @param newWidth
     * @param newHeight
     * @return BufferedImage
     */
	public static BufferedImage resizeBufferedImage(BufferedImage originalImage, int type, int newWidth, int newHeight) {
		// The caller chooses the image type, and the source is scaled to fill the new size without
		// keeping its aspect ratio.
		BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, type);
		Graphics2D g = resizedImage.createGraphics();
		g.drawImage(originalImage, 0, 0, newWidth, newHeight, null);
		g.dispose();

		return resizedImage;
	}

	private static double roundBytesToKBsWithOneDecimal(long sizeInBytes)
	{
	  long KB = 1024L;
      // Rounds half up to one decimal place. For example, 1536 bytes gives 1.5 and 1587 bytes
      // gives 1.5, since 1.549 rounds down.
      return new BigDecimal(sizeInBytes).divide(new BigDecimal(KB), 1, RoundingMode.HALF_UP).doubleValue();
	}

	public static String convertBytesToKBs(long sizeInBytes) {
	  long THRESHOLD = 100L;
	  BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
	  StringBuilder size = new StringBuilder();
	  // Values under 100 are shown in bytes. From 100 upward they are shown in KB with one
	  // decimal, so 100 bytes shows as 0.1 KB.
	  if(sizeInBytes < THRESHOLD) {
	    // If size is less than 100 bytes, report in Bytes. No need to round up to 1KB
	    size.append(BundleUtil.getFormattedMessage("gradebook2", "receipt.submission.unit.bytes", locale.formatNumber(sizeInBytes)));
	  } else {
	    // Perform the division and keep one decimals
	    double sizeInKB = roundBytesToKBsWithOneDecimal(sizeInBytes);
        size.append(BundleUtil.getFormattedMessage("gradebook2", "receipt.submission.unit.kb", locale.formatNumber(sizeInKB)));
	  }

	  return size.toString();
   }
}
