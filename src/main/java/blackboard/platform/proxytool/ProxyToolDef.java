/*
 * Holds one proxy tool registration in memory: identity (vendor and program ids, version, guid),
 * base URLs, HTTP action URLs keyed by action type, navigation applications and links, content
 * handlers and outbound security settings. Callers fill it through setters and add methods, then
 * call validate. validate appends every rule it finds broken to one error list, which
 * getValidationErrors and addValidationError also read and write. setValuesFromDb can overlay
 * stored ids and flags once vendorId and programId are set. Required-webservice parsing and lookup
 * are forwarded to a WebServiceConsumerImpl delegate.
 */
package blackboard.platform.proxytool;

import blackboard.data.navigation.NavigationApplication;
import blackboard.data.navigation.NavigationItem;
import blackboard.persist.Id;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.proxytool.dao.ProxyLink;
import blackboard.platform.proxytool.dao.ProxyTool;
import blackboard.platform.proxytool.impl.WebServiceConsumerImpl;
import blackboard.platform.ws.WebserviceConfiguration;
import blackboard.platform.ws.WsClient;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Container Object for storing ProxyTool registration data.
 */
public class ProxyToolDef implements WebServiceConsumer
{
  private String baseUrl;
  private String sslBaseUrl;
  private String iconBaseUrl;
  private String iconSslBaseUrl;
  private String serverToServerBaseUrl;
  private String bundle;
  private String clickThroughMessage;
  private String ourGuid;
  private String version;
  private String ltiVersion;
  private Id pk1;
  private Id wsClientPk1;
  private String vendorId;
  private String programId;
  private String description;
  private boolean active;
  private boolean available;
  /**
   * Maps an action type to its target URL. validate accepts only the action names listed in
   * validHttpActionType, and URLs no longer than the ProxyLink url limit.
   */
  private Hashtable<String, String> httpActions;
  /**
   * This and the following lists stay null until the first matching add call, so their getters
   * return null rather than an empty list when nothing was added.
   */
  private List<NavigationApplication> applications;
  private List<NavigationItem> navigationLinks;
  private List<ProxyLink> proxyNavigationLinks;
  private List<ContentHandler> contentHandlers;
  private String descriptor;
  private List<WebserviceAvailability> webserviceAvailability;

  private boolean clickThroughRequired;
  private String vendorUrl;
  private String contactInformation;
  private String digestAlgorithm;   // MD5, SHA-1
  private String outboundMessageSecurity;   // lti_basic_hash_message_security
  private String outboundWebserviceSecurity; // bb:connect-ws-security

  /**
   * Error list written by validate, checkUsAscii and addValidationError. It is created lazily and
   * never cleared in this class, so errors persist across validate calls.
   */
  private List<String> validationErrors;

  /**
   * Receives every WebServiceConsumer call made on this object. Its required-webservice lists are
   * filled only through parseRequiredWebservices.
   */
  private final WebServiceConsumer _wsDelegate = new WebServiceConsumerImpl(true);

  /**
   * Case-sensitive list of accepted http-action names. A null type throws, because equals is
   * called on it.
   */
  private boolean validHttpActionType(String type)
  {
    return type.equals("remove") ||
           type.equals("config") ||
           type.equals("state-change") ||
           type.equals("reregister") ||
           type.equals("ping") ||
           type.equals("course-copied") ||
           type.equals("course-deleted") ||
           type.equals("course-exported") ||
           type.equals("course-imported") ||
           type.equals("group-exported") ||
           type.equals("group-imported") ||
           type.equals("group-copied") ||
           type.equals("tool-provision");
  }

