/*
 * Exposes the BIRT report provider through a proxy built by PrivilegedActionInvocationHandler
 * around a new BirtReportProviderImpl, and forwards every interface method to that proxy
 * unchanged. Callers must call startup before getParameters or execute, because the wrapped
 * provider uses its engine, which stays null until startup runs.
 */
package blackboard.platform.reporting.service.birt;

import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.security.PrivilegedActionInvocationHandler;

import java.io.File;
import java.util.List;

import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IReportEngine;

/**
 * A privileged access version of the BIRT Report provider.
 * 
 *
 */
public final class PrivilegedBirtReportProvider implements BirtReportProvider
{

  /** The delegate from which all called methods are eventually routed */
  private final transient BirtReportProvider _delegate;

  /**
   * Constructor
   */
  public PrivilegedBirtReportProvider()
  {
    BirtReportProvider provider = new BirtReportProviderImpl();
    // The proxy implements only the BirtReportProvider interface, so every forwarded call passes
    // through the invocation handler rather than reaching the implementation directly;
    // ReportingException is the checked exception type handed to the handler.
    _delegate = PrivilegedActionInvocationHandler.createProxy(provider, BirtReportProvider.class, ReportingException.class);
  }

  /**
   * @see ReportProvider#getProviderKey()
   */
  @Override
  public String getProviderKey()
  {
    return _delegate.getProviderKey();
  }

  /**
   * @see BirtReportProvider#startup()
   */
  @Override
  public void startup() throws ReportingException
  {
    // Only the first call starts the engine; after shutdown the status is STOPPED rather than
    // null, so a later startup does nothing and the engine stays destroyed.
    _delegate.startup();
  }

  /**
   * @see BirtReportProvider#shutdown()
   */
  @Override
  public void shutdown() throws ReportingException
  {
    _delegate.shutdown();
  }

  /**
   * @see BirtReportProvider#isStarted()
   */
  @Override
  public boolean isStarted()
  {
    return _delegate.isStarted();
  }

  /**
   * @see ReportProvider#getParameters(ReportDefinition)
   */
  @Override
  public List<ParameterInfo> getParameters(ReportDefinition def) throws ReportingException
  {
    // Opens the design file and returns only parameters whose names start with param#, brand#,
    // prompt# or hidden# and that are not hidden, linking cascading ones parent to child.
    return _delegate.getParameters(def);
  }

  /**
   * @see ReportProvider#getSupportedFormats(ReportDefinition)
   */
  @Override
  public ReportProvider.Format[] getSupportedFormats(ReportDefinition def) throws ReportingException
  {
    return _delegate.getSupportedFormats(def);  
  }
  
  /**
   * @see ReportProvider#execute(ParameterizedReport, java.io.File)
   */
  @Override
  public List<File> execute(ParameterizedReport report, File dir) throws ReportingException
  {
    // Throws unless the report type is set and the caller holds BirtReportPermission for it;
    // returns a list with the single rendered output file.
    return _delegate.execute(report, dir);
  }
  
  /**
   * @see ReportProvider#executeDynamic(ParameterizedReport)
   */
  @Override
  public String executeDynamic(ParameterizedReport report) throws ReportingException
  {
    // The wrapped provider never supports this and always throws ReportingException.
    return _delegate.executeDynamic(report);  
  }
  
  /**
   * Getter for the BIRT report engine
   * @return the engine
   */
  @Override
  public IReportEngine getEngine()
  {
    // Returns null until startup has succeeded.
    return _delegate.getEngine();
  }
  
  /**
   * @see BirtReportProvider#getReportFile(blackboard.platform.reporting.ReportDefinition)
   */
  @Override
  public File getReportFile(ReportDefinition def)
  {
    // Built as report definition root, then package name, then definition file; the file's
    // existence is not checked.
    return _delegate.getReportFile(def);
  }

  /**
   * @see blackboard.platform.reporting.service.birt.BirtReportProvider#setParameterValues(org.eclipse.birt.report.engine.api.IEngineTask, blackboard.platform.reporting.ReportParameters, blackboard.platform.reporting.ReportBrand)
   */
  @Override
  public void setParameterValues(IEngineTask task, ReportParameters parameters, ReportBrand brand)
  {
    // Values named param#max#timestamp or prompt#end_date are moved to 23:59:59 of their day, so
    // the whole end day is included.
    _delegate.setParameterValues(task, parameters, brand);
  }


}
