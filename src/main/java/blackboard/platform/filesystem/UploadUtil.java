package blackboard.platform.filesystem;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.FileFilterConfiguration;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.RequestUtil;
import blackboard.util.upload.FileUploadTypeNotPermittedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The <code>UploadUtil</code> class manages the handling of incoming form data requests that are
 * submitted with encoding = multipart/form-data. The class deals with getting the uploads from the
 * stream and rummaging through the raw data to separate raw text and data values and content
 * values.
 */
@PublicAPI
public class UploadUtil
{
  private static final int NOT_FOUND = -1; // match -1 returned by String.indexOf()

  private static FileFilterConfiguration _fileFilterConfig = null;

  /**
   * Request attribute caching the parsed request so the body, which can only be read once, is not
   * parsed again.
   */
  private static final String MRINREQ = "MULTIPARTREQUESTINREQUEST";

  /**
   * Process the upload request and return the MultipartRequst. Returns null when we don't have an
   * upload multipart request
   *
   * @param req
   * @return MultipartRequest
   * @throws IOException
   */
  public static MultipartRequest processUpload(HttpServletRequest req) throws IOException
  {
    String contentType = req.getContentType();
    MultipartRequest mr;
    // Check if multipart content type
    if (!RequestUtil.isMultipartRequest(req))
    {
      return null;
    }
    // check for multipart request instance in req
    mr = getMultiparRequestFromRequest(req);
    // Returns the cached result, since the input stream has already been consumed.
    if (mr != null)
    {
      return mr; // already read request into mr
    }
    // Extract boundary string
    String sBoundary = getBoundary(contentType);
    if (sBoundary == null)
    {
      String sMsg = FileSystemServiceImpl.buildMessage("upload.err.no.boundary.def");
      throw new IOException(sMsg);
    }

    // Construct a data reader for the input stream - same reader is used until the input stream ends

    MultipartStreamReader msr = new MultipartStreamReader(req.getInputStream(), sBoundary);

    mr = new MultipartRequest(req);

    boolean bMoreData = true;
    // Confirm we have at least a boundary indicator
    String line = msr.readLine();

    // The body must begin with a boundary line, or the request is rejected.
    if (null == line || line.startsWith(sBoundary) == false)
    {
      String sMsg = FileSystemServiceImpl.buildMessage("upload.err.no.boundary");
      throw new IOException(sMsg);
    }
   
    // Read any additional parts of the stream
    ServletContext servletContext = req.getServletContext();
    while (bMoreData)
    {
      bMoreData = readPart(servletContext, msr, sBoundary, mr);
    }
    req.setAttribute(MRINREQ, mr);
    return mr;
  }

  /**
   * Look into req's attribute to find multipart request instance and return it
   *
   * @param req
   * @return null or MultiPartRequest object from req
   */
  public static MultipartRequest getMultiparRequestFromRequest(HttpServletRequest req)
  {
    Object o = req.getAttribute(MRINREQ);

    // Returns null if the attribute is absent or holds another type.
    return ((o != null && o instanceof MultipartRequest) ? ((MultipartRequest) o) : null);
  }

  /**
   * Returns the boundary from the Content-Type line
   *
   * @param sType -
   *          Content-Type line from header
   * @return String Separator
   */
  private static String getBoundary(String sType)
  {
    int pos = sType.lastIndexOf("boundary");
    // Can't find it, didn't exist
    if (pos == NOT_FOUND)
    {
      return null;
    }
    // Get the separator from the Content-Type line
    return "--" + sType.substring(pos + 9);
  }

  /*
   * Returns the Content-Type from the MIME header for a section of the data
   *
   * @param line - line from request data
   *
   * @return String when a Content-Type is found, null for the CRLF delimeter line
   *
   * @throws IOException if an invalid line is found in the header
   */
  private static String getContentType(String line) throws IOException
  {
    String sContentType = null;

    // This is strict about the MIME format: the line must start with
    // Content-Type, otherwise it has to be the empty line that ends the header.

    if (line.toLowerCase().startsWith("content-type"))
    {
      // The value keeps the leading colon; callers only test it for null.
      sContentType = line.substring(line.indexOf(":")).trim();
    }
    else if (line.length() != 0) // No content type, just need the empty line
    {
      String sMsg = FileSystemServiceImpl.buildMessage("upload.err.bad.header");
      throw new IOException(sMsg);
    }

    return sContentType;
  }

