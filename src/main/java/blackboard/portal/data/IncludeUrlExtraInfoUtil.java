package blackboard.portal.data;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;
import blackboard.util.resolver.DocumentationLinkResolver;
import blackboard.util.resolver.Resolver;

/**
 * Utility class for extra info of an {@link Module} of type {@link #INCLUDE_URL_PORTAL_MODULE_TYPE}
 * 
 */
public abstract class IncludeUrlExtraInfoUtil
{
  /**
   * The portal module type for an Include URL module
   */
  public static final String INCLUDE_URL_PORTAL_MODULE_TYPE = "portal/includeurl";
  
  /**
   * The default number of hours before the cached content is considered stale
   */
  public static final String DEFAULT_HOURS_CACHED = "24";
  
  /**
   * The default last updated value
   */
  public static final String DEFAULT_STR_LAST_UPDATED = "1";
  
  /**
   * Property String values as save in Extra Info
   */
  public static enum Property
  {
    /**
     * These strings are the keys stored in saved extra info. Changing one orphans values already
     * stored under the old key.
     */
    HoursCached { public String getString() { return "url.hourscached"; } },
    Html { public String getString() { return "url.html"; } },
    LastUpdated { public String getString() { return "url.lastupdated"; } },
    ReadOnly { public String getString() { return "url.readonly"; } },
    StrLastUpdated { public String getString() { return "url.strlastupdated"; } },
    Url { public String getString() { return "url.url"; } },
    BbInternalUrlKey { public String getString() { return "url.bbinternalurlkey"; } };
    
    /**
     * Returns the Property as a String
     * @return
     */
    abstract public String getString();
  };
  
  /*
   * Name of bundle used for retreiving BbInternalUrlKeys from
   */
  private static final String BB_INTERNAL_URL_BUNDLE = "documentation";

  /**
   * Retrieves the HoursCached property from the given Extra Info object 
   * @param ei {@link ExtraInfo} object
   * @return
   */
  public static String getHoursCached(ExtraInfo ei)
  {
    // Returns null when unset; DEFAULT_HOURS_CACHED is not applied here.
    return ei.getValue(Property.HoursCached.getString());
  }

  /**
   * Sets the HoursCached proeprty in the given Extra Info object
   * @param ei {@link ExtraInfo} object
   * @param hoursCached
   */
  public static void setHoursCached(ExtraInfo ei, String hoursCached)
  {
    ei.setValue(Property.HoursCached.getString(), hoursCached);
  }

  /**
   * Retrieves the LastUpdated property from the given Extra Info object 
   * @param ei {@link ExtraInfo} object
   * @return
   */
  public static String getLastUpdated(ExtraInfo ei)
  {
    return ei.getValue(Property.LastUpdated.getString());
  }
  
  /**
   * Forces the lastUpdated property to be reset.
   * @param ei
   */
  public static void clearLastUpdated(ExtraInfo ei)
  {
    // After this, getLastUpdated returns null until a value is stored again.
    ei.clearEntry(Property.LastUpdated.getString());
  }

  /**
   * Retrieves the StrLastUpdated property from the given Extra Info object 
   * @param ei {@link ExtraInfo} object
   * @return
   */
  public static String getStrLastUpdated(ExtraInfo ei)
  {
    return ei.getValue(Property.StrLastUpdated.getString());
  }

  /**
   * Sets the StrLastUpdated proeprty in the given Extra Info object
   * @param ei {@link ExtraInfo} object
   * @param strLastUpdated
   */
  public static void setStrLastUpdated(ExtraInfo ei, String strLastUpdated)
  {
    ei.setValue(Property.StrLastUpdated.getString(), strLastUpdated);
  }

  /**
   * Retrieves the Html property from the given Extra Info object 
   * @param ei {@link ExtraInfo} object
   * @return
   */
  public static String getHtml(ExtraInfo ei)
  {
    return ei.getValue(Property.Html.getString());
  }

  /**
   * Sets the Html proeprty in the given Extra Info object
   * @param ei {@link ExtraInfo} object
   * @param html
   */
  public static void setHtml(ExtraInfo ei, String html)
  {
    ei.setValue(Property.Html.getString(), html);
  }

  /**
   * Retrieves the Url property from the given Extra Info object 
   * If a Blackboard internal url key is set, builds the URL from the value
   * found in the resource bundle for that key, if found;
   * otherwise just returns the stored url 
   * @param ei {@link ExtraInfo} object
   * @return
   */
  public static String getUrl(ExtraInfo ei)
  {
    String strUrl = ei.getValue(Property.Url.getString());
    String internalBbUrlBundleKey = ei.getValue(Property.BbInternalUrlKey.getString());
    // A non-empty internal key takes precedence over the stored url.
    if( StringUtil.notEmpty(internalBbUrlBundleKey)){

      String internalUrl = BundleManagerFactory.getInstance().getBundle(BB_INTERNAL_URL_BUNDLE).getString(internalBbUrlBundleKey);
      // The resolver must be attached before defaultResolving is called below.
      Resolver.attachResolverToContext(new DocumentationLinkResolver());
      // A missing or empty bundle entry falls back to the stored url.
      strUrl = StringUtil.notEmpty(internalUrl) ? Resolver.defaultResolving(internalUrl) : strUrl;
    }
    return strUrl;
  }

  /**
   * Sets the Url proeprty in the given Extra Info object
   * @param ei {@link ExtraInfo} object
   * @param url
   */
  public static void setUrl(ExtraInfo ei, String url)
  {
    ei.setValue(Property.Url.getString(), url);
  }

  /**
   * Retrieves the value of the ReadOnly property from the given Extra Info object 
   * @param ei {@link ExtraInfo} object
   * @return true if the value of the ReadOnly property is "true"; false otherwise
   */
  public static boolean getReadOnly(ExtraInfo ei)
  {
    String strReadOnly = ei.getValue(Property.ReadOnly.getString());
    // Case-insensitive, so "TRUE" counts. A null or any other value means false.
    if (strReadOnly != null && strReadOnly.equalsIgnoreCase("true"))
    {
      return true;
    }
    return false;
  }
}
