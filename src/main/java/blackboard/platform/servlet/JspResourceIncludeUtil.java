package blackboard.platform.servlet;

import blackboard.data.course.Course;
import blackboard.db.BbDatabase;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.RequestContext;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.resource.BbProperties;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CdnUtil;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.singleton.Singleton;
import blackboard.util.singleton.SingletonManager;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.hash.PrimitiveSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * The JspResourceIncludeUtil enables tags to specify what resources need to be included in a page (CSS, JS, HTML, etc.)
 * in a centralized fashion.
 * <p>
 * JspResourceIncludeUtil is designed to be single use per page.
 * </p>
 * <p>
 * Usage:
 * 
 * <pre>
 * <code>
 * // in a tag we would get the JspResourceIncludeUtil using the static getThreadInstance method.
 * // We then tell the JspResourceIncludeUtil what JS/CSS/whatever is needed for this page:
 * JspResourceIncludeUtil jspIncudeUtil = JspResourceIncludeUtil.getThreadInstance();
 * jspIncudeUtil.addJsFile(&quot;/some/js/file.js&quot;);
 * </code>
 * </pre>
 * 
 * Our JspResourceIncludeUtil object would now contain a record of all the JS to be included in the page. In the page
 * template we can fetch the JS from the JspResourceIncludeUtil like so:
 * 
 * <pre>
 * <code>
 * JspResourceIncludeUtil jspIncudeUtil = JspResourceIncludeUtil.getThreadInstance();
 * Map&lt;String, String&gt; scripts = jspIncudeUtil.getJsFiles();
 * </code>
 * </pre>
 * 
 * <p>
 * Tags can obtain the JspResourceIncludeUtil object in use by calling
 * {@code JspResourceIncludeUtil.getThreadInstance()}.
 * </p>
 * <p>
 * Under the hood, the JspResourceIncludeUtil object is stored within a {@link ThreadLocal}. A thread that has no
 * instance yet gets a new, disabled one.
 * </p>
 * <p>
 * JspResourceIncludeUtil does not provide a clear() method - set or restore a fresh JspResourceIncludeUtil instance for
 * child threads to prevent "double use" of JspResourceIncludeUtil:
 * </p>
 * <pre>
 * <code>
 * // main thread logic
 * JspResourceIncludeUtil jspIncudeUtil = JspResourceIncludeUtil.getThreadInstance();
 * if(jspIncudeUtil.isEnabled()){
 *  // do something with jspIncudeUtil
 * }
 * 
 * // child thread logic
 * final JspResourceIncludeUtil childThreadJspIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
 * JspResourceIncludeUtil.releaseThreadInstance();
 * Future future = ThreadUtils.trustedTask(new Runnable(){
 *  public void run(){
 *   // set the main thread include util for this child thread
 *   JspResourceIncludeUtil.restoreThreadInstance(childThreadJspIncludeUtil);
 *   // do something with restored childThreadJspIncludeUtil;
 * 
 *   // release the ThreadLocal instance for this child thread
 *   JspResourceIncludeUtil.releaseThreadInstance();
 *  }
 * });
 * </code>
 * </pre>
 */
public class JspResourceIncludeUtil
{
  /**
   * Helpers for the ajax mode request parameter. If the request parameter is provided, then the JSP brings
   * back only the html which is present in the <bbui:listAjaxMode> tag.
   */
  public static class AjaxUtil {
    // Name of the request parameter which contains the ID
    // of the holder <bbui> tag.
    public static final String AJAX_MODE = "ajaxMode";

    // comments used to identify start of specific holder <bbui> tags
    public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART1 = "TEXT"+ "--";
    public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART2 = ">";
    public static final String LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT = LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART1 + LIST_AJAX_MODE_SUFFIX_MARQUEE_TEXT_PART2;

    public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT_PART1 = "<";
    public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT_PART2 ="!--START";
    public static final String LIST_AJAX_MODE_START_MARQUEE_TEXT = LIST_AJAX_MODE_START_MARQUEE_TEXT_PART1 + LIST_AJAX_MODE_START_MARQUEE_TEXT_PART2;

    public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT_PART1 = "<";
    public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT_PART2 = "!--END";
    public static final String LIST_AJAX_MODE_END_MARQUEE_TEXT = LIST_AJAX_MODE_END_MARQUEE_TEXT_PART1 + LIST_AJAX_MODE_END_MARQUEE_TEXT_PART2;

    /**
     * Denotes whether this page was requested with a non-empty <code>ajaxMode</code> request parameter.
     * <code>ajaxMode</code> is the ID (in string format) of the <code>bbui:list</code> tag in use on a page.
     *
     * @param request
     *
     * @return whether ajax mode is in use
     */
    public static boolean isPageRequestInAjaxMode(HttpServletRequest request)
    {
      String paramValue = UrlUtil.getRequestParameter(request, AJAX_MODE);
      return StringUtil.notEmpty(paramValue);
    }

    /**
     * The ID, as a string, of the bbui tag in use on the page.
     *
     * @param request
     *
     * @return the bbui tag ID, or null if the parameter is empty
     */
    public static String getWidgetIdInAjaxMode(HttpServletRequest request)
    {
      String paramValue = UrlUtil.getRequestParameter(request, AJAX_MODE);
      String result = null;
      if(StringUtil.notEmpty(paramValue))
      {
        result = paramValue;
      }
      return result;
    }
  }

  // The per-thread JspResourceIncludeUtil object for the current request.
  private static final ThreadLocal<JspResourceIncludeUtil> THREAD_INSTANCE = new ThreadLocal<JspResourceIncludeUtil>();

  private static final String ERROR_MSG = "JspResourceIncludeUtil is disabled - Check: \na) that this JSP has a top-level page tag, \nb) that this JSP doesn't have more than one top-level page tag, \nc) that a tag which uses this util is not used outside of the page-level tag.";

  /**
   * Do not render the widget on a request in which the JspResourceIncludeUtil is set to ajaxMode=true
   * but the widget ID was not set in this request
   */
  private String _widgetIdInAjax;

  private static String STATIC_RESOURCE_VERSION = null;
  /************************************************************************
   * Private instance local variables
   ************************************************************************/
  // Stores strings like /ui/styles/grading.css
  private final Map<String, String> _cssFiles;


  // Stores all JS files to be included on the HTML page, keyed by the given path; the value is the
  // versioned URL (or a group name for grouped files).
  private final Map<String, String> _jsFiles;

  //Stores javascript that can be grouped.
  private final Map<String, Set<String>> _jsFileGroups;
  // Stores message key/value pairs for localization.
  private final Map<String, String> _jsMessages;
  // Stores all the HTML snippets that need to be inserted into the head or body.
  private final Map<String, HtmlSnippet> _htmlSnippets;
  // Stores onLoad javascript snippets.
  private final List<String> _onLoadJsSnippets;
  private final Map<String,List<String>> _ajaxRequestJsSnippets;
  private final Map<String, List<String>> _onRemoveObjectJsSnippets;
  // Static strings of javascript which needs to be rendered within the body onLoad method.
  private final List<String> _onLoadJsSnippetsNotInDWRBatch;
  // Used to store given javascript strings which will be output in the page in script tags.
  private final List<String> _jsBlocks;