  /**
   * Validate the values in this tool definition, collecting all of the
   * validation errors that may exist
   *
   * @return true if the proxy tool def is valid, false otherwise.
   *         If invalid, the errors can be obtained through getValidationErrors
   */
  public boolean validate()
  {
    /* Check the vendor id, program id, version, bundle, vendor url,
     * and the urls.
     */
    int maxLen;
    // Length limits come from each persisted type's getMaxLength for the named getter rather than
    // from constants here. Vendor and program ids use WsClient limits; the other fields use
    // ProxyTool or ProxyLink limits.
    WsClient tmpWsClient = new WsClient();
    maxLen = tmpWsClient.getMaxLength("getVendorId");
    // Required field: an empty value and an over-limit value both fail, and the message states the
    // accepted range.
    if ( StringUtil.isEmpty(vendorId) || vendorId.length() > maxLen )
      addValidationError("Vendor ID must be between 1 and " + maxLen + " characters");

    maxLen = tmpWsClient.getMaxLength("getProgramId");
    if ( StringUtil.isEmpty(programId) || programId.length() > maxLen )
      addValidationError("Program ID must be between 1 and " + maxLen + " characters");


    ProxyTool tmpProxyTool = new ProxyTool();
    maxLen = tmpProxyTool.getMaxLength("getVersion");
    if ( StringUtil.isEmpty(version) || version.length() > maxLen )
      addValidationError("Version must be between 1 and " + maxLen + " characters");

    maxLen = tmpProxyTool.getMaxLength("getLtiVersion");
    if ( StringUtil.isEmpty(ltiVersion) || ltiVersion.length() > maxLen )
      addValidationError("lti_version must be between 1 and " + maxLen + " characters");

    // Vendor URL is optional. When it is given, it only has to begin with 'http', so both http and
    // https pass and no further URL syntax is checked.
    if ( StringUtil.notEmpty(vendorUrl) && !vendorUrl.startsWith("http"))
      addValidationError("Vendor URL is not specified as a fully qualified URL");

    // The optional fields below are length-checked only when non-empty, unlike baseUrl, which is
    // required.
    maxLen = tmpProxyTool.getMaxLength("getBundle");
    if ( StringUtil.notEmpty(bundle) && bundle.length() > maxLen )
      addValidationError("Bundle must be <= " + maxLen + " characters");

    maxLen = tmpProxyTool.getMaxLength("getServerToServerBaseurl");
    if ( StringUtil.notEmpty(serverToServerBaseUrl) && serverToServerBaseUrl.length() > maxLen )
      addValidationError("Server-To-Server BaseUrl must be <= " + maxLen + " characters");

    maxLen = tmpProxyTool.getMaxLength("getSslBaseurl");
    if ( StringUtil.notEmpty(sslBaseUrl) && sslBaseUrl.length() > maxLen )
      addValidationError("HTTPS BaseUrl must be <= " + maxLen + " characters");

    maxLen = tmpProxyTool.getMaxLength("getBaseurl");
    if ( StringUtil.isEmpty(baseUrl) || baseUrl.length() > maxLen )
      addValidationError("HTTP BaseUrl must be between 1 and " + maxLen + " characters");

    maxLen = tmpProxyTool.getMaxLength("getIconBaseurl");
    if ( StringUtil.notEmpty(iconBaseUrl) && iconBaseUrl.length() > maxLen )
      addValidationError("Icon HTTP BaseUrl must be <= " + maxLen + " characters");

    maxLen = tmpProxyTool.getMaxLength("getIconSslBaseurl");
    if ( StringUtil.notEmpty(iconSslBaseUrl) && iconSslBaseUrl.length() > maxLen )
      addValidationError("Icon HTTPS BaseUrl must be <= " + maxLen + " characters");


    // Limits here are fixed rather than read from a type: each application name at most 64
    // characters and ASCII only, persistent name at most 64, label at most 255.
    if ( applications != null )
    {
      for ( NavigationApplication app : applications )
      {
        String appName = app.getApplication();
        maxLen = 64;
        if ( appName.length() > maxLen )
          addValidationError("Application '" + appName + "' is too long (vendorid+programid must be < " + maxLen + " characters)");

        if ( !isUsAscii(appName) )
          addValidationError("Application '" + appName + "' contains invalid characters (vendor + programid must be us-ascii only)");

        maxLen = 64;
        if ( app.getPersistentName().length() > maxLen )
          addValidationError("Name for '" + appName + "' must be <= " + maxLen + " characters. (i.e. Program Id must be < " + maxLen + " characters)");

        maxLen = 255;
        if ( app.getPersistentLabel().length() > maxLen )
          addValidationError("Label for '" + appName + "' must be <= " + maxLen + " characters.");
      }
    }


    // One ProxyLink url limit serves both the proxy link URLs and the http-action URLs.
    ProxyLink tmpProxyLink = new ProxyLink();
    int urlMaxLen = tmpProxyLink.getMaxLength("getUrl");

    if ( proxyNavigationLinks != null )
    {
      maxLen = urlMaxLen;
      for ( ProxyLink pl : proxyNavigationLinks )
      {
        String url = pl.getUrl();
        // Every link URL is required. The error message reads the link's content handler id, so
        // that id must be set on any link that can fail this check.
        if ( StringUtil.isEmpty(url) || url.length() > maxLen )
          addValidationError("Link url of '" + url + "' for '" + pl.getLinkType() +
                             "' (" + pl.getContentHandlerId().toExternalString() + 
                             ") must be between 1 and " + maxLen + 
                             " characters");
      }
    }

    if ( httpActions != null )
    {
      maxLen = urlMaxLen;
      for (Map.Entry<String, String> entry : httpActions.entrySet())
      {
        String key = entry.getKey();
        String value = entry.getValue();

        if ( StringUtil.isEmpty(value) || value.length() > maxLen )
          addValidationError("http-action url for '" + key + "' of '" + value
                  + "' must be between 1 and " + maxLen + " characters");
        // The URL and the action name are checked separately, so one bad entry can add two errors.
        if ( !validHttpActionType(key) )
          addValidationError("Invalid http-action type specified (" + key + ")");
       
      }
    }

    if ( contentHandlers != null )
    {
      for ( ContentHandler ch : contentHandlers )
      {
        String handle = ch.getHandle();
        // Handles under the reserved prefix are rejected; for example, 'resource/x-bb-link' fails
        // while 'resource/x-vendor-link' passes.
        if ( handle.startsWith("resource/x-bb") )
          addValidationError("Content handlers that begin with 'resource/x-bb' are reserved for Blackboard-internal content ("+ch.getHandle()+" is invalid)");

        // Each handler string must be pure ASCII. Strings left null are skipped by checkUsAscii.
        checkUsAscii(handle, "Content-handler 'handle'");
        checkUsAscii(ch.getHttpActionCpView(), "Content-handler 'cpview'");
        checkUsAscii(ch.getHttpActionCreate(), "Content-handler 'create'");
        checkUsAscii(ch.getHttpActionModify(), "Content-handler 'modify'");
        checkUsAscii(ch.getHttpActionRemove(), "Content-handler 'remove'");
        checkUsAscii(ch.getHttpActionView(), "Content-handler 'view'");
        checkUsAscii(ch.getIconToolbar(), "Content-handler 'toolbar icon'");
        checkUsAscii(ch.getIconList(), "Content-handler 'listitem icon'");
      }
    }

    // The digest algorithm is optional. A null value passes here, and getDigestAlgorithm then
    // reports MD5.
    if ( digestAlgorithm != null )
    {
      if ( !"MD5".equals(digestAlgorithm) && !"SHA-1".equals(digestAlgorithm) )
        this.addValidationError("digest-algorithm must be either MD5 or SHA-1");
    }

    // The two outbound security settings are mutually exclusive, and each accepts exactly one
    // value. Setting both, one of them with a bad value, yields two errors.
    if ( outboundMessageSecurity != null && outboundWebserviceSecurity != null )
      addValidationError("Cannot specify both an outbound-message-security and an outbound-webservice-security. Pick one or the other.");

    if ( outboundMessageSecurity != null &&
         ! outboundMessageSecurity.equals("lti_basic_hash_message_security") )
      addValidationError("outbound-message-security has only one supported value: lti_basic_hash_message_security");

    if ( outboundWebserviceSecurity != null &&
         ! outboundWebserviceSecurity.equals("bb:connect-ws-security") )
          addValidationError("outbound-webservice-security has only one supported value: bb:connect-ws-security");

    // The result reflects every error in the list, including any added before this call.
    if ( validationErrors != null && validationErrors.size() > 0 )
      return false;

    return true;
  }

