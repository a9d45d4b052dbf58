package blackboard.platform.reporting.service.birt;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;
import blackboard.platform.alignments.AlignmentServiceExtension;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.service.RaterStatisticCalculator;
import blackboard.platform.reporting.service.RaterStatisticCalculatorFactory;
import blackboard.platform.reporting.service.ReportDefinitionDbLoader;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.birt.report.engine.api.IParameterSelectionChoice;

public class BbUtil
{
  public static final String REPORT_SESSION_KEY = "report.session.key";

  private static final String HTML = "HTML";
  private static final String FORMAT_STR = "formatStr";
  private static final String SUBMIT = "Submit";
  private static final String TOP_SUBMIT = "top_Submit";
  private static final String REPORT_TYPE = "report_type";
  private static final String REPORT_DEF_ID = "report_def_id";
  private static final String RUN = "Run";
  private static final String COMMAND = "command";
  private static final String ALIGNMENT_EXTENSION_POINT = "blackboard.platform.alignmentServiceExtension";
  private static final Log LOG = LogServiceFactory.getInstance();
  /**
   * SimpleDateFormat is not thread-safe and this instance is shared statically, so every use
   * synchronizes on it; e.g. 03/07/2024.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy"); //$NON-NLS-1$
  private final BbLocale _locale;
  private final ParameterizedReport _pReport;
  private String _reportSubDirName;
  private TranslatedStringCache _translatedStringCache = new TranslatedStringCache();
  private static final int WEEK_DAY_COUNT = 7;
  private static final BundleManager bundleMgr = BundleManagerFactory.getInstance();
  private static final BbResourceBundle _commonBundle = bundleMgr.getBundle("common");

  private static class TranslatedStringCache extends LinkedHashMap<String, String>
  {
    private static final long serialVersionUID = 1L;
    private static final int SIZELIMIT = 100;

    protected TranslatedStringCache()
    {
      // Access-order mode (third argument true) with eviction above 100 entries makes this an LRU
      // cache of at most 100 translations.
      super(SIZELIMIT, 75.0f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, String> arg0)
    {
      // Evicts the least recently accessed entry once the 101st is inserted.
      return size() > SIZELIMIT;
    }
  }

  /**
   * Constructs a utility class for reports.
   * 
   * @param locale Locale for number and date formats. May be null.
   * @param pReport The parameterized report, used to build report URLs.
   * @param outputDir The output directory whose name is kept as the report sub-directory name. May be null.
   */
  public BbUtil(BbLocale locale, ParameterizedReport pReport, File outputDir)
  {
    _locale = locale;
    _pReport = pReport;
    if (outputDir != null)
    {
      _reportSubDirName = FileUtil.getFileName(outputDir.getPath());
    }
  }

