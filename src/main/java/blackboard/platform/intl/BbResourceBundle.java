package blackboard.platform.intl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.intl.resource.BbPropertyResourceBundle;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.util.StringUtil;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A resource bundle represents resources for a particular locale (en_US, fr_CA, etc.)
 *
 * Here is an example showing how to get an instance and retrieve a string:
 *
 *    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("sample");
 *    String foo = bundle.getStringWithDefault("foo");     // produces "xyz"
 *
 *  This is based on the following properties file ("sample.properties"):
 *
 *    foo=xyz
 *
 */
public class BbResourceBundle
{
  public static final String ERROR_MESSAGE = "Error: Could not load message: ";

  public static final String FALLBACK_LOCALE = "en_US";

  private ResourceBundle  _bundle = null;
  private BbLocale  _locale = null;
  private String _bundleName = null;

  /**
   * The bundle name is not set here. Until setBundleName is called, there is no en_US fallback.
   */
  public BbResourceBundle(ResourceBundle bundle, BbLocale locale)
  {
    _bundle = bundle;
    _locale = locale;
  }

  /**
   * Gets the locale associated with this bundle
   * @return  locale object
   */
  public BbLocale getLocale()
  {
    return _locale;
  }

  /**
   * Gets the ResourceBundle object associated with this bundle
   * @return  ResourceBundle object
   */
  public ResourceBundle getResourceBundle()
  {
    return _bundle;
  }

  /**
   * Gets the string with the specified key from the underlying bundle.
   * First the locale is checked. Then the fallback locale of en_US is checked.
   *
   * @param  key Key for string to return from resource bundle
   * @param  expectMissingResource Flag indicating whether failing to find the resource represents
   *                               a non-routine situation or not (used to trace the situations
   *                               when failure to find a particular resource is an error)
   * @param  returnNullIfMissing  Flag controlling how to handle case where resource is missing
   * @return the string from the underlying ResourceBundle or null if missing and
   *         returnNullIfMissing is true or the key itself if missing and
   *         returnNullIfMissing is false
   */
  public String getStringWithFallbackLocale(String key, boolean expectMissingResource, boolean returnNullIfMissing)
  {
    // Checking first avoids the MissingResourceException that ResourceBundle.getString throws for
    // an absent key. containsKey also searches the bundle's parent chain.
    if (_bundle.containsKey(key))
      return _bundle.getString(key);

    // When a missing key is unexpected and the registry value "bundle.error.tracelevel" parses
    // above 0, the error marker plus the key is returned instead of falling back. The default "0"
    // turns this off. A lookup or parse failure is swallowed, and the normal fallback continues.
    if (!expectMissingResource)
    {
      String traceLevel = "";
      try
      {
        traceLevel = SystemRegistryUtil.getPersistentString("bundle.error.tracelevel", "0");
        int iTraceLevel = Integer.parseInt(traceLevel);

        if (iTraceLevel > 0)
          return ERROR_MESSAGE + key;
      }
      catch (Exception e)
      {
        // Bad parameter value or system error encountered
      }

    }

    // Falling back stops at en_US. It also stops when getFallbackBundle returns null because no
    // bundle name was set. Both cases end the recursion. _locale must be non-null here.
    String currentLocale = _locale.getLocale();
    if (!currentLocale.equals(FALLBACK_LOCALE))
    {
      BbResourceBundle fallbackBundle = getFallbackBundle();

      if (fallbackBundle != null)
      {
        // Both flags are passed on so the en_US lookup follows the same trace and missing-key
        // rules.
        return fallbackBundle.getStringWithFallbackLocale(key, expectMissingResource, returnNullIfMissing);
      }
    }

    if (returnNullIfMissing)
      return null;
    else
      return key;
  }

  /**
   * Gets the string with the specified key from the underlying bundle.
   * First the locale is checked. Then the fallback locale of en_US is checked.
   * If the string is still not found, the key itself is returned.
   *
   * @param key  Key for string to return from resource bundle
   * @return  the string from the underlying ResourceBundle
   */
  public String getString(String key)
  {
    // Here a missing key counts as unexpected, so the trace level can turn the result into the
    // error marker.
    return getStringWithFallbackLocale(key, false, false);
  }