  private void checkUsAscii(String field, String fieldType)
  {
    // Null means the field was not set, which is allowed.
    if ( field == null ) return;

    if ( !isUsAscii(field) )
      addValidationError(fieldType + " must be all us-ascii (" + field + ") is invalid");
  }


  private boolean isUsAscii(String str)
  {
    if ( str == null ) return true;

    try
    {
      // Encoding to US-ASCII replaces each unmappable character with '?', so the round trip
      // differs from the input exactly when a non-ASCII character is present: 'café' becomes
      // 'caf?' and fails, while 'cafe' passes.
      return (new String(str.getBytes("US-ASCII")).equals(str));
    }
    catch(UnsupportedEncodingException e)
    {
      // Every Java runtime must support US-ASCII, so this branch is not expected to run. If it
      // did, the string would be accepted.
      return true;
    }

  }

  /**
   * Get the list of Validation Errors that exist after a validate call
   * @return  a String array of validation errors. null if there were no errors,
   *     or if validate was never called.
   */
  public String[] getValidationErrors()
  {
    // Returns null rather than an empty array when there are no errors, so callers must check for
    // null.
    if ( validationErrors == null || validationErrors.size() == 0)
      return null;

    String[] retArray = new String[validationErrors.size()];
    return validationErrors.toArray(retArray);
  }