  // Temporary storage for generated JsResource code blocks.
  private final List<String> _jsResourceBlocks;

  // Used to store given css strings which will be output in the page in style tags.
  private final List<String> _cssBlocks;

  private final Map<String, String> _onLoadUniqueJsSnippets;

  // Static resource version appended to resource URLs.
  private final String _version;

  /**
   * Name of the global JS group.
   */
  public static final String GLOBAL_JS_GROUP = "global";

  /**
   * the JS cache directory
   */
  public static final String JS_CACHE_DIR = "groupjs";

  private static final String WEBAPPS_STRING = "/webapps/";
  private static final String DWR_OPEN_STRING = "dwr_open";
  private static final String PLUGIN_STRING = "plugins";
  private static final String JAVASCRIPT_STRING = "/javascript/";

  private static boolean _error;

  static
  {
    // Runs once per class load, so cached group files are deleted before this JVM serves any
    // grouped script. If deletion fails, _error switches grouping off for the life of the class.
    clearJsFileCache();
  }

  /**
   * Whether resources may be added to this instance.
   */
  private boolean _enabled;

  private boolean _inAjaxMode;

  /**
   * Whether the JS resource blocks and groups have been generated for this instance.
   */
  private boolean _jsFilesGenerated;

  /**
   * Initializes this instance.
   */
  private JspResourceIncludeUtil()
  {
    this(false, getStaticResourceVersion());
  }

  /**
   * Constructor used for merging objects and testing.
   *
   * @param enabled whether this instance is enabled
   * @param staticResourceVersion static resource version appended to resource locations
   */
  protected JspResourceIncludeUtil(boolean enabled, String staticResourceVersion)
  {
    _enabled = enabled;
    _jsFiles = new LinkedHashMap<String, String>();
    _jsFileGroups = new LinkedHashMap<String, Set<String>>();
    _cssFiles = new LinkedHashMap<String, String>();
    _jsMessages = new LinkedHashMap<String, String>();

    _onLoadJsSnippets = new ArrayList<String>();
    _onLoadUniqueJsSnippets = new LinkedHashMap<String, String>();
    _ajaxRequestJsSnippets = new LinkedHashMap<String,List<String>>();
    _onRemoveObjectJsSnippets = new LinkedHashMap<String,List<String>>();
    _onLoadJsSnippetsNotInDWRBatch = new ArrayList<String>();

    _htmlSnippets = new LinkedHashMap<String, HtmlSnippet>();

    _jsBlocks = new ArrayList<String>();
    _jsResourceBlocks = new ArrayList<String>();
    _cssBlocks = new ArrayList<String>();

    _version = staticResourceVersion;
    _inAjaxMode = false;
    _widgetIdInAjax = null;
  }

  /**
   * Returns the thread-local JspResourceIncludeUtil object.
   *
   * @return an include util
   */
  public static JspResourceIncludeUtil getThreadInstance()
  {
    // A thread with no instance gets a disabled one, so adds on it throw until a page tag enables
    // it.
    JspResourceIncludeUtil instance = THREAD_INSTANCE.get();
    if(instance == null)
    {
      instance = new JspResourceIncludeUtil();
      THREAD_INSTANCE.set(instance);
    }
    return instance;
  }

  /**
   * Explicitly set a JspResourceIncludeUtil object for use in this thread.
   *
   * @param instance
   *          JspResourceIncludeUtil the instance to set
   */
  public static void restoreThreadInstance(JspResourceIncludeUtil instance)
  {
    THREAD_INSTANCE.set(instance);
  }

  /**
   * Unset JspResourceIncludeUtil for this thread context.
   */
  public static void releaseThreadInstance()
  {
    // Pooled request threads would otherwise keep the previous request's resources.
    THREAD_INSTANCE.remove();
  }

  /**
   * Returns the static resource version. The static resource version is used to append version numbers to scripts, css,
   * images, etc. so that stale changes are not cached: when a new version number is shipped down, the old versions
   * are invalidated.
   *
   * @return the version.
   */
  public static String getStaticResourceVersion()
  {
    // Lazily computed without synchronization; concurrent first calls may each compute it, which
    // yields the same value if the configuration is unchanged.
    if(STATIC_RESOURCE_VERSION == null)
    {
      STATIC_RESOURCE_VERSION = AccessController.doPrivileged(new PrivilegedAction<String>()
      {
        public String run()
        {
        String result = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.version.number");

        String additionalVersion = null;

        try
        {
          Properties staticResourceProperties = new Properties();
          FileInputStream fis = null;
          try
          {
            // Reads an extra version suffix from config/internal/bb-static-resource.properties
            // under the Blackboard directory. A missing or unreadable file is logged and the base
            // version is kept.
            fis = new FileInputStream(new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "config/internal/bb-static-resource.properties"));

            staticResourceProperties.load(fis);

            additionalVersion = staticResourceProperties.getProperty("version");
          }
          finally
          {
            IOUtil.silentClose(fis);
          }
        }
        catch(Exception e)
        {
          LogServiceFactory.getInstance().logError("Could not load bb-static-resource.properties", e);
        }

        // A suffix of "0" or an empty one is ignored; otherwise base "X" and suffix "2" give
        // "X-2".
        if(StringUtil.notEmpty(additionalVersion) && !"0".equals(additionalVersion))
        {
          result = String.format("%s-%s", result, additionalVersion);
        }
        return result;
        }
      });
    }

