package blackboard.platform.reporting.service.birt;

import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ParameterInfo;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Parameters;
import blackboard.platform.reporting.ReportBrand;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportPackage;
import blackboard.platform.reporting.ReportParameters;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.impl.PackageURLs;
import blackboard.platform.reporting.prompt.impl.DatePickerPrompt;
import blackboard.platform.reporting.service.ReportPackageManagerFactory;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.impl.ValueListConcatenationUtils;
import blackboard.platform.reporting.util.ReportingPaths;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.ICascadingParameterGroup;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefn;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IParameterGroupDefn;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.engine.api.PDFRenderOption;
import org.eclipse.birt.report.engine.api.impl.CascadingParameterGroupDefn;

/**
 * <p>
 * Report provider that utilizes the Eclipse BIRT report engine to execute BB
 * reports that are packaged as BIRT definition files (.rptdesign files) in
 * BB Reporting Packages.
 * </p>
 *
 *
 */
public class BirtReportProviderImpl implements BirtReportProvider
{

  /**
   * Enum to keep track of the start/stop status of the BIRT engine
   */
  public enum Status
  {
    STARTED,
    STOPPED
  }

  /** The format of the report supported by BIRT */
  private static final ReportProvider.Format[] SUPPORTED_FORMATS = { ReportProvider.Format.PDF, ReportProvider.Format.HTML,
      ReportProvider.Format.Excel, ReportProvider.Format.Word };

  /**
   * The format of the report supported by Learning Standards / Standard Performance reports
   */
  private static final ReportProvider.Format[] LEARNING_STD_SUPPORTED_FORMATS = { ReportProvider.Format.HTML };

  /**
   * The format of the report supported by Activity reports
   *
   */
  private static final ReportProvider.Format[] ACTIVITY_REPORTS_SUPPORTED_FORMATS = { ReportProvider.Format.HTML };

  /**
   * The format of the report supported by Enrollment reports
   *
   */
  private static final ReportProvider.Format[] ENROLLMENT_REPORTS_SUPPORTED_FORMATS = { ReportProvider.Format.Excel };

  /**
   * The prefixes for Learning Standards / Standard Performance reports
   *
   */
  private static final String LEARNING_STANDARDS_RPT_PREFIX = "blackboard.learning.standards.";

  private static final String STANDARD_PERFORMANCE_RPT_PREFIX = "blackboard.standard.performance.";

  /**
   * The prefixes for Activity reports
   */
  private static final String ACTIVITY_REPORTS_RPT_PREFIX = "blackboard.activities.";

  /**
   * The prefixes for Enrollment reports
   */
  private static final String ENROLLMENT_REPORTS_RPT_PREFIX = "blackboard.enrollment.";

  /** Parameter type indicating a multi-valued parameter */
  private static final String MULTI_VALUE = "multi-value";

  /** The package containing the classes used by the report */
  private static final String BLACKBOARD_COMMON = "blackboard.common";

  /** The subdirectory below Blackboard root where the BIRT engine file system needs are located */
  private static final String BIRT_DIR = "apps/birt";

  /** The logging directory that is specific to BIRT reporting */
  private static final String BIRT_LOGS_DIR = "reporting";


  /** Object used to convert parameter values into a compatible type the BIRT engine will recognize */
  private final ConvertUtilsBean _converters = new ConvertUtilsBean();

  /** The startup/shutdown status of the engine */
  private Status _status = null; // null if never started

  /** The configuration for the BIRT report engine */
  private EngineConfig _config = null;

  /** The BIRT report execution engine */
  private IReportEngine _engine = null;


  /**
   * @see BirtReportProvider#startup()
   */
  @Override
  public synchronized void startup() throws ReportingException
  {
    // Startup runs only once: after a shutdown the status is STOPPED, not null, so a later startup
    // call does nothing and isStarted stays false.
    if (_status == null)
    {
      try
      {
        // init must come first because Platform.startup and the engine factory both read the
        // _config it builds; if any step throws, _status stays null and a later call retries from
        // scratch.
        init();                 // set up the engine config
        Platform.startup(_config);
        IReportEngineFactory factory = (IReportEngineFactory)Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
        _engine = factory.createReportEngine(_config);

      } catch (Exception e)
      {
        throw new ReportingException(e);
      }

      // Set only after the engine is created, so a failed start never reports STARTED.
      _status = Status.STARTED;
    }
  }

