package blackboard.platform.tracking;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.XmlContainer;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.tracking.data.Product;
import blackboard.platform.tracking.persist.ProductXmlPersister;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtilEx;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.singleton.SingletonTimerTask;
import blackboard.xml.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

/**
 * An application task to issue an XML-formatted HTTP-based report on server
 * activity back to Bb.
 */
@BackendProcess
public class TrackingReportTask extends SingletonTimerTask
{
  private static final String BB_DEFAULT_STATS_PAGE = "/bin/6stats/post_stats.pl";
  private static final String DEFAULT_TRACKING_FILENAME = "tracking.xml";
  private static final int DEFAULT_NUM_RESPONSE_CHARS = 30;

  private final LogService _log;
  private final VirtualInstallationManager _vMgr;
  private final ContextManager _cMgr;
  private URL _postToUrl = null;
  private String _hostName = null;
  private String _statsPage = null;

  /** Absolute name of dir in which to store the xml result. */
  private String _systemInfoDirName = null;

  /** Id used by this task for use with the <code>SingletonLock</code>. */
  public static final String LOCK_ID = "bb.tracking.report";

  /**
   * Creates a timer task for posting server metrics back to Bb.
   */
  public TrackingReportTask()
  {
    // LOCK_ID identifies the SingletonLock for this task.
    super(LOCK_ID);

    _log = LogServiceFactory.getInstance();
    _vMgr = VirtualInstallationManagerFactory.getInstance();
    _cMgr = ContextManagerFactory.getInstance();

    // Every failure in setup is logged and then swallowed, leaving the fields below null.
    // doSocketUpload checks the host name and stats page before use.
    try
    {
      // Set the context to the first VI
      _cMgr.setContext(_vMgr.getAllVirtualInstallations().get(0));

      // Get the host name for the stats page
      _hostName = SystemRegistryUtil.getString("reg_server", null);
      if (StringUtil.isEmpty(_hostName))
        throw new Exception("No entry found for 'reg_server' in system_registry table.");

      _statsPage = BB_DEFAULT_STATS_PAGE;
      if (_statsPage == null || _statsPage.length() == 0)
        throw new Exception("Unable to find URI for the stats page.");

      // Set up URL from components
      _postToUrl = new URL("http://" + _hostName + _statsPage);

      // Set up directory in which to store the system tracking XML.
      // If this dir doesn't exist, create it.
      ConfigurationService cfgSvc = ConfigurationServiceFactory.getInstance();
      File blackboardDir = cfgSvc.getBlackboardDir();
      File logsDir = new File(blackboardDir, "logs");
      File systemInfoDir = new File(logsDir, "system-info");

      FileUtilEx.mkdirs(systemInfoDir);

      _systemInfoDirName = systemInfoDir.getAbsoluteFile().toString();
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError(
        "Unable to discover the URL for posting tracking information: " + e.getMessage(), e);
    }
    finally
    {
      if (_cMgr != null)
      {
        _cMgr.releaseContext();
      }
    }

  }

  /**
   * Builds the system tracking report and posts it to the stats server.
   */
  public void execute() throws Exception
  {
    // Emit a high-level entry in the app-task log as a noted accomplishment.
    try
    {
      LogServiceFactory.getInstance().logInfo("Execution application task: { Doing HTTP-POST of system tracking report XML doc "
          + " to " + _postToUrl + " }");

      Product product = new Product();

      ProductXmlPersister persister = (ProductXmlPersister) PersistenceServiceFactory.getInstance()
          .getXmlPersistenceManager().getPersister("ProductXmlPersister", XmlContainer.BB6X_APPVERSION);

      Document doc = XmlUtil.buildDocument();

      doc.appendChild(persister.persist(product, doc));

      doHttpPostUpload(doc);
    }
    catch (Throwable t)
    {
      _log.logError("Error in attempting to POST tracking report to server " + _postToUrl, t);

      ExceptionUtil.checkForThreadDeath(t);
    }
  }

  /**
   * Performs the upload of the XML doc to Bb as an HTTP-based POST.  (Whether
   * or not this succeeds, the doc is also stored as a file in the
   * logs/system-info directory.)
   * 
   * @param doc The doc to be posted to the stats server.
   */
  private void doHttpPostUpload(Document doc)
  {
    doSocketUpload(doc);
  }