  /**
   * Reads section of multipart data from the request and writes it to the MultipartRequest object
   *
   * @param servletContext -
   *          context used to look up mime types
   * @param msr -
   *          wrapped reader object for the raw data
   * @param sBoundary -
   *          OS-free string for separating sections of the data
   * @param mr -
   *          object with cached data
   * @return True if data is read
   * @throws IOException
   *           when unexpected data format
   */
  private static boolean readPart(ServletContext servletContext, MultipartStreamReader msr, String sBoundary, MultipartRequest mr) throws IOException
  {
    // Assumes we are always at section boundary
    // The next line is expected to be the Content-Disposition line

    String line = msr.readLine();

    // End of stream
    if (line == null || line.length() == 0)
    {
      // A blank or missing header line ends the part loop.
      return false; // end of stream
    }

    // Create a disposition object and try to get the field & file names
    Disposition disp = new Disposition(line);

    line = msr.readLine();
    if (line == null)
    {
      return false; // end of stream
    }

    // If the next line is not the end of the header then try to
    // grab the Content-Type information out of it. getContentType()
    // returns null if no Content-Type data is found.

    String contentType = getContentType(line);

    if (contentType != null)
    {
      // Don't need Content-Type, just the empty line
      line = msr.readLine();
      if (line == null || line.length() > 0)
      {
        String sMsg = FileSystemServiceImpl.buildMessage("upload.err.bad.header");
        throw new IOException(sMsg);
      }
    }
    else
    {
      // Set content type - assume it is binary
      contentType = "application/octet-stream";
    }

    // Handle the upload data reads, either files or raw data, and write them
    // to the MultipartRequest for consumption later.
    String name = disp.getFileName();
    String param = disp.getField();
    // Parts with no file name are text fields; parts with one are stored as files.
    if (name == null || name.length() == 0)
    {
      String value = readField(msr, sBoundary);
      if (value != null)
      {
        mr.addParameter(param, value);
      }
    }
    else
    {
      // Security check for malicious file types
      String sMimeTypeRaw = servletContext.getMimeType(name.toLowerCase());
      String fileType = FileUtil.getFileExtension(name);
      FileFilterConfiguration fileFilterConfig = getFileFilterConfiguration();

      // Check if the mime type or file extension is allowed. If it is not, throw an exception
      if (!fileFilterConfig.isUploadPermittedMimeType(sMimeTypeRaw) || !fileFilterConfig.isUploadPermittedFileType(fileType))
      {
        throw FileUploadTypeNotPermittedException.create(name);
      }

      File file = readFile(msr, name);

      // Only filter files whose type is configured for filtering
      if (fileFilterConfig.isFilteredMimeType(sMimeTypeRaw) || fileFilterConfig.isFilteredFileType(fileType))
      {
        // Run the xss filter on the file
        FileUtil.xssFilterFile(file);
      }
      mr.addFile(disp.getField(), disp.getFileName(), file);
    }

    return true;
  }

  /**
   * Reads a data value object from the data stream
   *
   * @param msr -
   *          wrapped stream reader
   * @param boundary -
   *          String to indicate the separation of sections of data in the stream
   *
   * @return the data value object found in the stream
   *
   * @throws IOException
   *           when file access problems occur
   */
  private static String readField(MultipartStreamReader msr, String boundary) throws IOException
  {
    StringBuilder buf = new StringBuilder();

    String line;
    boolean firstLoop = true;

    // Stops at the boundary line or the end of the stream; a value with no lines is an empty
    // string.
    while ((line = msr.readLine()) != null)
    {
      // Stop at the next section boundary
      if (line.startsWith(boundary))
      {
        break;
      }

      // Add line separators after the first one
      if (firstLoop == false)
      {
        buf.append(MultipartStreamReader.CRLF);
      }
      firstLoop = false;
      buf.append(line);
    }
    return buf.toString();
  }

  /**
   * Reads uploaded file data from the stream and places it in a file on disk
   *
   * @param msr -
   *          wrapped stream reader for raw incoming stream
   * @param origFileName -
   *          name of the uploaded file as sent by the client
   *
   * @return uploaded file object
   *
   * @throws IOException
   *           when file access problem occurs
   */
  private static File readFile(MultipartStreamReader msr, String origFileName) throws IOException
  {
    // strip any path elements from the file name (both variants), so the
    // client's directory path is not recorded with the file name
    int pathDelim = origFileName.lastIndexOf("/");
    if (pathDelim == -1)
    {
      pathDelim = origFileName.lastIndexOf("\\");
    }
    if (pathDelim != -1)
    {
      origFileName = origFileName.substring(pathDelim + 1);
    }

    // ensure it is a legitmate filename string for the OS
    String fileName = SecurityUtil.getHashValue(origFileName);
    File file = null;
    FileChannel outChannel = null;
    try
    {
      //create temporary local file to store uploaded temp file in
      File tempDirectory = FileSystemServiceFactory.getInstance().getUniqueLocalTempDirectory();
      file = File.createTempFile(fileName, ".tmp", tempDirectory);
    }
    catch (FileSystemException fs)
    {
      LogServiceFactory.getInstance().logError(fs.getMessage(), fs);
      throw new RuntimeException(fs);
    }
    try
    {
      outChannel = new FileOutputStream(file).getChannel();

      int read = 0;
      do
      {
        read = msr.readBytes();
        msr.writeBytesToFileChannel(outChannel);
      }
      while (-1 != read && msr.hasMoreDataInBuffer());

      // reset the buffer so it's ready to read data.
      msr.resetAfterWrite();      
    }
    catch (IOException e)
    {      
      throw e;
    }
    finally
    {
      // it's done - close the outchannel
      IOUtil.silentClose(outChannel);
    }

    return file;
  }

  private static FileFilterConfiguration getFileFilterConfiguration()
  {
    if (null == _fileFilterConfig)
    {
      // Cached on first use; there is no locking, so concurrent first calls may each fetch the
      // instance.
      _fileFilterConfig = FileFilterConfigurationService.getInstance();
    }
    return _fileFilterConfig;
  }
}