  /**
   * @see BirtReportProvider#shutdown()
   */
  @Override
  public synchronized void shutdown() throws ReportingException
  {
    // Guarding on STARTED keeps destroy from running against a null engine when startup never ran
    // or failed.
    if (_status == Status.STARTED)
    {
      _engine.destroy();
      Platform.shutdown();

      _status = Status.STOPPED;
    }
  }

  /**
   * @see BirtReportProvider#isStarted()
   */
  @Override
  public synchronized boolean isStarted()
  {
    return _status == Status.STARTED;
  }

  /**
   * @see ReportProvider#getProviderKey()
   */
  @Override
  public String getProviderKey()
  {
    return "BIRT";
  }

  /**
   * Getting the supported format of the Report definition.
   *
   * Learning Standards / Standard Performance reports and Activity reports
   * support only HTML; Enrollment reports support only Excel.
   *
   * @param def ReportDefinition instance
   * @return Supported format of the Report definition.
   */
  @Override
  public ReportProvider.Format[] getSupportedFormats(ReportDefinition def)
  {
    // Prefixes are checked in this order and the first match wins; a persistent name matching none
    // of them gets all four formats.
    if (def.getPersistentName().startsWith(LEARNING_STANDARDS_RPT_PREFIX)
        || def.getPersistentName().startsWith(STANDARD_PERFORMANCE_RPT_PREFIX))
      return LEARNING_STD_SUPPORTED_FORMATS;

    if (def.getPersistentName().startsWith(ACTIVITY_REPORTS_RPT_PREFIX))
      return ACTIVITY_REPORTS_SUPPORTED_FORMATS;

    if (def.getPersistentName().startsWith(ENROLLMENT_REPORTS_RPT_PREFIX))
      return ENROLLMENT_REPORTS_SUPPORTED_FORMATS;
    return SUPPORTED_FORMATS;
  }