  /**
   * Gets the string with the specified key from the underlying bundle.
   * First the locale is checked. Then the fallback locale of en_US is checked.
   * returnNullIfMissing flag indicates whether null should be returned if the key is not found or not
   *
   * @param  key Key for string to return from resource bundle
   * @param  returnNullIfMissing  Flag controlling how to handle case where resource is missing
   * @return the string from the underlying ResourceBundle or null if missing and
   *         returnNullIfMissing is true or the key itself if missing and
   *         returnNullIfMissing is false
   */
  public String getString(String key, boolean returnNullIfMissing)
  {
    return getStringWithFallbackLocale(key, false, returnNullIfMissing);
  }

  /**
   * Gets the string with the specified key from the underlying bundle.
   * If the string is not found then the key itself is returned.
   * Before use, the key is checked to make sure it is not empty of null.
   * The caller should be aware that the key will be returned
   * if it is blank.
   *
   * @param  key    Key for string to return from resource bundle
   * @return  the string from the underlying ResourceBundle or empty if key is empty
   */
  public String getStringWithDefault(String key)
  {
    // A null or empty key is returned as it is, with no lookup. A missing key counts as expected,
    // so the trace level never replaces the result.
    if (StringUtil.notEmpty(key))
    {
      return getStringWithFallbackLocale(key, true, false);
    }

    // no need to call getString() since it's empty or null
    return key;
  }

  /**
   * Gets the string with the specified key from the underlying bundle.
   * If the string is not found, then the string associated with the key's default value is returned.
   * If the string is not found for the default value, then that value is returned instead
   *
   * @param  key    Key for string to return from resource bundle
   * @param  defaultKey Default value to use if key is not found
   * @return  the string from the underlying ResourceBundle or default value if not found
   */
  public String getStringWithFallback(String key, String defaultKey)
  {
    // Asking for null-if-missing makes absence detectable. If defaultKey is missing too,
    // getStringWithDefault returns the defaultKey text itself.
    String value = getStringWithFallbackLocale(key, true, true);
    if (value != null)
      return value;

    return getStringWithDefault(defaultKey);
  }

  /**
   * Gets the formatted string with the specified key from the underlying bundle
   * If the string is not found, then the string associated with the key's default
   * value is used as a formatted string instead.
   *
   * If the string format is not correct, then the unformatted string is returned.
   *
   * @param   key   Key for string to return from resource bundle
   * @param   defaultKey Default value to use if key not found
   * @param   args  Array of objects to use in formatting the string
   * @return  the output of formatting the string from the underlying ResourceBundle
   */
  public String getStringWithFallback(String key, String defaultKey, String[] args)
  {
    String unformatted = getStringWithFallback(key, defaultKey);
    try
    {
      // MessageFormat throws IllegalArgumentException for a malformed pattern, such as an
      // unmatched brace. The raw text is then returned instead.
      MessageFormat formatter = new MessageFormat(unformatted);
      return formatter.format(args);
    }
    catch (IllegalArgumentException e)
    {
      return unformatted;
    }
  }


  /**
   * Gets the formatted string with the specified key from the underlying bundle
   *
   * If the string format associated with the key is not correct, then the
   * unformatted string is returned.
   *
   * @param  key Key for string to return from resource bundle
   * @param  args   Array of objects to use in formatting the string
   * @return  the output of formatting the string from the underlying ResourceBundle
   */
  public String getString(String key, Object[] args)
  {
    // args and each element must be non-null. Dates, calendars and users are formatted through
    // this bundle's locale; other types use toString().
    String[] strArgs = new String[args.length];

    for (int i = 0;i < args.length;i++)
    {
      Object obj = args[i];
      if (obj instanceof String)
        strArgs[i] = (String) obj;
      else if (obj instanceof Date)
        strArgs[i] = _locale.formatDate((Date) obj, BbLocale.Date.DEFAULT);
      else if (obj instanceof Calendar)
        strArgs[i] = _locale.formatDate(((Calendar)obj).getTime(), BbLocale.Date.DEFAULT);
      else if (obj instanceof User)
        strArgs[i] = _locale.formatName((User) obj, BbLocale.Name.DEFAULT);
      else
        strArgs[i] = obj.toString();
    }

    // strArgs is a String[], so this resolves to the varargs getString(String, String...).
    return getString(key, strArgs);
  }