  /**
   * Add a validation error to the def. If no errors have been added,
   * it creates the list first.
   *
   * @param error  the error to add
   */
  public void addValidationError(String error)
  {
    if ( validationErrors == null )
      validationErrors = new ArrayList<String>();

    validationErrors.add(error);
  }

  /**
   * Initialize the values from what is stored in the database.
   */
  public void setValuesFromDb()
  {
    // Requires vendorId and programId to be set, because the pair is used to find the webservice
    // client.
    WsClient cl = WebserviceConfiguration.getClientByName(vendorId, programId);
    if ( cl != null )
    {
      // wsClientPk1 is recorded even when no proxy tool is found for the client.
      wsClientPk1 = cl.getId();
      ProxyTool pt = ProxyToolManagerFactory.getInstance().loadToolByWsClientId(wsClientPk1);
      if ( pt != null )
      {
        // Only these stored fields overwrite the in-memory ones. URLs, actions and lists keep
        // whatever was set on this object.
        setPk1( pt.getId() );
        setOurGuid( pt.getOurGuid() );
        setClickThroughMessage( pt.getClickThroughMessage() );
        setClickThroughRequired( pt.getClickReqInd() );
        setActive( pt.getActiveInd() );
        setAvailable( pt.getAvailableInd() );
      }
    }
  }

  public String getBaseUrl()
  {
    return baseUrl;
  }

  public String getBundle()
  {
    return bundle;
  }

  public String getClickThroughMessage()
  {
    return clickThroughMessage;
  }

  public String getOurGuid()
  {
    // When no guid was set, the first read assigns a new UUID. Later reads return that same value,
    // so reading the guid fixes it for this object.
    if ( ourGuid == null )
      ourGuid = UuidFactory.createUuid();

    return ourGuid;
  }

  public String getVersion()
  {
    return version;
  }

  public String getLtiVersion()
  {
      return ltiVersion;
  }

  public void setLtiVersion(String ltiVersion)
  {
      this.ltiVersion = ltiVersion;
  }
  
  public Id getWsClientPk1()
  {
    return wsClientPk1;
  }