  /**
   * @see ReportProvider#getParameters(ReportDefinition)
   */
  @Override
  public List<ParameterInfo> getParameters(ReportDefinition def)
      throws ReportingException
  {
    try
    {
      List<ParameterInfo> list = new ArrayList<ParameterInfo>();

      IReportRunnable design = _engine.openReportDesign(getReportFile(def).getAbsolutePath());
      IGetParameterDefinitionTask task = _engine.createGetParameterDefinitionTask(design);
      try
      {
        // A copy is used here so the per-package classloader does not overwrite the shared engine
        // context that init filled in.
        Map<String, ClassLoader> context = new HashMap<String, ClassLoader>(_config.getAppContext());
        ReportPackage pkg = ReportPackageManagerFactory.getInstance().getPackage(def.getPackageName());
        // The report's own package classloader replaces the common one for this task, so the
        // design can reach classes shipped in its package.
        context.put("PARENT_CLASSLOADER", pkg.getClassLoader());
        task.setAppContext(context);

        // Passing true returns groups with their nested parameters, which the branches below
        // flatten into one list.
        Collection<IParameterDefnBase> params = task.getParameterDefns(true); // groups and nested parms as well
        for (IParameterDefnBase param : params)
        {
          // nested parameter defn - keep track of the nesting order
          if (param instanceof CascadingParameterGroupDefn) 
          {
            ICascadingParameterGroup paramGroup = (ICascadingParameterGroup) param;
            Iterator<IScalarParameterDefn> i = paramGroup.getContents().iterator();
            
            // Parameters in a cascading group form a chain in design order: the first valid one is
            // the root and each later one links to the one before it.
            boolean isRoot = true;
            ParameterInfo parentInfo = null;
            
            while (i.hasNext())
            {
              IScalarParameterDefn paramCascadingGrp = i.next();
              // Invalid parameters are skipped without breaking the chain, so the next valid one
              // links to the last valid one.
              if (isValidParameter(paramCascadingGrp)) {
                final ParameterInfo pInfo = convertParameter(task, paramCascadingGrp, paramGroup);

                // Determine whether the current parameter is the root (first) of the nested parameter group
                if (isRoot)
                {
                  pInfo.setParentInfo(null);  // mark the root of the nested parameter group
                  isRoot = false;
                  parentInfo = pInfo;
                }
                else
                {
                  pInfo.setParentInfo(parentInfo);
                  parentInfo.setChildInfo(pInfo);
                  parentInfo = pInfo;
                }

                list.add(pInfo);
              }
            }
          }
          else
          {
            if (param instanceof IParameterGroupDefn)
            {
              IParameterGroupDefn paramGroup = (IParameterGroupDefn) param;
              Iterator<IScalarParameterDefn> i = paramGroup.getContents().iterator();

              while (i.hasNext())
              {
                IScalarParameterDefn paramGrp = i.next();

                if (isValidParameter(paramGrp)) {
                  // parameter defns grouped together in a collapsible panel
                  list.add(convertParameter(task, paramGrp, null));
                }
              }
            }
            else
            {
              // Parameters without one of the recognised name prefixes, or marked hidden in the
              // design, never reach the list.
              if (param instanceof IScalarParameterDefn && isValidParameter(param))
                // non-grouped/non-nested parameter defn
                list.add(convertParameter(task, (IScalarParameterDefn) param, null));
            }
          }
        }
      }
      finally
      {
        task.close();
      }

      return list;
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  /**
   * @see ReportProvider#execute(ParameterizedReport, File)
   */
  @Override
  public List<File> execute(ParameterizedReport report, File dir) throws ReportingException
  {
    // An empty report type is rejected before the permission check, because the permission is
    // built from that type.
    if (StringUtil.isEmpty(report.getReportType()))
      throw new ReportingException("Report type cannot be null for report def: " + report.getReportDefinition());

    // make sure the caller is privileged to run this report type
    SecurityUtil.checkPermission(new BirtReportPermission(report.getReportType()));

    try
    {
      File reportFile = getReportFile(report.getReportDefinition());
      IReportRunnable design = _engine.openReportDesign(reportFile.getAbsolutePath());

      IRunAndRenderTask task = _engine.createRunAndRenderTask(design);
      try
      {
        // This is a copy of the shared engine context, so the BbUtil entries belong to this run
        // only.
        HashMap<String, Object> context = new HashMap<String, Object>(_config.getAppContext());
        BbUtil bbUtil = new BbUtil(LocaleManagerFactory.getInstance().getLocale(), report, dir);
        context.put("BbUtil", bbUtil);
        context.put("bbUtil", bbUtil);
        task.setAppContext(context);
        task.setLocale(LocaleManagerFactory.getInstance().getLocale().getLocaleObject());

        IRenderOption options = getRenderOptions(report, dir);
        task.setRenderOption(options);

        // Parameter values must be set before run; the render options are set first so the output
        // file name is known afterwards.
        setParameterValues(task, report.getParameters(), report.getBrand());

        task.run();

        // return the output file containing the rendered report
        List<File> files = new ArrayList<File>();
        // The single output file is the name chosen in getRenderOptions; images for HTML-based
        // formats are written into the same directory but not returned.
        files.add(new File(options.getOutputFileName()));
        return files;
      }
      finally
      {
        task.close();
      }
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  /**
   * @see ReportProvider#executeDynamic(ParameterizedReport)
   */
  @Override
  public String executeDynamic(ParameterizedReport report) throws ReportingException
  {
    throw new ReportingException("Dynamic report execution not supported.");
  }

  @Override
  public File getReportFile(ReportDefinition def)
  {
    File reportDefDir = ReportingPaths.getReportDefRoot();
    File packageDir = new File(reportDefDir, def.getPackageName());
    return new File(packageDir, def.getDefinitionFile());
  }

  @Override
  public IReportEngine getEngine()
  {
    return _engine;
  }

  /**
   * @see BirtReportProvider#setParameterValues(org.eclipse.birt.report.engine.api.IEngineTask, blackboard.platform.reporting.ReportParameters, blackboard.platform.reporting.ReportBrand)
   */
  @Override
  public void setParameterValues(IEngineTask task, ReportParameters parameters, ReportBrand brand)
  {
    // Each value is converted to the design's type first, then branding images and end dates are
    // adjusted on the converted value.
    for (String paramName : parameters)
    {
      ParameterInfo paramInfo = parameters.getInfo(paramName);
      Object paramValue = toReportCompatibleType(parameters.getValue(paramName), paramInfo); // convert values if needed

      if (brand != null && Parameters.Branding.isBrandingParam(paramName)) // report has been customized
      {
        if (Parameters.Branding.fromParamName(paramName).isImage())
          paramValue = createBrandImageRef((String)paramValue); // convert filename in ReportParameters to needed ref for BIRT
      }
      // end dates are moved to the last second of their day so the whole day is included
      if (paramValue != null &&
          (paramInfo.getName().equalsIgnoreCase("param#max#timestamp") || paramInfo.getName().equalsIgnoreCase("prompt#end_date")))
      {
        // Assumes the converted value is a Date; this holds when the parameter type is Date, as
        // the registered converter returns java.sql.Date.
        Date endDate = (Date) paramValue;
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        // Example: an end date of 3 March 00:00 becomes 3 March 23:59:59, so records from that
        // whole day are included.
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);

        endDate = end.getTime();

        paramValue = new java.sql.Date(endDate.getTime());
        task.setParameterValue(paramName, paramValue);
      }
      else
      task.setParameterValue(paramName, paramValue);
    }
  }

  /**
   * Initialize the engine
   */
  private void init() throws FileSystemException
  {
    _config = new EngineConfig();

    // the engine home lives below the Blackboard directory
    ConfigurationService cfgService = ConfigurationServiceFactory.getInstance();
    File baseDir = cfgService.getBlackboardDir();
    File birtDir = new File(baseDir, BIRT_DIR);
    _config.setEngineHome(birtDir.getAbsolutePath());

    // set the log directory and log level for the BIRT logger
    FileSystemService fsService = FileSystemServiceFactory.getInstance();
    File logsDir = fsService.getLogsDirectory();
    File birtLogsDir = new File(logsDir, BIRT_LOGS_DIR);
    _config.setLogConfig(birtLogsDir.getAbsolutePath(), getLogLevel());

    // resolve resources relative to the report definition root
    _config.setResourcePath(ReportingPaths.getReportDefRoot().getAbsolutePath());
    _config.setResourceLocator(new BbResourceLocator(ReportingPaths.getReportDefRoot().getAbsolutePath()));

    // parent classloader with access to the Blackboard common classes
    HashMap context = _config.getAppContext();
    context.put("PARENT_CLASSLOADER", getClassLoader());

    setDefaultConverters();
  }

  /**
   * Convert an object from the type specified by the Blackboard parameter info to a type that is
   * compatible with the passed value's parameter as defined in the rptdesign file.
   * @param value the value to convert
   * @param param the parameter info from the Blackboard report definition
   * @return object in compatible type
   */
  private Object toReportCompatibleType(Object value, ParameterInfo param)
  {
    if (value == null)
      return null;

    // PkId values are reduced to their key before conversion so the converter sees a plain value.
    if (value instanceof PkId)   // general PK conversion
      value = ((PkId)value).getKey();

    // use the BeanUtils converter
    Converter converter = _converters.lookup(param.getType().getJavaClass());

    // Multi-select values arrive as one concatenated string and are split into typed values here;
    // a non-string value would fail the cast.
    if (param.isMultiSelect())
      return ValueListConcatenationUtils.unconcatenate(converter, param.getType().getJavaClass(), (String)value); // split up the list

    return converter.convert(param.getType().getJavaClass(), value);
  }

  /**
   * @return true if the parameter is a param, brand, prompt or hidden-prefixed parameter
   *         that is not marked hidden in the report design
   */
  private boolean isValidParameter(IParameterDefnBase param) {
    boolean isParam = param.getName().startsWith("param#");
    boolean isBrand = param.getName().startsWith("brand#");
    boolean isPrompt = param.getName().startsWith("prompt#");
    boolean isHiddenPrefix = param.getName().startsWith("hidden#");
    boolean isHidden = param instanceof IParameterDefn && ((IParameterDefn)param).isHidden();
    // Parameters with a recognised prefix are still dropped when the design marks them hidden.
    return (isParam || isBrand || isPrompt || isHiddenPrefix) && !isHidden;
  }
  /**
   * Convert a BIRT parameter definition into a Blackboard object
   * @param task the task from which the parameter definition came from (needed for accessing defaults)
   * @param param BIRT parameter definition
   * @param cascadingParamGroup the cascading group containing the parameter, or null
   * @return a Blackboard parameter definition
   */
  private ParameterInfo convertParameter(IGetParameterDefinitionTask task, IScalarParameterDefn param,
                                         ICascadingParameterGroup cascadingParamGroup)
  {
    ParameterInfo pInfo = new ParameterInfo();
    pInfo.setName(param.getName());
    pInfo.setDescription(param.getHelpText());
    pInfo.setPromptText(param.getPromptText());
    pInfo.setType(convertToType(param.getDataType()));
    // A missing default becomes null rather than a string.
    pInfo.setDefaultValue(StringUtil.valueOf(task.getDefaultValue(param.getName()), null));
    pInfo.setRequired(param.isRequired());
    // Here we check whether the parameter defined as a multi-value parameter
    if(param.getScalarParameterType().equals(MULTI_VALUE))
    {
      pInfo.setMultiSelect(true);
    }
    else
    {
      pInfo.setMultiSelect(false);
    }

    if (cascadingParamGroup != null)
    {
      pInfo.setCascadingParam(true);
      pInfo.setCascadingParamGrpName(cascadingParamGroup.getName());
    }
    
    return pInfo;
  }

  /**
   * Retrieves the render options for the report format requested.
   * @param report The report to be generated
   * @param dir The Directory where the report has to be generated.
   * @return Render options for the report format requested.As IRenderOption is
   *         abstract class, returning IRenderOption.
   * @throws ReportingException if the format is not supported
   */
  private IRenderOption getRenderOptions(ParameterizedReport report, File dir) throws ReportingException
  {
    IRenderOption options = null;
    // The file name is the current nanosecond time, so two runs in the same directory get
    // different names unless they read the same clock value.
    String outputFileStr = new File(dir, String.valueOf(Math.abs(System.nanoTime()))).getAbsolutePath();

    switch (report.getFormat())
    {
      case PDF:
        options = new PDFRenderOption();
        options.setOutputFileName(outputFileStr + ".pdf");
        options.setOutputFormat("pdf");
        break;

      case HTML:
        options = new HTMLRenderOption();
        options.setOutputFileName(outputFileStr + ".html");
        options.setOutputFormat("html");
        break;

      // Excel and Word use HTMLRenderOption, so they also get the image settings below.
      case Excel:
        options = new HTMLRenderOption();
        options.setOutputFileName(outputFileStr + ".xls");
        options.setOutputFormat("xls");
        break;

      case Word:
        options = new HTMLRenderOption();
        options.setOutputFileName(outputFileStr + ".doc");
        options.setOutputFormat("doc");
        break;

      default:
        throw new ReportingException("Unsupported format specified");
    }

    if (options instanceof HTMLRenderOption)
    {
      HTMLRenderOption htmlOptions = (HTMLRenderOption)options;
      htmlOptions.setImageDirectory(dir.getAbsolutePath());
      // Images are written to the output directory and referenced relative to the report file, so
      // both must stay together.
      htmlOptions.setBaseImageURL("./");
      htmlOptions.setImageHandler(new HTMLServerImageHandler());
    }

    //set the reverse flag for HTML and PDF based on the locale
    options.setOption("RTLFlag", !(LocaleManagerFactory.getInstance().getLocale().getIsLeftToRight()));

    return options;
  }

  /**
   * Convert the data type found in the BIRT parameter definition to a recognized Blackboard
   * parameter type
   * @param type data type
   * @return the matching Blackboard parameter type
   * @throws ReportingException if type is unknown
   */
  private ParameterInfo.Type convertToType(int type) throws ReportingException
  {
    // Unknown type codes throw, so a design using another parameter type cannot be listed.
    if (type == 1 || type == 0) // string, any
     return ParameterInfo.Type.String;
   else if (type == 6) // integer
     return ParameterInfo.Type.Integer;
   else if (type == 2 || type == 3) // float, decimal
     return ParameterInfo.Type.Number;
   else if (type == 7) // date
     return ParameterInfo.Type.Date;
   else if (type == 8) // time
     return ParameterInfo.Type.Time;
   else if (type == 4) // date-time
     return ParameterInfo.Type.DateTime;
   else if (type == 5) // boolean
     return ParameterInfo.Type.Boolean;
   else
     throw new ReportingException("Unrecognized parameter type [" + type + "] encountered.");
  }

  /**
   * Create an image reference acceptable for BIRT rendering.
   * @param imageSrc the image source path
   * @return image reference that is acceptable for the BIRT report engine
   */
  private String createBrandImageRef(String imageSrc) throws ReportingException
  {
    // An empty image name gives an empty reference instead of a URL.
    if (StringUtil.isEmpty(imageSrc))
      return "";

    imageSrc = imageSrc.replace(" ", "%20"); // encode any blank spaces in the file name

    List<VirtualHost> vHostList = null;
    try {
      // the virtual installation may be missing from the context; any failure is wrapped
      Id vInstId = ContextManagerFactory.getInstance().getContext().getVirtualInstallation().getId();
      vHostList = VirtualHostDbLoader.Default.getInstance().loadAllByVirtualInstallationId(vInstId);
    } catch (Exception e) {
      throw new ReportingException(e);
    }

    String hostName = null;
    // Only the first virtual host is used; with no hosts the host name stays null when building
    // the URL.
    if (vHostList != null && vHostList.size() > 0)
      hostName = vHostList.get(0).getHostname();

    return UrlUtil.calculateFullUrl(imageSrc, hostName);
  }

  /**
   * Register the default converters necessary for correctly converting typed objects
   * to the types expected by the BIRT report engine
   */
  private void setDefaultConverters()
  {
    // Only Date gets a custom converter; other types use the BeanUtils defaults.
    _converters.register(new SimpleDateFormatConverter(), Date.class);
  }

  /**
   * @return the log level configured for Blackboard overall
   */
  private Level getLogLevel()
  {
    LogService service = LogServiceFactory.getInstance();
    LogService.Verbosity defaultVerbosity = service.getVerbosityLevel();

    if (defaultVerbosity == LogService.Verbosity.FATAL)
      return Level.SEVERE;

    if (defaultVerbosity == LogService.Verbosity.ERROR)
      return Level.SEVERE;

    if (defaultVerbosity == LogService.Verbosity.WARNING)
      return Level.WARNING;

    if (defaultVerbosity == LogService.Verbosity.INFORMATION)
      return Level.INFO;

    if (defaultVerbosity == LogService.Verbosity.DEBUG)
      return Level.FINEST;

    // Any verbosity not matched above falls back to WARNING.
    return Level.WARNING;
  }

  /**
   * Helper class used to register a Date converter that converts date picker
   * strings to java.sql.Date values for the report engine
   */
  private static class SimpleDateFormatConverter implements Converter
  {
    /**
     * Constructor
     */
    public SimpleDateFormatConverter()
    {}

    /**
     * @see org.apache.commons.beanutils.Converter#convert(java.lang.Class, java.lang.Object)
     */
    @Override
    public Object convert(Class type, Object value)
    {
      if (value == null)
        return null;

      // use the date picker converter to convert bb format
      try
      {
        Calendar cal = DatePickerPrompt.stringToCalendar(String.valueOf(value));
        // A date string the parser cannot turn into a calendar gives null, not an error.
        if (cal == null)
          return null;

        return new java.sql.Date(cal.getTimeInMillis());
      }
      catch (ParseException e)
      {
        throw new ConversionException(e);
      }
    }
  }

  /**
   * Generates a classloader over the Blackboard common package
   * @return URLClassLoader
   */
  private static URLClassLoader getClassLoader()
  {
    URL[] urlArray = PackageURLs.findPackageURLs(BLACKBOARD_COMMON);
    // The parent is the loader of the provider interface, so report code sees the common package
    // plus everything that loader sees.
    return new URLClassLoader(urlArray, BirtReportProvider.class.getClassLoader());
  }

}