  /**
   * Gets the string with the specified key from the underlying bundle. The string may have
   * formatting tags {0}, {1}, {2}, etc. This method replaces all of those tags with the associated
   * passed in  values.
   *
   * If the string format associated with the key is not correct, then the
   * unformatted string is returned.
   *
   * @param  key Key for string to return from resource bundle
   * @param  arg  Strings to use in formatting the string
   * @return  the output of formatting the string from the underlying ResourceBundle
   */
  public String getString(String key, String arg)
  {
    // A null arg becomes a one-element array, and MessageFormat prints it as "null".
    return getString(key, new String[] { arg });
  }


  public String getString(String key, String...args)
  {
    // With no args the text is returned raw, so quotes and braces stay literal. With args,
    // MessageFormat quoting applies, and for example '' becomes '.
    String unformatted = getString(key);
    // use the unformatted string text if unable to format the string
    if ((args == null) || (args.length == 0)) {
      return unformatted;
    }  else {
      try
      {
        MessageFormat formatter = new MessageFormat(unformatted);
        return formatter.format(args);
      }
      catch (IllegalArgumentException e)
      {
        return unformatted;
      }
    }
  }

  /**
   * Get a string from the resource bundle using a message key and a list of message arguments.
   * If the key references a string which contains one or more tokens in the format:
   * {<argument name>}, then this string will be formatted using the values stored in the
   * MessageArgList.  Additionally, any argument names in the MessageArgList that is found
   * in the string value will be replaced with the corresponding value.  If none of the substituions
   * could be made, this method gets the string with the specified key from the underlying bundle.
   *
   * Also note that the order of the argument list as specified in the parameter should equate
   * to the order of the parameters specified in the MessageFormat pattern from the resource
   * bundle (i.e. All argument types should be specified in order of desired appearance -
   *        Item x should appear before Item Y in the comment)
   *
   * @param  key Key for string to return from resource bundle
   * @param  argsList message argument list object containing argument name(s)
   * @return  the output of formatting the string from the underlying ResourceBundle
   *
   * @deprecated use getString(String, String...) to get a string from resource bundle.
   */
  @Deprecated
  public String getString(String key, MessageArgList argsList)
  {
    try
    {
      String sOldTemplate = getStringWithFallbackLocale(key, false, false);

      // Format the new and old template
      String sNewTemplate = replaceArgTags(sOldTemplate, argsList);

      // If the "{" wasn't properly closed with a "}", it may throw an IllegalArgumentException
      // i.e. Value of Communications#: {ARG} is less than current date
      try
	  {
    	// The locale must be set before applyPattern, because subformats such as dates and numbers
    	// are built with the formatter's locale when the pattern is applied.
    	MessageFormat formatter = new MessageFormat("");
    	formatter.setLocale(_locale.getLocaleObject());
    	formatter.applyPattern(sNewTemplate);

    	// Convert the argument list into an object array
    	Object[] arguments = argsList.getArgObjects();
    	return formatter.format(arguments);
	  }
	  catch (IllegalArgumentException e)
	  {
		// Do nothing, allow for information to be propogated
	  }
      // If the substituted pattern cannot be parsed, it is returned unformatted.
      return sNewTemplate;
    }
    catch (BbResourceException exception)
    {
      // Raised by replaceArgTags when a tag name has no entry in argsList.
      return ERROR_MESSAGE + key;
    }
  }

  /**
   * Returns a new set, including keys from parent bundles. Changing the set does not affect the
   * bundle.
   */
  public Set<String> getKeys()
  {
    Set<String> keys = new HashSet<String>();
    Enumeration<String> e = _bundle.getKeys();

    while(e.hasMoreElements())
    {
      keys.add(e.nextElement());
    }

    return keys;
  }