  /**
   * Translates a key into the requested language, using the given language pack.
   * 
   * @param bundle Name of the language pack containing message to be translated
   * @param key Message key to be translated
   * @return translated message, or the key itself if the lookup fails
   */
  public String translate(final String bundle, final Object key)
  {
    // A null key yields an empty string rather than "null".
    if (key == null)
    {
      return "";
    }

    try
    {
      // The bundle lookup runs privileged so report code with restricted permissions can still
      // read language packs; on failure the key text is returned.
      return AccessController.doPrivileged(new PrivilegedExceptionAction<String>()
      {
        @Override
        public String run() throws Exception
        {
          return LocalizationUtil.getSafeBundleString(bundle, String.valueOf(key));
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      return String.valueOf(key);
    }

  }

  public String translate(String bundle, Object key, Object defaultKey)
  {
    // An empty or null key falls back to defaultKey; if defaultKey is also null the result is "".
    if (key == null || StringUtil.isEmpty(String.valueOf(key)))
    {
      key = defaultKey;
    }

    return translate(bundle, key);
  }

  /**
   * Formats a value.
   * 
   * @param value The value to format.
   * @return The formatted string.
   */
  public String format(Object value)
  {
    return String.valueOf(formatValue(value));
  }

  /**
   * Formats a message string with the given value. The message string is not modified in any way (i.e., not considered a key into a language pack). The string must
   * at least include the substitution parameter "{0}". If it doesn't, the string will just be returned unmodified.
   * <p>
   * Example:
   * 
   * <pre>
   * Object value = "WhatToFormat";
   * String result = format("This is an example of {0}", value);
   * </pre>
   * 
   * would result in
   * 
   * <pre>
   * result = &quot;This is an example of WhatToFormat&quot;
   * </pre>
   * 
   * @param key The string to format.
   * @param value The value to format.
   * @return The formatted string.
   */
  public String format(String key, Object value)
  {
    return formatMessage(key, value);
  }

  /**
   * Translates a key, and then formats that translation with the given value.
   * 
   * @param bundle Name of the language pack containing message to be translated
   * @param key Message key to be translated.
   * @param value The value to format.
   * @return The translated, formatted string.
   */
  public String format(String bundle, Object key, Object value)
  {
    String msg = translate(bundle, key);

    return formatMessage(msg, value);
  }

  /**
   * Creates a link for ad hoc reports. The name of the report is used to generate the Report Definition ID<br/>
   * Use {@link #createReportUrl(String, Collection)} instead.
   * 
   * @param reportNameKey The report name key. (DO NOT TRANSLATE)
   * @param parameters The parameters needed to run the ad hoc report.
   * @return A URL or null if there is no parameterized report with a servlet path.
   */
  @Deprecated
  public String ceateReportUrl(String reportNameKey, Collection<IParameterSelectionChoice> parameters)
  {
    return createReportUrl(reportNameKey, parameters);
  }

  /**
   * Creates a link for ad hoc reports. The name of the report is used to generate the Report Definition ID<br/>
   * 
   * @param reportNameKey The report name key. (DO NOT TRANSLATE)
   * @param parameters The parameters needed to run the ad hoc report.
   * @return A URL or null if there is no parameterized report with a servlet path.
   */
  public String createReportUrl(String reportNameKey, Collection<IParameterSelectionChoice> parameters)
  {
    if (_pReport == null || _pReport.getServletPath() == null)
    {
      return null;
    }

    final String url = _pReport.getRequestURL();

    try
    {
      // Parameters are added in a fixed order: command, definition id, report type, submit and
      // format, then each choice label as its own parameter.
      String newUrl = UrlUtil.addParameterToUrl(url, COMMAND, RUN, false);

      /* Get the requested type from database */
      final ReportDefinition rptDef = ReportDefinitionDbLoader.Default.getInstance().loadByName(reportNameKey, null);
      newUrl = UrlUtil.addParameterToUrl(newUrl, REPORT_DEF_ID, rptDef.getId().getExternalString(), true);
      // add state info for more paramteterized report
      final String reportType = _pReport.getReportType();
      newUrl = UrlUtil.addParameterToUrl(newUrl, REPORT_TYPE, reportType, true);

      newUrl = UrlUtil.addParameterToUrl(newUrl, TOP_SUBMIT, SUBMIT, true);

      newUrl = UrlUtil.addParameterToUrl(newUrl, FORMAT_STR, HTML, true);

      for (IParameterSelectionChoice param : parameters)
      {
        // Each choice value must be a String, otherwise this cast throws ClassCastException.
        String strValue = (String) param.getValue();
        newUrl = UrlUtil.addParameterToUrl(newUrl, param.getLabel(), strValue, true);
      }

      return newUrl;
    }
    catch (PersistenceException e)
    {
      LOG.logDebug(e.getMessage(), e);
      throw new RuntimeException(e);
    }

  }

  /**
   * Gets the location where the reports are written to. The sub-directory name will be null if no output directory was given.
   * 
   * @return The sub-directory name to use that identifies where this report is located.
   */
  public String getReportSubDirName()
  {
    return _reportSubDirName;
  }

  private String formatMessage(String msg, Object value)
  {
    try
    {
      // On any formatting failure, including a malformed pattern, the unformatted message is
      // returned and only a debug entry is logged.
      return MessageFormat.format(msg, formatValues(value));
    }
    catch (Throwable t)
    {
      // Catching Throwable must not swallow ThreadDeath, so that case is rethrown first.
      ExceptionUtil.checkForThreadDeath(t);
      LOG.logDebug(t.getMessage(), t);
      return msg;
    }
  }

  /**
   * Builds formatted values if necessary. Does not support arrays of arrays.
   * 
   * @param value The raw value.
   * @return An object array or if the value was not an array, an object array of length one.
   */
  private Object[] formatValues(Object value)
  {
    // Only object arrays are supported; a primitive array such as int[] fails this cast.
    if (value != null && value.getClass().isArray())
    {
      Object[] values = (Object[]) value;
      Object[] ret = new Object[values.length];
      for (int i = 0; i < values.length; i++)
      {
        ret[i] = formatValue(values[i]);
      }
      return ret;
    }
    else
    {
      return new Object[] { formatValue(value) };
    }

  }

  /**
   * Formats non-attribute values. Currently formats only dates and numbers; all other values are returned unchanged.
   * 
   * @return A formatted object.
   */
  private Object formatValue(Object value)
  {
    if (value == null)
    {
      return "";
    }
    // Without a locale, dates and numbers pass through unformatted, and MessageFormat applies its
    // own default formatting.
    if (_locale != null)
    {
      if (value instanceof Date)
      {
        return _locale.formatDate((Date) value);
      }

      if (value instanceof Number)
      {
        // Numbers are widened to double, so very large long values can lose precision.
        return _locale.formatNumber(((Number) value).doubleValue());
      }
    }

    return value;
  }

  /**
   * Increments a date.
   * 
   * @param inDate The date to increment; the current date is used if null.
   * @param incrementValue The number of days to add.
   * @return Date incremented by the given number of days.
   */
  public String incrementDateParameter(java.sql.Date inDate, int incrementValue)
  {
    Date jDate;
    if (inDate != null)
    {
      jDate = new Date(inDate.getTime());
    }
    else
    {
      jDate = new Date();
    }
    Calendar cal = new GregorianCalendar();
    cal.setTime(jDate);
    // A negative increment moves backwards; e.g. 02/28 plus 2 days gives 03/01 in a non-leap year.
    cal.add(Calendar.DATE, incrementValue); // Add the given number of days to date
    synchronized (sdf)
    {
      return sdf.format(cal.getTime()); // Return in string format
    }
  }

  /**
   * Report Util function to wrap date formatting
   * @param inDate java.sql.Date
   * @return String with formatted date
   */
  public String formatDate(java.sql.Date inDate)
  {
    if (inDate == null)
    {
      return null;
    }

    synchronized (sdf)
    {
      return sdf.format(inDate);
    }
  }

  /**
   * Name of each content type is kept in the table as a constant. Only way to retrieve it's translated value is to traverse all the extensions to find out
   * 
   */
  public String translateContentType(String typeLabel)
  {
    // For the latest generation of content data where name field is correctly prefixed with resource bundle
    String translatedTypeName = translate("lrn_standard_reports", typeLabel);
    // A result equal to the label is treated as "not found" and falls through to the extension
    // search.
    if (!translatedTypeName.equals(typeLabel))
    {
      return translatedTypeName;
    }
    // For the earlier data where bundle prefix is not included in the name
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // The cache key includes the current locale so each language caches separately; e.g. a label
    // with locale en_US becomes label + "en_US".
    String cacheKey = typeLabel + locale.getLocale();
    translatedTypeName = _translatedStringCache.get(cacheKey);
    if (translatedTypeName != null)
    {
      return translatedTypeName;
    }

    @SuppressWarnings("unchecked")
    Collection<AlignmentServiceExtension> extensionService = ExtensionRegistryFactory.getInstance().getExtensions(
        ALIGNMENT_EXTENSION_POINT);

    Iterator<AlignmentServiceExtension> it = extensionService.iterator();
    while (it.hasNext())
    {
      AlignmentServiceExtension extension = it.next();
      for (DataType type : extension.getSupportedDataTypes())
      {
        if (type.toString().equals(typeLabel))
        {
          translatedTypeName = extension.translateContentType(type);
          // Null translations are not cached, so a label with no translation repeats the full
          // extension scan on each call.
          if (translatedTypeName != null)
          {
            _translatedStringCache.put(cacheKey, translatedTypeName);
            return translatedTypeName;
          }
        }
      }
    }

    return typeLabel;
  }

  public String createUrlForSessionPath(String path)
  {
    if (StringUtil.isEmpty(path))
    {
      throw new IllegalArgumentException(path);
    }

    final File localFile = new File(FileUtil.formatPath(path));
    final SessionFileManager mgr = (SessionFileManager) FileSystemServiceFactory.getInstance().getFileManager(
        BbSessionImpl.DATA_TYPE);

    try
    {
      // The URL path combines the session web root, the session key from the current context, and
      // the file's parent directory and file name; a path with no parent directory fails here and
      // is rethrown wrapped.
      final String relativePath = ResourceUtil.normalizeResourceLocation(mgr.getWebRootDirectory(), (String) ContextManagerFactory.getInstance().getContext()
          .getAttribute(REPORT_SESSION_KEY), localFile.getParentFile().getName(), localFile.getName());

      return UrlUtil.calculateFullUrl(relativePath, _pReport.getServerName());
    }
    catch (Exception e)
    {
      String msg = String.format("Failure generating session path for [%s]", path);
      throw new NestedRuntimeException(msg, e);
    }
  }

  /**
   * To start weekly report on first date defined on localized file
   */
  public static int getFirstDayOfWeek()
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    BbResourceBundle localeBundle = bundleMgr.getBundle("LocaleSettings", locale.getLocale());

    String firstDayOfWeek = localeBundle.getString("LOCALE_SETTINGS.FIRST_DAY_OF_WEEK.03207");

    // The locale bundle value must be a plain integer, otherwise NumberFormatException is thrown.
    return Integer.valueOf(firstDayOfWeek);
  }

  /**
   * To display weekly report on the day of week names short version defined on localized file
   */
  public static String[] getShortWeekDays()
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    BbResourceBundle localeBundle = bundleMgr.getBundle("LocaleSettings", locale.getLocale());

    String days = localeBundle.getString("LOCALE_SETTINGS.DAY_SHORT.02097");

    // Day names are split on whitespace into a fixed 7-slot array; fewer tokens leave null entries
    // and more than seven throw ArrayIndexOutOfBoundsException.
    StringTokenizer st = new StringTokenizer(days);
    String[] defaultDayNames = new String[WEEK_DAY_COUNT];
    int j = 0;
    while (st.hasMoreTokens())
    {
      defaultDayNames[j] = st.nextToken();
      j++;
    }

    return defaultDayNames;
  }

  /**
   * Utility function to localize date
   * @param inputDate Date
   * @return String
   */
  public String localizeDate(Date inputDate)
  {
    // Requires a locale; a null locale given to the constructor causes a NullPointerException here
    // and in the name methods below.
    return _locale.formatDate(inputDate);
  }

  /**
   * Format name as a String based on locale.
   * @param givenName first name
   * @param middleName middle name
   * @param familyName last name
   * @param title title
   * @param otherName other name
   * @param nameSuffix name suffix
   * @param formattingStyle one of the Name enumeration strings
   * @return name as a String
   */
  public String formatName(String givenName, String middleName, String familyName, String title, String otherName, String nameSuffix, String formattingStyle)
  {
    return (_locale.formatName(givenName, middleName, familyName, title, otherName, nameSuffix,
        (BbLocale.Name) BbLocale.Name.fromFieldName(formattingStyle, BbLocale.Name.class)));
  }

  /**
   * Format name and id as a String based on locale.
   * @param id object id
   * @param givenName first name
   * @param middleName middle name
   * @param familyName last name
   * @param title title
   * @param otherName other name
   * @param nameSuffix name suffix
   * @param formattingStyle one of the Name enumeration strings
   * @return the formatted name paired with the id
   */
  public String formatNameWithId(String id, String givenName, String middleName, String familyName, String title, String otherName, String nameSuffix,
      String formattingStyle)
  {
    String name = _locale.formatName(givenName, middleName, familyName, title, otherName, nameSuffix,
        (BbLocale.Name) BbLocale.Name.fromFieldName(formattingStyle, BbLocale.Name.class));

    // The name and id are combined with the common "pair in parentheses" message.
    return _commonBundle.getString("common.pair.paren", name, id);
  }

  /**
   * Get the sort column format syntax specified for the current locale
   * @return the database column used for name sorting
   */
  public String getNameFieldSortColumn()
  {
    return _locale.getNameFieldSort().getDatabaseColumn();
  }

  /**
   * Calculates Krippendorffs Alpha to prove rater reliability
   * @param ratings
   * @return the Krippendorffs Alpha Value
   */
  public float calculateKrippendorffsAlpha(float[][] ratings)
  {
    final RaterStatisticCalculator calculator = RaterStatisticCalculatorFactory.getInstance("KrippendorffsAlpha");
    return calculator.calculate(ratings);
  }
}