  /**
   * Performs the XML doc upload using a raw socket over port 80.
   * 
   * @param doc The doc to transport via HTTP POST to the server
   */
  private void doSocketUpload(Document doc)
  {
    // Raw HTTP/1.0 over port 80: the server closes the connection after responding, so reading the
    // input to end of stream collects the whole reply.
    Socket socket = null;
    OutputStream sockOut = null;
    InputStream sockIn = null;

    String crlf = "\r\n";
    long docLength = 0;

    try
    {
      // Bail if certain things are not well-defined.

      if (_hostName == null || _hostName.length() == 0)
        throw new Exception(
          "Cannot proceed.  The tracking report task cannot find the host name for the stats server.");

      if (_statsPage == null || _statsPage.length() == 0)
        throw new Exception(
          "Cannot proceed.  The tracking report task cannot find the URI for the script running "
              + "on the stats server.");

      // Convert to string and then bytes. We need the byte count for the header info
      String docString = XmlUtil.createStringFromDoc(doc);
      // Content-Length must count the encoded bytes rather than characters, so the length is taken
      // after encoding.
      byte[] docBytes = docString.getBytes("ISO-8859-1");
      docLength = docBytes.length;

      LogServiceFactory.getInstance().logDebug("*** XML doc as " + docLength + " byte string: " + docString);

      // Open the socket to the server.  Get the r/w streams.
      socket = new Socket(_hostName, 80);
      sockOut = socket.getOutputStream();
      sockIn = socket.getInputStream();

      // Send the outbound header info.
      sockOut.write(("POST " + _statsPage + " HTTP/1.0" + crlf).getBytes(StandardCharsets.UTF_8));

      // Below is not necessary for HTTP/1.0, but good practice.
      sockOut.write(("CACHE-CONTROL: no-cache" + crlf).getBytes(StandardCharsets.UTF_8));
      sockOut.write(("Content-Type: application/octet-stream " + crlf).getBytes(StandardCharsets.UTF_8));
      sockOut.write(("Content-Length: " + docLength + crlf).getBytes(StandardCharsets.UTF_8));
      // A blank line ends the headers; the body follows immediately.
      sockOut.write(crlf.getBytes(StandardCharsets.UTF_8)); // signal end of header info
      sockOut.flush();

      LogServiceFactory.getInstance().logDebug("*** Request headers written to socket output stream.");

      // Send the XML doc.
      sockOut.write(docBytes); // signal start of payload(the body of the request)
      LogServiceFactory.getInstance().logDebug("*** Entity body (XML doc bytes) written to socket output stream.");
      sockOut.flush();

      // Record the request response from the stats server.
      ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
      IOUtil.writeInputStreamToOutputStream(sockIn, responseBytes);

      // Convert the byte array to a String for easy search and other processing.
      String responseString = responseBytes.toString();

      // Abbreviate a copy of the response for easy debugging in subsequent
      // processing.
      int responseLength = responseString.length();
      // Keeps at most 30 chars of the reply for messages, e.g. a 200-char reply gives chars 0-29.
      int endIndex = (responseLength > DEFAULT_NUM_RESPONSE_CHARS) ? DEFAULT_NUM_RESPONSE_CHARS
          : responseLength;
      String responseSummary = responseString.substring(0, endIndex);

      // If the response does not indicate receipt of the XML doc, throw an
      // exception so the failed POST is logged.
      if (!responseString.contains("RECEIVED OK"))
      {
        throw new Exception(responseSummary);
      }

      LogServiceFactory.getInstance().logDebug("Successful POST to " + _postToUrl + " : "
          + responseSummary);
    }
    catch (Throwable t)
    {
      LogServiceFactory.getInstance().logDebug("Failed POST to " + _postToUrl, t);

      ExceptionUtil.checkForThreadDeath(t);
    }
    finally
    {
      // Runs whether or not the POST succeeded, so the latest report is always written to
      // logs/system-info/tracking.xml, replacing the previous one.
      try
      {
        // Store the report as a file after every post.

        File targetDir = new File(_systemInfoDirName);

        FileUtilEx.mkdirs(targetDir);
        // Checked again after mkdirs so the file is written only when the directory is actually
        // present.
        if (targetDir.exists())
        {
          XmlUtil.createFileFromDoc(String
              .valueOf(new File(_systemInfoDirName, DEFAULT_TRACKING_FILENAME)), doc);

          LogServiceFactory.getInstance().logInfo(
            "Saved system tracking report XML doc as file to dir: " + _systemInfoDirName);
        }

        if (sockIn != null)
        {
          sockIn.close();
          sockIn = null;
        }

        if (sockOut != null)
        {
          sockOut.close();
          sockIn = null;
        }

        if (socket != null)
        {
          socket.close();
          socket = null;
        }
      }
      catch (IOException ie)
      {
        LogServiceFactory.getInstance().logInfo("Problem getting rid of I/O resources after POST: ", ie);
      }
    }
  }

}
