/*
 * Writes a localized plain-text system report to a file under the logs directory and runs as an
 * Application. execute first calls initialize, which looks up the shared services and opens the
 * file. It then writes a top header and eight sections in a fixed order: disk, OS, environment,
 * registry, license, memory, process and network. Each section has its own try, so one failed
 * section is logged and lowers the result while the later sections still run. Every write overload
 * ends in the one shared writer, which is closed once the sections are done.
 */
package blackboard.platform.system;

import blackboard.base.InitializationException;
import blackboard.platform.Application;
import blackboard.platform.License;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.ResultCode;
import blackboard.platform.StatusCode;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CalendarUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SystemInfoWriter implements Application
{
  /**
   * Volatile so that a status set by execute or abort is seen by another thread calling
   * getStatusCode. It goes from AWAITING_INIT to INITIALIZING to OPERATING and finally to EXITED.
   */
  private volatile StatusCode _status = StatusCode.AWAITING_INIT;

  /**
   * The report needs no settings or arguments.
   */
  public void init(ConfigurationService cfgService, String[] args) throws InitializationException
  {
    _status = StatusCode.INITIALIZING;
  }

  /**
   * The report is short; an abort only marks the status, the sections run to their end.
   */
  public void abort()
  {
    _status = StatusCode.ABORTING;
  }

  public StatusCode getStatusCode()
  {
    return _status;
  }


  public ResultCode execute()
  {
    _status = StatusCode.OPERATING;
    ResultCode result = ResultCode.SUCCESS;

    try
    {
      // Must run first, because every field the write helpers use, including _writer and _log, is
      // set here. If it throws, the inner try is never entered, so the finally never calls close
      // on a writer that was not set.
      initialize();

      try
      {
        // This header is outside the per-section tries, so a failure while writing it goes to the
        // outer catch and makes the result FAILURE.
        writeHeader("systeminfo.header", _licenseManager.getClientId(), _locale.formatDateTime(_startTime.getTime()));

        try
        {
          writeHeader("systeminfo.header.disk");

          write(_service.getDiskInfo(), 1);
        }
        catch (Exception e)
        {
          // The result is lowered but the method goes on. Later sections still run, and the result
          // stays SUCCESS_WITH_ERRORS unless the outer catch later sets FAILURE.
          result = ResultCode.SUCCESS_WITH_ERRORS;
          _log.logError("Aborting hard-drive section", e);
        }

        try
        {
          writeHeader("systeminfo.header.os");

          write(_service.getOsInfo(), 1);
        }
        catch (Exception e)
        {
          result = ResultCode.SUCCESS_WITH_ERRORS;
          _log.logError("Aborting OS section", e);
        }

        try
        {
          writeHeader("systeminfo.header.env");

          write(_service.getEnv(), 1);
        }
        catch (Exception e)
        {
          result = ResultCode.SUCCESS_WITH_ERRORS;
          _log.logError("Aborting environment section", e);
        }

        try
        {
          writeHeader("systeminfo.header.bb_registry");

          write(_service.getRegistry(), 1);
        }
        catch (Exception e)
        {
          result = ResultCode.SUCCESS_WITH_ERRORS;
          _log.logError("Aborting system_registry section", e);
        }

        try
        {
          writeHeader("systeminfo.header.license");

          LicenseManager lm = LicenseManagerFactory.getInstance();

          // Layout: the product name gets one indent (two spaces), no newline before it and one
          // after. Each license component then gets a newline before it and two indents. Its
          // properties follow at three indents, which is six spaces.
          write(lm.getLongProductName(), 1, 0, 1);

          for (License l : lm.listLicenses())
          {
            write(l.getComponent(), 2, 1, 1);

            write(getProperties(l), 3);
          }
        }
        catch (Exception e)
        {
          result = ResultCode.SUCCESS_WITH_ERRORS;
          _log.logError("Aborting license section", e);
        }

        try
        {
          writeHeader("systeminfo.header.memory");

          write(_service.getMemoryInfo(), 1);
        }
        catch (Exception e)
        {
          result = ResultCode.SUCCESS_WITH_ERRORS;
          _log.logError("Aborting memory section", e);
        }

        try
        {
          writeHeader("systeminfo.header.process");

          write(_service.getProcessInfo(), 1);
        }
        catch (Exception e)
        {
          result = ResultCode.SUCCESS_WITH_ERRORS;
          _log.logError("Aborting process section", e);
        }

        try
        {
          writeHeader("systeminfo.header.network");

          write(_service.getNetworkInfo(), 1);
        }
        catch (Exception e)
        {
          result = ResultCode.SUCCESS_WITH_ERRORS;
          _log.logError("Aborting network section", e);
        }
      }
      finally
      {
        // Closing writes the buffered text out to the file. The finally makes it run even when an
        // exception escapes a section's catch.
        _writer.close();
      }
    }
    catch (Exception e)
    {
      // FAILURE replaces any SUCCESS_WITH_ERRORS set earlier. The trace goes to System.err because
      // _log is still null if initialize failed before setting it.
      result = ResultCode.FAILURE;
      e.printStackTrace(System.err);
    }
    // EXITED overwrites any ABORTING status that abort set while the sections were running.
    _status = StatusCode.EXITED;
    return result;
  }

  /**
   * The report file goes in a system-info directory under the logs directory, which mkdirs creates
   * if it is absent. The file name is built from the start time and the client id with a log
   * extension, and the file is written as UTF-8 through a buffer.
   */
  private void initialize() throws IOException, FileSystemException
  {
    _bundle = BundleManagerFactory.getInstance().getBundle("admin");
    _startTime = Calendar.getInstance();
    _licenseManager = LicenseManagerFactory.getInstance();
    _locale = LocaleManagerFactory.getInstance().getLocale();
    _service = SystemInformationServiceFactory.getInstance();
    _log = LogServiceFactory.getInstance().getDefaultLog();

    File root = new File(FileSystemServiceFactory.getInstance().getLogsDirectory(), "system-info");
    root.mkdirs();
    String name = CalendarUtil.getTimestampFileName(_startTime, _licenseManager.getClientId(), "log");
    File outputFile = new File(root, name);

    _writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
  }

  /**
   * Builds the sorted properties printed under one license. It takes the license's serialized
   * properties, drops component (already printed as the heading) and key, and adds two localized
   * lines. The added keys are bundle text, so the TreeMap sorts them among the others by that
   * label.
   */
  private Map<String, String> getProperties(License l)
  {
    Map<String, String> properties = new TreeMap<String, String>();
    Properties p = new Properties();

    l.serializeAsProperties(p, "");

    for (Map.Entry<Object, Object> entry : p.entrySet())
    {
      properties.put(entry.getKey().toString(), entry.getValue().toString());
    }

    properties.remove("component");
    properties.remove("key");

    String[] s = l.getAllowedIps();
    String ipList;

    if (s != null && s.length > 0)
    {
      // Uses the list's toString, so two entries a and b print as [a, b]. A null or empty array
      // prints the bundle's all-IPs text instead.
      ipList = Arrays.asList(s).toString();
    }
    else
    {
      ipList = _bundle.getString("systeminfo.lic.all_ip");
    }

    properties.put(_bundle.getString("systeminfo.lic.allowed_ip"), ipList);

    Date d = l.getExpiration();
    String expiry;

    // A null expiration prints the never-expires text. Any other date is formatted for the current
    // locale.
    if (d == null)
    {
      expiry = _bundle.getString("systeminfo.lic.never_expires");
    }
    else
    {
      expiry = _locale.formatDate(d);
    }

    properties.put(_bundle.getString("systeminfo.lic.expiry"), expiry);

    return properties;
  }

  /**
   * Writes newLineBeforeCount newlines, then tabCount indents, then the text, then
   * newLineAfterCount newlines.
   */
  private void write(String s, int tabCount, int newLineBeforeCount, int newLineAfterCount) throws IOException
  {
    writeNewLine(newLineBeforeCount);
    writeTab(tabCount);
    _writer.write(s);
    writeNewLine(newLineAfterCount);
  }

  /**
   * Writes one indented line per element, each ended by a newline. An empty list writes nothing.
   */
  private void write(List<String> sList, int tabCount) throws IOException
  {
    for (String s : sList)
    {
      write(s, tabCount, 0, 1);
    }
  }

  private void write(String s) throws IOException
  {
    _writer.write(s);
  }

  private void write(Map<String, String> map, int tabCount) throws IOException
  {
    for (Map.Entry<String, String> entry : map.entrySet())
    {
      write(entry, tabCount);
    }
  }

  /**
   * Writes one indented line as key = value. For example, tabCount 1 with key os.name gives two
   * spaces, then os.name = followed by the value, then a newline.
   */
  private void write(Map.Entry entry, int tabCount) throws IOException
  {
    writeTab(tabCount);
    write(entry.getKey().toString());
    write(" = ");
    write(entry.getValue().toString());
    writeNewLine(1);
  }

  /**
   * Counts down to zero, so a count of zero or less writes nothing.
   */
  private void writeNewLine(int count) throws IOException
  {
    while (count-- > 0)
    {
      _writer.write('\n');
    }
  }

  private void writeTab(int count) throws IOException
  {
    while (count-- > 0)
    {
      write("  ");
    }
  }

  /**
   * Writes one newline before the header text and two after it, which leaves a blank line before
   * the section body. args are passed to the bundle lookup together with the key.
   */
  private void writeHeader(String key, String... args) throws IOException
  {
    writeNewLine(1);
    write(_bundle.getString(key, args));
    writeNewLine(2);
  }

  /**
   * These fields are all set by initialize and read by the write helpers and getProperties, so
   * none of them may be used before execute has called it.
   */
  private BbResourceBundle _bundle;

  private Calendar _startTime;

  private LicenseManager _licenseManager;

  private BbLocale _locale;

  private Writer _writer;

  private SystemInformationService _service;

  private Log _log;

}