    return STATIC_RESOURCE_VERSION;
  }

  /**
   *
   * Build a JS snippet based on an input string. Placeholders look like the following: {0}, {1}, ...
   *
   * @param templatedSnippet
   *          the string with the given parameters inline
   * @param args
   *          the values substituted for the placeholders
   *
   * @return A String containing the result of the processing
   */
  public static String generateJsSnippet(String templatedSnippet, String... args)
  {
    String resultSnippet = templatedSnippet;

    for(int i = 0; i < args.length; i++)
    {
      String arg = args[i];
      if(arg == null)
      {
        arg = "";
      }

      // The argument is quoted so '$' and '\' in it are taken literally by replaceAll rather than
      // as group references.
      String finalArg = Matcher.quoteReplacement(arg);
      // Every occurrence of "{i}" is replaced, one index at a time, so an argument that itself
      // contains "{1}" may be replaced again by a later index.
      resultSnippet = resultSnippet.replaceAll("\\{" + i + "\\}", finalArg);
    }

    // A trailing semicolon is added if missing, so snippets can be joined without breaking
    // statements.
    if(!resultSnippet.trim().endsWith(";"))
    {
      resultSnippet = resultSnippet + ";";
    }

    return resultSnippet;
  }

  /**
   * Removes all group cache files
   */
  public static void clearJsFileCache()
  {
    AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
      @Override
      public Object run()
      {
        try
        {
          boolean isGrouped = shouldGroupJavascriptFiles();
          if(isGrouped)
          {
            File jsCacheDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), JS_CACHE_DIR);

            if(jsCacheDir.exists())
            {
              if(!FileUtil.delete(jsCacheDir))
              {
                throw new IOException("Error deleting JS dir: \"" + jsCacheDir + "\"");
              }
            }
          }
        }
        catch(Exception e)
        {
          _error = true;

          LogService log = LogServiceFactory.getInstance();
          log.logError("Couldn't clear out JavaScript cache", e);
        }

        return null;
      }
    });
  }

  /**
   * Javascript files are only grouped when the cache could be cleared and when the
   * config variable bbconfig.group.javascript.files is true
   *
   * @return true if group javascript files is enabled, false otherwise
   */
  private static boolean shouldGroupJavascriptFiles()
  {
    ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
    // Grouping needs both the configuration flag and a successful cache clear at class load.
    return Boolean.parseBoolean(configSvc.getBbProperty("bbconfig.group.javascript.files", "false")) && !isError();
  }

  /**
   *
   * @return true if there was an error while clearing the cache
   */
  private static boolean isError()
  {
    return _error;
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  /**
   * Returns the JS file groups. If a file is in a group - it shouldn't be added to the set of js {@link #getJsFiles()}
   *
   * @return the groups of JS files
   */
  public Map<String, Set<String>> getJsFileGroups()
  {
    return _jsFileGroups;
  }

  /**
   * Returns the JS files
   *
   * @return the JS files
   */
  public Map<String, String> getJsFiles()
  {
    // The resource blocks are collected before grouping replaces member URLs with the grouped file
    // URL, so they come from the individual files. They are generated only on the first call, so
    // repeated calls return the same result.
    if(!_jsFilesGenerated)
    {
      _jsFilesGenerated = true;
      generateJsResourceBlocks();

      generateJsGroups();
    }

    return _jsFiles;
  }

  /**
   * Collects the resource script blocks for the added JS files.
   */
  private void generateJsResourceBlocks()
  {
    for(Entry<String, String> scriptEntry : _jsFiles.entrySet())
    {
      String resourceScriptBlock = JsResource.getResourcesScriptBlock(scriptEntry.getValue());

      if(StringUtil.notEmpty(resourceScriptBlock))
      {
        _jsResourceBlocks.add(resourceScriptBlock);
      }
    }
  }

  /**
   * Runs through the available groups and generates the single javascript file
   */
  private void generateJsGroups()
  {
    boolean shouldGroup = shouldGroupJavascriptFiles();
    if(shouldGroup && !_jsFileGroups.isEmpty())
    {
      for(Entry<String, Set<String>> jsGroup : _jsFileGroups.entrySet())
      {
        Map<String, String> originalJsFiles = new LinkedHashMap<String, String>();
        // Each group gets a fresh snapshot of the current _jsFiles, so a failed group rolls back
        // only its own changes and keeps the groups already generated.
        originalJsFiles.putAll(_jsFiles);

        boolean success = generateSingleJsGroup(jsGroup);

        //restore the original jsFiles collection if a single group was not generated (the cache is not working properly)
        if(!success)
        {
          // On failure the group's placeholder key is dropped, while the member files stay in
          // place from the snapshot, so the page falls back to loading them one by one.
          originalJsFiles.remove(jsGroup.getKey());

          _jsFiles.clear();
          _jsFiles.putAll(originalJsFiles);
        }
      }
    }

  }

  /**
   * Generates a single grouped js javascript
   *
   * @param jsGroup the js group
   * @return true if the js file was generated correctly
   */
  private boolean generateSingleJsGroup(Entry<String, Set<String>> jsGroup)
  {
    //extract file names
    StringBuilder fileNames = new StringBuilder();
    final List<String> jsPaths = new ArrayList<String>();

    for(String jsFile : jsGroup.getValue())
    {
      // Members are removed from _jsFiles so they are not loaded a second time next to the grouped
      // file. A member missing from _jsFiles adds nothing to the name or content.
      String jsFileUrl = _jsFiles.remove(jsFile);

      if(jsFileUrl != null)
      {
        fileNames.append(jsFileUrl);
        jsPaths.add(jsFileUrl);
      }
    }

    //create cache directory
    File cacheDir;
    try
    {
      cacheDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), JS_CACHE_DIR);

    }
    catch(Exception e)
    {
      LogService log = LogServiceFactory.getInstance();
      log.logDebug("Couldn't cache JavaScript", e);
      return false;
    }

    //create the cache file
    String cachedFileName = SecurityUtil.getHashValue(fileNames.toString()) + ".js";
    final File cacheFile = new File(cacheDir, cachedFileName);

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run() throws Exception
        {
          createGroupedJsFile(jsPaths, cacheFile);
          return null;
        }

      });
    }
    catch(Exception e)
    {
      LogService log = LogServiceFactory.getInstance();
      log.logDebug("Couldn't cache JavaScript", e);
      return false;
    }

    //add the file to _jsFiles, so it can be inserted in the page template
    _jsFiles.put(jsGroup.getKey(),
        String.format("/%s/%s?v=%s", JS_CACHE_DIR, cachedFileName, _version));
    return true;
  }

  /**
   * Generates a single js file from a groupId and js file listing
   * @param jsPaths the js paths within the current application
   * @param cacheFile the output file
   * @throws Exception if an exception occured while trying to create the single javascript file
   */
   private void createGroupedJsFile(List<String> jsPaths, File cacheFile) throws Exception
  {
    // An existing cache file is reused as it is; only clearJsFileCache at class load or a name
    // change causes regeneration.
    if(!cacheFile.exists())
    {
      //create cache directory
      File cacheDir = cacheFile.getParentFile();
      if(!cacheDir.exists() && !cacheDir.mkdirs())
      {
        throw new IOException("Couldn't create cache directory: \"" + cacheDir + "\"");
      }

      Singleton lock = null;
      FileChannel source = null;
      FileChannel destination = null;
      try
      {
        // The lock is keyed on a hash of the file path, so requests writing the same group file at
        // the same time are serialized, while different groups proceed in parallel.
        String uniqueId = SecurityUtil.getHashValue(cacheFile.getAbsolutePath());
        lock = SingletonManager.getInstance(uniqueId);

        // A request that fails to get the lock fails its group, which then falls back to
        // individual files instead of waiting.
        if(!lock.isLockGranted())
        {
          String msg = "Failed to get lock on " + cacheFile.getAbsolutePath();
          LogService logSvc = LogServiceFactory.getInstance();
          logSvc.logDebug(msg);
          throw new IOException(msg);
        }

        //isLockGranted() is true here
        if(cacheFile.exists())
        {
          return;
        }
        File tempFile = new File(cacheFile.getParentFile(), cacheFile.getName() + ".tmp");
        try
        {
          destination = new FileOutputStream(tempFile).getChannel();
          long position = 0;
          for(String url : jsPaths)
          {
            File originalJsFile = new File(calculateAbsoluteJsFilePath(url));

            try
            {
              FileInputStream fis = new FileInputStream(originalJsFile);
              source = fis.getChannel();
              // Each source is appended at the running offset, so the files are concatenated in
              // group order with no separator between them.
              destination.transferFrom(source, position, source.size());
              position += source.size();
            }
            catch(Exception e)
            {
              LogService log = LogServiceFactory.getInstance();
              log.logWarning("Problem loading JavaScript file at: " + url + " absolute path: " + originalJsFile.getAbsolutePath(), e);
              throw e;
            }
            finally
            {
              IOUtil.silentClose(source);
            }
          }
          //explicitly set the last time modified of the file to 0
          if(!tempFile.setLastModified(0))
          {
            String msg = "Could not set the last modified date of the cached JS file \"%s\". This may have an adverse HTTP performance impact.";
            LogService log = LogServiceFactory.getInstance();
            log.logWarning(String.format(msg, cacheFile.toString()));
          }
          destination.close();
          if(!tempFile.renameTo(cacheFile))
          {
            throw new IOException("Couldn't move cached JavaScript file into place: \"" + cacheFile + "\"");
          }
        }
        catch(Exception e)
        {
          LogService log = LogServiceFactory.getInstance();
          log.logError("Couldn't generate group cache JavaScript file: \"" + cacheFile + "\"", e);

          // A partly written temporary file is removed so it does not linger in the cache
          // directory.
          if(tempFile.exists() && !tempFile.delete())
          {
            log.logError("Couldn't delete corrupt cached JavaScript file: \"" + tempFile + "\"");
          }

          throw e;
        }
        finally
        {
          IOUtil.silentClose(destination);
        }
      }
      finally
      {
        // The lock is released only if this request holds it, so a request that failed to get it
        // never removes another holder's lock.
        if(lock != null && lock.isLockGranted())
        {
          lock.close();
          lock.removeLock();
        }
      }
    }
  }


  /**
   * Convert given link to a JS file and return absolute location on disk
   *
   * @param relativeUrl context specific url
   * @return absolute path to given context specific url
   */
  private static String calculateAbsoluteJsFilePath(String relativeUrl) throws FileSystemException
  {
    StringBuilder fullPath = new StringBuilder();
    // Every URL passed here was built by addJsFile, so it always carries "?v=" or "&v="; the
    // version suffix is cut at "?v=" to get the file path. A URL that only has "&v=" makes indexOf
    // return -1 and substring throw.
    String url = relativeUrl.substring(0, relativeUrl.indexOf("?v="));

    if(url.indexOf(JAVASCRIPT_STRING) == 0)
    {
      FileSystemService fileSystemService = FileSystemServiceFactory.getInstance();
      //get the docs folder
      fullPath.append(fileSystemService.getDocsDirectory()).append(url);
    }
    else if(url.contains(WEBAPPS_STRING))
    {
      // For "/webapps/foo/js/a.js" the text after "/webapps/" is "foo/js/a.js", and cutting at the
      // first '/' gives the project name "foo".
      String appProjectName = url.substring(url.indexOf(WEBAPPS_STRING) + WEBAPPS_STRING.length());
      appProjectName = appProjectName.substring(0, appProjectName.indexOf('/'));
      PlugInManager pluginManager = PlugInManagerFactory.getInstance();
      PlugIn plugIn = pluginManager.getPlugIn(WEBAPPS_STRING + appProjectName);
      //need plugin location projectname location, so that we can strip it off url to retrieve location of js file within plugin directory
      String jsFilePath = url.substring(url.indexOf(appProjectName) + appProjectName.length() + 1);
      boolean found = false;

      //check if it's a plugin
      if(plugIn != null)
      {
        fullPath.append(pluginManager.getPlugInDir(plugIn));
        fullPath.append("/webapp/");
        fullPath.append(jsFilePath);
        File file = new File(fullPath.toString());
        found = file.exists();

      }

      //otherwise, check if it's an out of the box thing
      if(!found)
      {

        HttpServletRequest request = ContextManagerFactory.getInstance().getContext().getRequest();
        if(request == null)
        {
          throw new IllegalArgumentException("current context doesn't have an associated request");
        }
        String appRoot = request.getServletContext().getRealPath("/");

        // When the running application root is itself a plugin directory and the URL names the
        // default instance, the file is resolved against that root; otherwise it is resolved
        // against the Blackboard directory with the full URL.
        if(appRoot.contains(PLUGIN_STRING) && StringUtil.indexOfIgnoreCase(url, BbDatabase.getDefaultInstanceName()) >= 0)
        {
          fullPath.append(appRoot);
          fullPath.append(jsFilePath);

        }
        else
        {
          ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();
          fullPath.append(configSvc.getBlackboardDir()).append(url);
        }
      }

    }
    else
    {
      throw new IllegalArgumentException("unsupported url " + relativeUrl);
    }

    return fullPath.toString();
  }


  /**
   * Returns the CSS files
   *
   * @return the CSS files
   */
  public Map<String, String> getCssFiles()
  {
    return _cssFiles;
  }

  /**
   * Returns the print.css URL.
   *
   * @return the print.css URL
   */
  public String getPrintCssFile()
  {
    StringBuilder printCssFile = new StringBuilder(CdnUtil.getCdnURL("/ui/styles/print.css"));
    printCssFile.append("?v=").append(_version);
    return printCssFile.toString();
  }

  /**
   * Returns the message bundle in a Map
   *
   * @return the message bundle in a Map
   */
  public Map<String, String> getJsMessages()
  {
    return _jsMessages;
  }

  /**
   * Returns the HTML snippets in a Map
   *
   * @return the HTML snippets in a Map
   */
  public Map<String, HtmlSnippet> getHtmlSnippets()
  {
    return _htmlSnippets;
  }

  public List<String> getOnLoadUniqueJsSnippets()
  {
    return new ArrayList<String>(_onLoadUniqueJsSnippets.values());
  }

  /**
   * Returns the list of javascript snippets that are to be wrapped within the DWR batch
   *
   * @return the list of javascript snippets that are to be wrapped within the DWR batch
   */
  public List<String> getOnLoadJsSnippets()
  {
    return _onLoadJsSnippets;
  }

  /**
   * Returns the list of javascript snippets that are to be wrapped within the DWR batch for the given widget ID
   *
   * @param widgetId the ID of the widget
   *
   * @return the list of javascript snippets that are to be wrapped within the DWR batch
   */
  public List<String> getAjaxRequestJsSnippets(String widgetId)
  {
    return _ajaxRequestJsSnippets.get(widgetId);
  }

  /**
   * Returns the list of javascript snippets to be run on a removed object
   *
   * @param widgetId the key to get JavaScript snippets for
   *
   * @return the list of javascript snippets
   */
  public List<String> getOnRemoveObjectJsSnippets(String widgetId)
  {
    return _onRemoveObjectJsSnippets.get(widgetId);
  }

  /**
   * Returns the static list of javascript snippets
   *
   * @return the static list of javascript snippets
   */
  public List<String> getOnLoadJsSnippetsNotInDWRBatch()
  {
    return _onLoadJsSnippetsNotInDWRBatch;
  }

  /**
   * Returns the JS blocks stored in a collection
   *
   * @return all JS blocks
   */
  public List<String> getJsBlocks()
  {
    return _jsBlocks;
  }

  /**
   * Returns the generated JsResource blocks stored in a collection
   *
   * @return all JsResource blocks
   */
  public List<String> getJsResourceBlocks()
  {
    return _jsResourceBlocks;
  }

  /**
   * Returns the style blocks stored in a collection
   *
   * @return all style blocks
   */
  public List<String> getCssBlocks()
  {
    return _cssBlocks;
  }

  /**
   * Set whether this instance is enabled or not.
   *
   * @param enabled
   */
  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }


  /**
   * For MFE that only want to show a part of the widget
   *
   */
  public boolean isInAjaxMode()
  {
    return _inAjaxMode;
  }

  /**
   * Determines whether this page will load in ajax mode or not. If this is set to true
   * the caller of the page must supply the {@code #AjaxUtil.AJAX_MODE} request parameter.
   *
   * @param inAjaxMode whether this page is rendering in ajax mode.
   */
  public void setInAjaxMode(boolean inAjaxMode)
  {
    _inAjaxMode = inAjaxMode;
  }

  /**
   * Sets the widgetId if it hasn't been set already.
   *
   * @param widgetRenderedInAjax
   */
  public void setWidgetIdInAjax(String widgetRenderedInAjax)
  {
    // The first widget id wins until unSetWidgetRenderedInAjax clears it.
    if(_widgetIdInAjax == null)
    {
      _widgetIdInAjax = widgetRenderedInAjax;
    }
  }

  public void unSetWidgetRenderedInAjax()
  {
    if(_widgetIdInAjax != null)
    {
      _widgetIdInAjax = null;
    }
  }

  /**
   *
   * This logic is used for <bbui:listAjaxMode>. It tells the caller whether the html or javascript included in
   * <bbui:listAjaxMode> needs to be rendered.
   *
   *
   * @return true if this page is not in ajax mode, or if page is in ajax mode and the widget id
   * is specified
   */
  public boolean renderWidget()
  {
    //once we are in Ajax Mode, only widgets with an id set are rendered
      return (!_inAjaxMode ||
      (_inAjaxMode && _widgetIdInAjax != null));



  }

  /**
   * Returns whether or not widget id is set. This is used for
   * <bbui:listAjaxMode>.
   */
  public boolean widgetIdInAjaxSet()
  {
    return _widgetIdInAjax != null;
  }

  /**
   * Add a CSS file location.
   *
   * @param path
   *          valid URL to CSS file location
   */
  public void addCssFile(String path)
  {
    addCssFile(path, null);
  }

  /**
   *
   * Add a CSS file location. This appends the CSS file path AFTER the previously added CSS file.
   *
   * @param path
   *          the path to be added
   * @param immediatelyAfterCss
   *          a reference to the previously added CSS file to be appended after.
   */
  public void addCssFileAfterAnother(String path, String immediatelyAfterCss)
  {
    Preconditions.checkArgument(StringUtil.notEmpty(path));

    checkEnabled();

    // Rebuilds the ordered map so the new path can be placed right after immediatelyAfterCss in
    // insertion order.
    Map<String, String> previousCssFiles = Maps.newLinkedHashMap(_cssFiles);
    _cssFiles.clear();

    for(Entry<String, String> cssEntry : previousCssFiles.entrySet())
    {
      final String key = cssEntry.getKey();
      final String value = cssEntry.getValue();

      _cssFiles.put(key, value);

      if(StringUtil.isEqual(key, immediatelyAfterCss))
      {
        // The addCssFile below then runs again for the same key; a LinkedHashMap keeps the
        // original position when a key is put again, so the file stays after the anchor. If there
        // is no anchor, the file goes at the end.
        addCssFile(path);
      }
    }

    addCssFile(path);
  }

  /**
   * Add a CSS file location.
   *
   * @param path
   *          valid URL to CSS file location
   * @param b2version
   *          valid cache version for CSS file
   */
  public void addCssFile(String path, String b2version)
  {
    checkEnabled();
    StringBuilder actualPath = new StringBuilder(path);

    // Appends the core version with "&" when the path already has a query string, so "/a.css?x=1"
    // becomes "/a.css?x=1&v=<version>".
    if(path.contains("?"))
    {
      actualPath.append("&v=").append(_version);
    }
    else
    {
      actualPath.append("?v=").append(_version);
    }

    if(b2version != null)
    {
      // An optional b2version is added after an underscore, giving "?v=<version>_<b2version>".
      actualPath.append("_").append(b2version);
    }

    _cssFiles.put(path, actualPath.toString());
  }

  /**
   * Add a JS file location.
   *
   * @param path
   *          valid URL to JS file location
   */
  public void addJsFile(String path)
  {
    addJsFile(path, null);
  }

  /**
   * Add a JS file location.
   *
   * @param path valid URL to JS file location
   * @param group name of the group to which this javascript should be added, null to distribute as normal
   */
  public void addJsFile(String path, String group)
  {
    addJsFile(path, group, ContextManagerFactory.getInstance().getContext(), PlugInManagerFactory.getInstance());
  }

  /**
   * Add a JS file location.
   *
   * @param path valid URL to JS file location
   * @param group name of the group to which this javascript should be added, null to distribute as normal
   */
  protected void addJsFile(String path, String group, RequestContext requestContext, PlugInManager plugInManager)
  {
    checkEnabled();

    StringBuilder actualPath = new StringBuilder();

    boolean isLocal = true;
    String pluginVersion = null;

    // A relative path, or one under /webapps/, may belong to a plugin, so its version is looked
    // up; other absolute paths get only the core version.
    boolean noSlash = !path.startsWith("/");

    /**
     * Calculate the version based on whether this is a plugin or core JS file.
     * If this is a PlugIn, pass its current version number.
     * If this is a core JS file, use the version of the Blackboard core.
     */
    if(noSlash || path.startsWith(WEBAPPS_STRING))
    {
      HttpServletRequest request = requestContext.getRequest();

      if(request != null)
      {

        // A non-local URL gets no context prefix and no slash, and is kept as given apart from the
        // version suffix.
        isLocal = UrlUtil.isLocal(request.getServerName(), path);

        if(isLocal)
        {
          String ctxPath = request.getContextPath();

          if(path.startsWith(DWR_OPEN_STRING) && ctxPath != null && !ctxPath.startsWith(WEBAPPS_STRING))
          {
            //do not add dwr_open.js for non-plugins
            String appRoot = request.getServletContext().getRealPath("/");
            // appRoot containing "plugins" is the only test for a plugin here; a core webapp under
            // another context path returns before anything is recorded, so dwr_open never reaches
            // _jsFiles.
            boolean isPlugin = appRoot.contains(PLUGIN_STRING);
            if(!isPlugin)
            {
              return;
            }
          }

          String pluginPath = null;

          // A relative path, or one already under the current context path, belongs to the current
          // web application, so its context path identifies the plugin.
          if(noSlash || path.startsWith(ctxPath))
          {
            pluginPath = ctxPath;
          }
          else
          {
            /*
             * Look through the path for a project name because it is not under the current context path
             */
            int pathEnd = path.indexOf('/', 9);

            if(pathEnd != -1)
            {
              pluginPath = path.substring(0, pathEnd);
            }
          }

          if(pluginPath != null)
          {
            PlugIn plugIn = plugInManager.getPlugIn(pluginPath);

            if(plugIn != null)
            {
              pluginVersion = plugIn.getVersion().toString();
            }
          }

          if(noSlash)
          {
            actualPath.append(ctxPath);
          }
        }
      }

      // Makes sure a slash separates the context path from a relative path; with an empty context
      // this gives "/" plus the path.
      if(noSlash && isLocal)
      {
        /**
         * Add a slash if necessary.
         */
        if(actualPath.length() == 0 || actualPath.charAt(actualPath.length() - 1) != '/')
        {
          actualPath.append("/");
        }
      }
    }

    actualPath.append(path);

    if(path.contains("?"))
    {
      actualPath.append("&v=").append(_version);
    }
    else
    {
      actualPath.append("?v=").append(_version);
    }

    if(pluginVersion != null)
    {
      // A plugin's version follows the core version, for example "?v=<version>_<pluginVersion>",
      // so a plugin upgrade invalidates cached copies.
      actualPath.append("_").append(pluginVersion);
    }

    /**
     * Replace version_pinned_scriptaculous.js with the individual scriptaculous JS files,
     * all added to the scriptaculous group.
     */
    if(path.contains("version_pinned_scriptaculous.js"))
    {
      addJsFile("/javascript/scriptaculous/builder.js", "scriptaculous");
      addJsFile("/javascript/scriptaculous/effects.js", "scriptaculous");
      addJsFile("/javascript/scriptaculous/dragdrop.js", "scriptaculous");
      addJsFile("/javascript/scriptaculous/controls.js", "scriptaculous");
      addJsFile("/javascript/scriptaculous/slider.js", "scriptaculous");
      return;
    }
    else if(path.contains("scriptaculous"))
    {
      // Any scriptaculous file goes into the "scriptaculous" group, even if the caller chose
      // another group.
      group = "scriptaculous";
    }

    if(StringUtil.notEmpty(group))
    {
      registerJsInGroup(path, group);
    }

    // Keyed by the path given, so adding the same file twice keeps its first position and replaces
    // only the URL.
    _jsFiles.put(path, actualPath.toString());
  }

  /**
   * Registers the file with a groupId
   * @param path javascript file location
   * @param group the groupId to which this js file belongs
   */
  private void registerJsInGroup(String path, String group)
  {
    boolean shouldGroup = shouldGroupJavascriptFiles();
    // When grouping is off, the group is ignored and the file is loaded on its own.
    if(shouldGroup)
    {
      Set<String> jsGroup = _jsFileGroups.get(group);
      if(jsGroup == null)
      {
        jsGroup = new LinkedHashSet<String>();
        _jsFileGroups.put(group, jsGroup);
        //placeholder keeping the group's position; replaced by the grouped file in generateSingleJsGroup()
        _jsFiles.put(group, group);
      }
      jsGroup.add(path);
    }

  }

  /**
   * Add a snippet of JavaScript code to be executed on page load that does not rely on the DWR batch
   *
   * @param snippet
   *          a valid JS code snippet
   */
  public void addOnLoadJsSnippetNotInDWRBatch(String snippet)
  {
    addOnLoadJsSnippet(snippet,true,false);
  }

  /**
   * Add a snippet of JavaScript code to be executed on object remove
   *
   * @param snippet
   *          a valid JS code snippet
   */
  public void addOnRemoveObjectJsSnippet(String snippet)
  {
    addOnLoadJsSnippet(snippet,false,true);
  }

  /**
   * Add a snippet of JavaScript code (that is assigned a key) for execution on page load that relies on the DWR batch.
   * If the same key is used multiple times, {@link JspResourceIncludeUtil} will overwrite the previously existing snippet.
   *
   * @param key key for js, used to ensure uniqueness
   * @param snippet a valid JS code snippet
   */
  public void addOnLoadUniqueJsSnippet(String key, String snippet)
  {
    // Unlike the other adders, this one does not check that the instance is enabled.
    _onLoadUniqueJsSnippets.put(key, snippet);
  }

  /**
   * Add a snippet of JavaScript code to be executed on page load that relies on the DWR batch
   *
   * @param snippet
   *          a valid JS code snippet
   */
  public void addOnLoadJsSnippet(String snippet)
  {
    addOnLoadJsSnippet(snippet, false, false);
  }


  /**
   * Add a snippet of JavaScript code
   *
   * @param snippet
   *          a valid JS code snippet
   * @param withinDWRBatch true to add the snippet to the list that is not run in the DWR batch.
   * @param onRemoveObjectJs true to add the snippet to the on remove object snippets
   */
  private void addOnLoadJsSnippet(String snippet, boolean withinDWRBatch, boolean onRemoveObjectJs)
  {
    checkEnabled();

    String toAdd = snippet;
    if(!snippet.trim().endsWith(";"))
    {
      toAdd = toAdd + ";";
    }

    if(onRemoveObjectJs)
    {
      // All remove-object snippets are stored under the single key "onLoad".
      List<String> removeSnippets = _onRemoveObjectJsSnippets.get("onLoad");

      if(removeSnippets == null)
      {
        removeSnippets = new ArrayList<String>();
        _onRemoveObjectJsSnippets.put("onLoad",removeSnippets);
      }
      removeSnippets.add(toAdd);
    }
    //if the page is in ajax mode and it's been given an ID then it holds on to it for now.
    else if(isInAjaxMode() && widgetIdInAjaxSet())
    {
      //falls back to a default key if no widget id is set
      String key = _widgetIdInAjax != null ? _widgetIdInAjax : "default";
      List<String> ajaxSnippets = _ajaxRequestJsSnippets.get(key);

      if(ajaxSnippets == null)
      {
        ajaxSnippets = new ArrayList<String>();
        _ajaxRequestJsSnippets.put(key, ajaxSnippets);
      }
      ajaxSnippets.add(toAdd);

    }
    else
    {
      Collection<String> snippets = withinDWRBatch ? _onLoadJsSnippetsNotInDWRBatch : _onLoadJsSnippets;
      snippets.add(toAdd);
    }
  }

  /**
   * Add a snippet of JavaScript code to be executed on load. This uses the generateJsSnippet
   * method to create the snippet
   *
   * @param templatedSnippet
   *          the templated snippet. Please refer to the JavaDoc for {@link #generateJsSnippet(String, String...)}
   * @param args
   *          the arguments to replace values in the templated snippet
   */
  public void addOnLoadJsSnippet(String templatedSnippet, String... args)
  {
    checkEnabled();

    // The templated variant always goes to the DWR batch list, even in ajax mode, and
    // generateJsSnippet already adds the semicolon.
    _onLoadJsSnippets.add(generateJsSnippet(templatedSnippet, args));
  }

  /**
   * Add an HTML snippet with the given identifier. If the top flag is set to true, the HTML content
   * should be placed at the top of the page body.
   *
   * @param identifier
   *          the identifier of the HTML snippet (use full classname)
   * @param htmlSnippet
   *          the HTMl snippet
   * @param top
   *          True if the snippet should be placed at the top of the body; false otherwise
   */
  public void addHtmlSnippet(String identifier, String htmlSnippet, boolean top)
  {
    checkEnabled();

    _htmlSnippets.put(identifier, new HtmlSnippet(htmlSnippet, top));
  }

  /**
   * Add an JavaScript code block to the page.
   *
   * @param blocks
   *          the JavaScript code block
   */
  public void addJsBlock(String blocks)
  {
    checkEnabled();

    _jsBlocks.add(blocks);
  }

  /**
   * Add a style block to output
   *
   * @param blocks
   *          the style block
   */
  public void addCssBlock(String blocks)
  {
    checkEnabled();

    _cssBlocks.add(blocks);
  }

  /**
   * Method provides a mechanism to add a Message Bundle key/value pair for later generation
   * of a JSONObject
   *
   * @param bundle
   *          <code>BBResourceBundle</code> containing key.
   * @param bundleKey
   *          Name of the key to extract from the bundle.
   * @param uniqueKey
   *          provide a unique full-java path key which will be used for retrieval of the message
   *          within the JS.
   */
  public void addJsBundleMessage(BbResourceBundle bundle, String bundleKey, String uniqueKey)
  {
    String bundleValue = bundle.getString(bundleKey);
    bundleValue = BbProperties.handleSingleQuotes(bundleValue);

    addJsBundleMessage(uniqueKey, bundleValue);
  }

  /**
   * Method provides a mechanism to add a Message Bundle key/value pair for later generation
   * of a JSONObject
   *
   * @param bundle <code>BBResourceBundle</code> containing key.
   * @param bundleKey Name of the key to extract from the bundle.
   */
  public void addJsBundleMessage(BbResourceBundle bundle, String bundleKey)
  {
    addJsBundleMessage(bundle, bundleKey, bundleKey);
  }

  /**
   * Method provides a mechanism to add a Message Bundle key/value pair for later generation
   * of a JSONObject. The value is encoded for use in JavaScript.
   *
   * @param uniqueKey
   *          provide a unique full-java path key which will be used for retrieval of the message
   *          within the JS.
   * @param value
   *          the string to add
   */
  public void addJsBundleMessage(String uniqueKey, String value)
  {
    checkEnabled();

    _jsMessages.put(uniqueKey, JsResource.encode(value));
  }

  /**
   *
   * Adds several JS messages to a map
   *
   * @param jsMsgs
   *          a map of messages to add
   */
  public void addJsBundleMessages(Map<String, String> jsMsgs)
  {
    checkEnabled();

    // Values are added as given, without the JavaScript encoding done by
    // addJsBundleMessage(String, String).
    _jsMessages.putAll(jsMsgs);
  }

  /**
   * Retrieves the current course or org string, depending on what object the user is in context of
   *
   * @return the current course or org string
   */
  public String getCourseOrgString()
  {
    Course course = ContextManagerFactory.getInstance().getContext().getCourse();

    BundleManager mgr = BundleManagerFactory.getInstance();
    String courseOrgStr = mgr.getBundle("common").getString("common.service_level_label.organization");
    // With no course in context the result is empty; community courses keep the organization
    // label, and every other service level gets the course label.
    if (course == null)
    {
      courseOrgStr = "";
    } else if (course.getServiceLevelType() != Course.ServiceLevel.COMMUNITY)
    {
      courseOrgStr = mgr.getBundle("common").getString("common.service_level_label.course");
    }
    return courseOrgStr;
  }

  /**
   * Method used to merge resources from an included page into this JspResourceIncludeUtil
   *
   * @param includes
   *          object holding the resources from an included page
   */
  public void merge(JspResourceIncludeUtil includes)
  {
    checkEnabled();

    _jsFiles.putAll(includes._jsFiles);
    // Groups from the included page replace groups with the same name; sets are not combined. Map
    // and list values are shared with the included instance, not copied.
    _jsFileGroups.putAll(includes._jsFileGroups);
    _cssFiles.putAll(includes._cssFiles);

    _jsMessages.putAll(includes._jsMessages);

    _onLoadJsSnippets.addAll(includes._onLoadJsSnippets);

    _onLoadUniqueJsSnippets.putAll(includes._onLoadUniqueJsSnippets);
    _ajaxRequestJsSnippets.putAll(includes._ajaxRequestJsSnippets);
    _onRemoveObjectJsSnippets.putAll(includes._onRemoveObjectJsSnippets);

    _onLoadJsSnippetsNotInDWRBatch.addAll(includes._onLoadJsSnippetsNotInDWRBatch);

    _htmlSnippets.putAll(includes._htmlSnippets);
    _jsBlocks.addAll(includes._jsBlocks);
    _jsResourceBlocks.addAll(includes._jsResourceBlocks);
    _cssBlocks.addAll(includes._cssBlocks);
  }

  /**
   * Check that this instance is enabled.
   */
  private void checkEnabled()
  {
    // The thrown message lists the likely causes in page tag usage.
    if(!_enabled)
    {
      throw new IllegalStateException(ERROR_MSG);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj == this)
    {
      return true;
    }

    if(obj instanceof JspResourceIncludeUtil)
    {
      JspResourceIncludeUtil includeUtil = (JspResourceIncludeUtil) obj;
      // Equality compares the 128-bit content hashes, so two different states are equal only if
      // their hashes collide. Because the hash reads mutable state, an instance used as a hash key
      // must not change afterwards.
      return includeUtil.hash().equals(hash());
    }
    else
    {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return hash().asInt();
  }

  /**
   * Gets the HashCode based on the final set of values within the JspResourceIncludeUtil object instance.
   * The HashCode is calculated based on the current JspResourceIncludeUtil object state.
   *
   * <p>
   * The hash is obtained by performing an in-order calculation on the following:
   * <ul>
   * <li><code>boolean</code> representing {@link #_enabled}</li>
   * <li><code>String</code> object representing {@link #_version}</li>
   * <li><code>boolean</code> representing {@link #_inAjaxMode}</li>
   * <li><code>String</code> object representing {@link #_widgetIdInAjax}</li>
   * <li><code>Map&lt;String, String&gt;</code> object representing {@link #_jsFiles}</li>
   * <li><code>Map&lt;String, Set&lt;String&gt;&gt;</code> object representing {@link #_jsFileGroups}</li>
   * <li><code>Map&lt;String, String&gt;</code> object representing {@link #_cssFiles}</li>
   * <li><code>Map&lt;String, String&gt;</code> object representing {@link #_jsMessages}</li>
   * <li><code>Collection&lt;String&gt;</code> object representing {@link #_onLoadJsSnippets}</li>
   * <li><code>Map&lt;String, String&gt;</code> object representing {@link #_onLoadUniqueJsSnippets}</li>
   * <li><code>Map&lt;String, List&lt;String&gt;&gt;</code> object representing {@link #_ajaxRequestJsSnippets}</li>
   * <li><code>Map&lt;String, List&lt;String&gt;&gt;</code> object representing {@link #_onRemoveObjectJsSnippets}</li>
   * <li><code>Collection&lt;String&gt;</code> object representing {@link #_onLoadJsSnippetsNotInDWRBatch}</li>
   * <li><code>Map&lt;String, HtmlSnippet&gt;</code> object representing {@link #_htmlSnippets}</li>
   * <li><code>Collection&lt;String&gt;</code> object representing {@link #_jsBlocks}</li>
   * <li><code>Collection&lt;String&gt;</code> object representing {@link #_jsResourceBlocks}</li>
   * <li><code>Collection&lt;String&gt;</code> object representing {@link #_cssBlocks}</li>
   * </ul>
   * </p>
   *
   * @return the HashCode
   */
  public HashCode hash()
  {
    // goodFastHash may use a seed that changes between JVM runs, so these hashes should only be
    // compared within one process.
    HashFunction hashFunction = Hashing.goodFastHash(128);
    Hasher hasher = hashFunction.newHasher();

    hasher.putBoolean(_enabled);
    // A null string adds nothing to the hash, so null and "" hash the same, and entries without
    // separators can give the same bytes for different splits.
    safePutString(hasher, _version);
    hasher.putBoolean(_inAjaxMode);
    safePutString(hasher, _widgetIdInAjax);

    hasher.putObject(_jsFiles, JspResourceIncludeUtil.StringMapFunnel.INSTANCE);
    hasher.putObject(_jsFileGroups, JspResourceIncludeUtil.StringIterableMapFunnel.INSTANCE);
    hasher.putObject(_cssFiles, JspResourceIncludeUtil.StringMapFunnel.INSTANCE);
    hasher.putObject(_jsMessages, JspResourceIncludeUtil.StringMapFunnel.INSTANCE);

    hasher.putObject(_onLoadJsSnippets, JspResourceIncludeUtil.StringCollectionFunnel.INSTANCE);
    hasher.putObject(_onLoadUniqueJsSnippets, JspResourceIncludeUtil.StringMapFunnel.INSTANCE);
    hasher.putObject(_ajaxRequestJsSnippets, JspResourceIncludeUtil.StringIterableMapFunnel.INSTANCE);
    hasher.putObject(_onRemoveObjectJsSnippets, JspResourceIncludeUtil.StringIterableMapFunnel.INSTANCE);
    hasher.putObject(_onLoadJsSnippetsNotInDWRBatch, JspResourceIncludeUtil.StringCollectionFunnel.INSTANCE);

    for(Entry<String, HtmlSnippet> entry : _htmlSnippets.entrySet())
    {
      safePutString(hasher, entry.getKey());
      hasher.putObject(entry.getValue(), HtmlSnippetFunnel.INSTANCE);
    }

    hasher.putObject(_jsBlocks, JspResourceIncludeUtil.StringCollectionFunnel.INSTANCE);

    hasher.putObject(_jsResourceBlocks, JspResourceIncludeUtil.StringCollectionFunnel.INSTANCE);

    hasher.putObject(_cssBlocks, JspResourceIncludeUtil.StringCollectionFunnel.INSTANCE);

    return hasher.hash();
  }

  /**
   * Guava {@link Funnel} for collections of {@link String} objects.
   */
  private static enum StringCollectionFunnel implements Funnel<Collection<String>>
  {
    INSTANCE;

    public void funnel(Collection<String> from, PrimitiveSink into)
    {
      for(String element : from)
      {
        safePutString(into, element);
      }
    }
  };

  /**
   * Guava {@link Funnel} for {@link String} maps.
   */
  private static enum StringMapFunnel implements Funnel<Map<String, String>>
  {
    INSTANCE;

    public void funnel(Map<String, String> from, PrimitiveSink into)
    {
      for(Entry<String, String> entry : from.entrySet())
      {
        safePutString(into, entry.getKey());
        safePutString(into, entry.getValue());
      }
    }
  };

  /**
   * Guava {@link Funnel} for maps having collections of {@link String} objects as the map values.
   */
  private static enum StringIterableMapFunnel implements Funnel<Map<String, ? extends Collection<String>>>
  {
    INSTANCE;

    public void funnel(Map<String, ? extends Collection<String>> from, PrimitiveSink into)
    {
      for(Entry<String, ? extends Collection<String>> entry : from.entrySet())
      {
        // Keys are added directly, not through safePutString, so a null key here is not skipped.
        into.putString(entry.getKey(), Charsets.UTF_8);

        for(String value : entry.getValue())
        {
          safePutString(into, value);
        }
      }
    }
  };

  /**
   * Guava {@link Funnel} for {@link HtmlSnippet} objects.
   */
  private static enum HtmlSnippetFunnel implements Funnel<HtmlSnippet>
  {
    INSTANCE;

    public void funnel(HtmlSnippet from, PrimitiveSink into)
    {
      safePutString(into, from.getContent());
      into.putBoolean(from.getTop());
    }
  };

  /**
   * Skips null values instead of writing a marker, so absent and empty strings hash alike.
   */
  private static void safePutString(PrimitiveSink sink, final CharSequence sequence)
  {
    if(null != sequence)
    {
      sink.putString(sequence, Charsets.UTF_8);
    }
  }
}
