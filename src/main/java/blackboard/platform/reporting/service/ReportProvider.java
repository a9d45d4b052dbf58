package blackboard.platform.reporting.service;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportingException;

import java.io.File;
import java.util.List;

/**
 * A report engine: reads the parameters of a report definition and runs parameterized reports.
 */
public interface ReportProvider
{
  /** Output formats an engine can produce; static formats are files, HTML can also be shown live. */
  public enum Format
  {
    /**
     * Excel and Word are static like PDF; only HTML returns false from isStaticFormat.
     */
    PDF(true), HTML(false), Excel(true), Word(true);

    private final boolean _static;

    private Format(boolean isStatic)
    {
      _static = isStatic;
    }

    public boolean isStaticFormat()
    {
      return _static;
    }
  }

  /**
   * Formats are asked for per definition, so one engine may offer different formats for different
   * reports.
   */
  public Format[] getSupportedFormats(ReportDefinition def) throws ReportingException;

  public List<ParameterInfo> getParameters(ReportDefinition def) throws ReportingException;

  /** Runs the report into the directory and gives the files written. */
  public List<File> execute(ParameterizedReport report, File dir) throws ReportingException;

  /** Runs the report and gives its HTML output. */
  public String executeDynamic(ParameterizedReport report) throws ReportingException;
}