  public String getKey(String bundleValue)
  {
    // Only works when the wrapped bundle is a BbPropertyResourceBundle. Any other type throws
    // ClassCastException.
    return ((BbPropertyResourceBundle)_bundle).getKey(bundleValue);
  }




  /**
   * Returns a string that replaces all of the arguments, enclosed in {}, with the appropriate values.
   *
   * @param sOldTemplate Template for the formatting.
   * @param argsList List of arguments.
   * @return A string to be used to format the message.
   */
  private String replaceArgTags(String sOldTemplate, MessageArgList argsList) throws BbResourceException
  {
    // Replaces each {name} tag with its value from argsList. Example: "Due {DATE}" with DATE
    // mapped to "{0,date}" gives "Due {0,date}". A null template or null list gives "".
    StringBuilder sbNewTemplate = new StringBuilder();
    int iStartIndex = 0;
    int iArgStartIndex = 0;
    int iArgEndIndex = 0;

    if ((sOldTemplate != null) && (argsList != null))
    {
      while (iStartIndex < sOldTemplate.length())
      {
        // Determine the next linear position of the argument start and stop
        iArgStartIndex = sOldTemplate.indexOf("{", iStartIndex);

        // If the argument start is not found, skip to the end of the message without
        // making any substitutions
        if (iArgStartIndex==-1)
        {
          sbNewTemplate.append(sOldTemplate.substring(iStartIndex,sOldTemplate.length()));

          // Continue to the end of the string
          iStartIndex = sOldTemplate.length();
        }
        // Get the name of the argument and anything preceding it
        else
        {
          sbNewTemplate.append(sOldTemplate.substring(iStartIndex,iArgStartIndex));

          // Continue looking for arguments after the one just found
          iArgEndIndex = sOldTemplate.indexOf("}",iArgStartIndex);

          // An unclosed "{" leaves the rest of the message as it is
          if (iArgEndIndex == -1)
          {
            sbNewTemplate.append(sOldTemplate.substring(iArgStartIndex));
            iStartIndex = sOldTemplate.length();
            continue;
          }

          // Retrieve the argument from the local string (without the bracket characters)
          String varName = sOldTemplate.substring(iArgStartIndex+1,iArgEndIndex);

          // Based on the name, retrieve the appropriate value from the list of arguments
          String argTag = argsList.get(varName);

          if (argTag != null)
          {
            // Recursively perform argument replacement until all replacements are made
            String tmp = replaceArgTags(argTag.substring(1, argTag.length() - 1), argsList);
            argTag = "{" + tmp + "}";

            sbNewTemplate.append(argTag);

            // Resume string insertion after the argument which was just replaced
            iStartIndex = iArgEndIndex + 1;
          }
          else
          {
            // Any tag without a matching argument aborts the whole substitution.
            throw new BbResourceException("Argument " + varName + " not found in MessageArgList.");
          }
        }
      }
    }

    return(sbNewTemplate.toString());
  }

  /**
   * @return name of the bundle
   */
  public String getBundleName()
  {
    return _bundleName;
  }

  /**
   * @param name name to be given to the bundle
   */
  public void setBundleName(String name)
  {
    _bundleName = name;
  }

  /**
   * Gets the fallback bundle
   * @return the same bundle in the fallback locale, or null if this bundle has no name
   */
  protected BbResourceBundle getFallbackBundle()
  {
    if (_bundleName != null)
    {
      // The fallback is always fetched by the en_US locale string from LocaleManager.
      BbLocale fallbackLocale = LocaleManagerFactory.getInstance().getLocale(FALLBACK_LOCALE);

      Id pluginId = null;
      // A name starting with "PLUGINS_" that resolves to a plug-in id is loaded as a plug-in
      // bundle. Any other name, including a "PLUGINS_" name with no matching id, is loaded as a
      // regular bundle.
      if ((_bundleName.startsWith("PLUGINS_")) && (null != (pluginId = PlugInManagerFactory.getInstance().getPluginId(_bundleName))))
        return BundleManagerFactory.getInstance().getPluginBundle(pluginId, fallbackLocale.getLocale());
      else
        return BundleManagerFactory.getInstance().getBundle(_bundleName, fallbackLocale.getLocale());
    }

    return null;
  }
}