  public void setBaseUrl(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  public void setBundle(String bundle)
  {
    this.bundle = bundle;
  }

  public void setClickThroughMessage(String clickThroughMessage)
  {
    this.clickThroughMessage = clickThroughMessage;
  }

  public void setOurGuid(String ourGuid)
  {
    this.ourGuid = ourGuid;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  /**
   * Set the Pk1 of the Webservice Client that this registration maps to.
   *
   * @param wsClientPk1
   */
  public void setWsClientPk1(Id wsClientPk1)
  {
    this.wsClientPk1 = wsClientPk1;
  }

  public String getVendorId()
  {
    return vendorId;
  }

  public void setVendorId(String vendorId)
  {
    // The id is trimmed before it is stored, so validate measures the trimmed length. A null
    // argument throws.
    this.vendorId = vendorId.trim();
  }

  public String getProgramId()
  {
    return programId;
  }

  public void setProgramId(String programId)
  {
    // Trimmed the same way as vendorId; a null argument throws.
    this.programId = programId.trim();
  }

  public void parseRequiredWebservices(Element parentElement)
  {
    // Forwarded to the delegate. The three get methods below return what this call collected.
    _wsDelegate.parseRequiredWebservices(parentElement);
  }

  public List<String> getRequiredWebservices()
  {
    return _wsDelegate.getRequiredWebservices();
  }

  public List<String> getRequiredToolEntitlements()
  {
    return _wsDelegate.getRequiredToolEntitlements();
  }

  public List<String> getRequiredTicketEntitlements()
  {
    return _wsDelegate.getRequiredTicketEntitlements();
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public Id getPk1()
  {
    return pk1;
  }

  public String getTextId()
  {
    // Throws if pk1 is null. pk1 is set by setPk1 or setValuesFromDb.
    return pk1.toExternalString();
  }

  public void setPk1(Id pk1)
  {
    this.pk1 = pk1;
  }

  public void addHttpAction(String actionName, String target)
  {
    if ( httpActions == null )
      httpActions = new Hashtable<String, String>();

    // A second add for the same action name replaces the earlier target. Hashtable also rejects
    // null names and null targets.
    httpActions.put(actionName, target);
  }

  public Hashtable<String,String> getHttpActions()
  {
    return httpActions;
  }

  /**
   * Get the raw http action url from the stored registration
   *
   * @param   action e.g. "config"
   */
  public String getRawHttpActionUrl(String action)
  {
    // Returns the URL as registered, without the launcher rewrite that getLauncherHttpActionUrl
    // applies.
    if ( httpActions == null )
      return null;

    return httpActions.get(action);
  }

  /**
   * Get the launcher url for the passed http action for this tool.
   * This will return null if there is no corresponding http action url for
   * this tool registration.
   *
   * @param   action  e.g. "config"
   */
  public String getLauncherHttpActionUrl(String action)
  {
    if ( httpActions == null )
      return null;

    String url = httpActions.get(action);
    if ( url != null )
    {
      // A registered action still yields null until pk1 is known, because the launcher URL embeds
      // it. Example: action 'config' with pk1 set gives
      // /webapps/blackboard/execute/proxyLauncher?ptId=<pk1 external
      // string>&linkType=config&contentHandler=0. The registered target URL itself is not part of
      // the result.
      if ( pk1 == null )
        url = null;
      else
        url = "/webapps/blackboard/execute/proxyLauncher?ptId=" +
           pk1.toExternalString()+"&linkType=" + action + "&contentHandler=" + "0";
    }

    return url;
  }

  public void addApplication(NavigationApplication app)
  {
    if ( applications == null )
      applications = new ArrayList<NavigationApplication>();

    applications.add(app);
  }

  public List<NavigationApplication> getApplications()
  {
    return applications;
  }

  public boolean isActive()
  {
    return active;
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  public boolean isAvailable()
  {
    return available;
  }

  public void setAvailable(boolean available)
  {
    this.available = available;
  }
  /**
   * Private: the flag is set only from the stored tool, in setValuesFromDb.
   */
  private void setClickThroughRequired(boolean clickThroughRequired) {
    this.clickThroughRequired = clickThroughRequired;
}

  public boolean isClickThroughRequired() {
    return clickThroughRequired;
  }
             
  /**
   * Add the passed navigation item to the internal list.
   *
   * @param item
   */
  public void addNavigationLink(NavigationItem item)
  {
    if ( navigationLinks == null )
      navigationLinks = new ArrayList<NavigationItem>();

   navigationLinks.add(item);
  }

  public List<NavigationItem> getNavigationLinks()
  {
    return navigationLinks;
  }
  
  public void addProxyNavigationLink(ProxyLink link)
  {
    if ( proxyNavigationLinks == null )
      proxyNavigationLinks = new ArrayList<ProxyLink>();

    proxyNavigationLinks.add(link);
  }

  public List<ProxyLink> getProxyNavigationLinks()
  {
    return proxyNavigationLinks;
  }

  /**
   * Set the complete XML descriptor
   *
   * @param desc  the "raw" descriptor
   */
  public void setRawDescriptor(String desc)
  {
    descriptor = desc;
  }

  /**
   * Get the raw xml descriptor
   */
  public String getRawDescriptor()
  {
    return descriptor;
  }

  public void addContentHandler(ContentHandler ch)
  {
    if ( contentHandlers == null )
      contentHandlers = new ArrayList<ContentHandler>();

    contentHandlers.add(ch);
  }

  public List<ContentHandler> getContentHandlers()
  {
    return contentHandlers;
  }

  public void setWebserviceStatus(List<WebserviceAvailability> webserviceAvailability)
  {
    // Stores the given list as is. WebserviceAvailability.generateFromConsumer can build such a
    // list from this object's required webservices.
    this.webserviceAvailability = webserviceAvailability;
  }

  public List<WebserviceAvailability> getWebserviceAvailability()
  {
    return webserviceAvailability;
  }

  public String getSslBaseUrl()
  {
    return sslBaseUrl;
  }

  public void setSslBaseUrl(String sslBaseUrl)
  {
    this.sslBaseUrl = sslBaseUrl;
  }

  public String getVendorUrl()
  {
    return vendorUrl;
  }

  public void setVendorUrl(String vendorUrl)
  {
    this.vendorUrl = vendorUrl;
  }

  public String getContactInformation()
  {
    return contactInformation;
  }

  public void setContactInformation(String contactInformation)
  {
    this.contactInformation = contactInformation;
  }

  public String getServerToServerBaseUrl()
  {
    return serverToServerBaseUrl;
  }

  public void setServerToServerBaseUrl(String serverToServerBaseUrl)
  {
    this.serverToServerBaseUrl = serverToServerBaseUrl;
  }
  
  /**
   * Does this registration request any placements?
   */
  public boolean requestsPlacement()
  {
    // Any content handler counts as a placement. Without one, at least one application must be
    // flagged as a course, group, org or system tool.
    if ( contentHandlers != null && contentHandlers.size() > 0 )
      return true;

    if ( applications != null )
    {
      for ( NavigationApplication app : applications )
      {
        if ( app.isCourseTool() || app.isGroupTool() || app.isOrgTool() || app.isSystemTool() )
          return true;
      }
    }

    return false;
  }
    /**
     * Get the base URI for icons
     * @return the base URI for icons
     */
    public String getIconBaseUrl() {
        return iconBaseUrl;
    }

    /**
     * Set the base URI for icons
     * @param iconBaseUrl the base URI for icons
     */
    public void setIconBaseUrl(String iconBaseUrl) {
        this.iconBaseUrl = iconBaseUrl;
    }

    /**
     * Get the base https URI for icon
     * @return the base https URI for icon
     */
    public String getIconSslBaseUrl() {
        return iconSslBaseUrl;
    }

    /**
     * Set the base https URI for icon
     * @param iconSslBaseUrl the base https URI for icon
     */
    public void setIconSslBaseUrl(String iconSslBaseUrl) {
        this.iconSslBaseUrl = iconSslBaseUrl;
    }

  public String getDigestAlgorithm()
  {
    // The stored field stays null when unset; only the reported value falls back to MD5, matching
    // the null case that validate allows.
    if ( digestAlgorithm == null ) return "MD5";  // default
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(String digestAlgorithm)
  {
    this.digestAlgorithm = digestAlgorithm;
  }

  public String getOutboundMessageSecurity()
  {
    return outboundMessageSecurity;
  }

  public void setOutboundMessageSecurity(String outboundMessageSecurity)
  {
    this.outboundMessageSecurity = outboundMessageSecurity;
  }

  public String getOutboundWebserviceSecurity()
  {
    return outboundWebserviceSecurity;
  }

  public void setOutboundWebserviceSecurity(String outboundWebserviceSecurity)
  {
    this.outboundWebserviceSecurity = outboundWebserviceSecurity;
  }
  
}
