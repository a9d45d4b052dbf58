package blackboard.platform.impl;

import blackboard.base.InitializationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.License;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseDescriptor;
import blackboard.platform.LicenseException;
import blackboard.platform.LicenseExpiredException;
import blackboard.platform.LicenseKey;
import blackboard.platform.LicenseManager;
import blackboard.platform.LicenseNotFoundException;
import blackboard.platform.LicenseUtil;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.UnlicensedServerException;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.service.ServiceManager;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.AnnotatedElement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of Blackboard's LicenseManager interface.
 */
public final class LicenseManagerImpl implements LicenseManager
{
	/**
	 * Set only by the stream constructor. When it is null, init falls back to empty defaults.
	 */
	private InputStream _licenseStream;
  /** a mapping from component names to License objects */
  private TreeMap<String, License> _componentNameToLicense;
  /** the product name */
  private String _productNameInLicenseFile;
  private String _clientId;
  private String _productOwnedId;
  private String _key;
  private String _creationTime;

  private String _productNameKey;
  private String _majorReleaseNumber;
  private String _buildNumber;
  private String _appPack;
  private String _updateName;

	/**
	 * Constructor
	 * 
	 * @param licenseStream - the stream to read the license information from
	 * @param validate - if set to true, the license file will check for component keys and verify it is valid.
	 * @throws InitializationException
	 */
	public LicenseManagerImpl(InputStream licenseStream, boolean validate) throws InitializationException
	{
    _licenseStream = licenseStream;
		init(validate);
	}

	/**
	   * Constructor
	   * 
	   * @param productName The prduct name
	   * @param clientId The client id
	   * @param productOwnedId The prduct owned id
	   * @param licenses An array of Licenses
	   * @param key The key
	   * @param creationTime The time the licence file was created
	   */
	  public LicenseManagerImpl(String productName, String clientId, String productOwnedId, License licenses[], String key, String creationTime)
	  {
	    // The map is ordered by LicenseComparator. A later license for the same component replaces
	    // the earlier one.
	    TreeMap<String, License> compToLicense = new TreeMap<String, License>(new LicenseComparator());

	    for (License license : licenses)
	    {
	    	compToLicense.put(license.getComponent(), license);
	    }

      _componentNameToLicense = compToLicense;
	    _productNameInLicenseFile = productName;
      _productOwnedId = productOwnedId;
      _clientId = clientId;
      _key = key;
      _creationTime = creationTime;
  }

	/**
	 * read the license stream and parse its contents.
	 * 
	 * @throws InitializationException 
	 */
	private void init(boolean validate) throws InitializationException
	{
	  // With no stream, the license map is empty and validation is skipped. Every component then
	  // reports unlicensed and lookupLicense throws. _productNameKey stays null on this path.
	  if(null == _licenseStream)
	  {
	    _componentNameToLicense= new TreeMap<String, License>(new LicenseComparator());
      _productNameInLicenseFile = "";
      _productOwnedId = "";
      _clientId = "";
      _creationTime = null;
      _key = "2EDF2958166561C5C08CD228E53BBCDC";
	    
	    return;
	  }
	  
		// Parsing fills the fields first, because the validation below reads the parsed licenses
		// and key.
		LicenseFileParser.parseLicenseFile(_licenseStream, this);

		if (validate)
		{
      // check that there are no expired licenses
      boolean hasExpiredLicense = Stream.of(listLicenses())
          .filter(License::isExpired)
          .findAny().isPresent();
      // A single expired component rejects the whole file, not just that component.
      if (hasExpiredLicense)
      {
        throw new InitializationException("License File is not valid, has expired license!");
      }
      
      // check that the keys are valid
      if (!LicenseUtil.isValidLicenseManagerKey(this))
      {
        throw new InitializationException("License File is not valid, the keys are not correct");
      }
		}

		try
		{
			// Spaces become underscores, e.g. "My Product" gives "My_Product". This value prefixes
			// every name-string lookup in getString.
			_productNameKey = StringUtil.replace(_productNameInLicenseFile, " ", "_");
		}
		catch (Exception e)
		{
			throw new InitializationException("Could not initialize product names.",e);
		}
	}

    @Override
		public String getProductName()
		{
			return _productNameInLicenseFile;
		}

    @Override
    public String getProductOwnedId()
    {
      return _productOwnedId;
    }

    @Override
    public String getClientId()
    {
      return _clientId;
    }

    @Override
    public String getKey()
    {
      return _key;
    }

    @Override
    public String getProductNameKey()
    {
      return _productNameKey;
    }

    @Override
    public String getCreationTime()
    {
      return _creationTime;
    }

  @Override
  public boolean isLicensed(License l)
  {
    // All four checks must pass. A null license, meaning an unknown component, is unlicensed.
    return (l != null) && !l.isExpired() && l.hasValidKey() && l.isValidForThisServer();
  }

  @Override
  public boolean isLicensed(String componentName)
  {
    License l = null;
    try
    {
      // TreeMap.get runs the comparator, which converts the name through
      // LicenseComponent.fromExternalString. An IllegalArgumentException raised there leaves l
      // null.
      l = _componentNameToLicense.get(componentName);
    }
    catch (IllegalArgumentException e)
    {
      // an unrecognized component name is treated as not licensed
    }
    return isLicensed(l);
  }

  @Override
  public boolean isLicensed(LicenseComponent licenseComponentName)
  {
    boolean isLicensed = false;
    if (licenseComponentName != null)
    {
      isLicensed = isLicensed(licenseComponentName.getId());
    }
    return isLicensed;
  }

    @Override
	public void assertIsLicensed(String componentName) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException
	{
	 	// A missing component throws LicenseNotFoundException. Otherwise the License decides
	 	// whether it is expired or not valid for this server.
	 	License l = lookupLicense(componentName);
	 	l.assertIsLicensed();
	}

    @Override
	public void assertIsLicensed(LicenseComponent component) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException
	{
    assertIsLicensed(component.getId());
	}

    @Override
    public void runtimeAssertIsLicensed(String componentName) throws RuntimeBbServiceException
    {
      try
      {
        assertIsLicensed(componentName);
      }
      catch (LicenseException e)
      {
        throw new RuntimeBbServiceException(e);
      }
    }

	@Override
	public void runtimeAssertIsLicensed(LicenseComponent component) throws RuntimeBbServiceException
	{
	  try
	  {
	    // Checks the component's own License directly, bypassing the map loaded from the file; a
	    // component without one is refused as not found, like an unknown component name.
	    License license = component.getLicense();
	    if (null == license)
	      throw new LicenseNotFoundException("License for component '" + component.getId() + "' not found.");
	    license.assertIsLicensed();
	  }
	  catch (LicenseException e)
	  {
	    throw new RuntimeBbServiceException(e);
	  }
	}

    @Override
	public void assertIsLicensed(AnnotatedElement component) throws LicenseNotFoundException, LicenseExpiredException, UnlicensedServerException
    {
      // An element with no LicenseKey annotation passes unconditionally.
      LicenseKey ann = getLicenseKey(component);

      if (ann == null)
      {
        return;
      }

      // In any mode the first success returns and failures are only logged at debug level. If none
      // passes, including when the list is empty, UnlicensedServerException is thrown. In all mode
      // an empty list passes.
      if (ann.any())
      {
        // look through the list of components and return as soon as one of them succeeds
        for (String license : ann.value())
        {
          try
          {
            assertIsLicensed(license);
            return;
          }
          catch (Exception err)
          {
            LogServiceFactory.getInstance().logDebug(err.getMessage(), err);
          }
        }

        throw new UnlicensedServerException("None of the licenses successfully passed for component " + component);
      }
      else
      {
        // ALL must pass
        for (String license : ann.value())
        {
          assertIsLicensed(license);
        }
      }
    }

  @Override
  public boolean isLicensed(AnnotatedElement component)
  {
    // Same rules as assertIsLicensed(AnnotatedElement), but returns a result instead of throwing.
    // An empty list gives false in any mode and true in all mode.
    LicenseKey ann = getLicenseKey(component);

    if (ann == null)
    {
      return true;
    }

    if (ann.any())
    {
      // look through the list of components and return true when one of them succeeds
      for (String license : ann.value())
      {
        if (isLicensed(license))
        {
          return true;
        }
      }

      return false;
    }
    else
    {
      // ALL must pass to be true
      for (String license : ann.value())
      {
        if (!isLicensed(license))
        {
          return false;
        }
      }

      return true;
    }
  }

    @Override
    public void runtimeAssertIsLicensed(AnnotatedElement component) throws RuntimeBbServiceException
    {
      LicenseKey ann = getLicenseKey(component);

      if (ann == null)
      {
        return;
      }

      // Same any/all rules, with every failure reported as RuntimeBbServiceException.
      if (ann.any())
      {
        // look through the list of components and return as soon as one of them succeeds
        for (String license : ann.value())
        {
          try
          {
            runtimeAssertIsLicensed(license);
            return;
          }
          catch (RuntimeBbServiceException err)
          {
            LogServiceFactory.getInstance().logDebug(err.getMessage(), err);
          }
        }

        throw new RuntimeBbServiceException("None of the licenses successfully passed for component " + component);
      }
      else
      {
        // ALL must pass
        for (String license : ann.value())
        {
          runtimeAssertIsLicensed(license);
        }
      }
    }

  private LicenseKey getLicenseKey(AnnotatedElement component)
  {
    // Only the annotation on the element itself is read. A missing annotation is logged at debug
    // level only.
    LicenseKey ann = component.getAnnotation(LicenseKey.class);
    if (ann == null)
    {
      LogServiceFactory.getInstance().logDebug("Component " + component + " does not have a LicenseKey annotation.");
    }
    return ann;
  }

    @Override
	public Date getLicenseExpiration(String componentName) throws LicenseNotFoundException
	{
		License l = lookupLicense(componentName);

		return l.getExpiration();
	}

    @Override
	public Date getLicenseExpiration(LicenseComponent component) throws LicenseNotFoundException
	{
    return getLicenseExpiration(component.getId());
	}

    @Override
	public Integer getLicenseUnitsParameter(String componentName, String propertyName) throws LicenseNotFoundException
	{
		License l = lookupLicense(componentName);

		return l.getUnitsParameter(propertyName);
	}

    @Override
	public Integer getLicenseUnitsParameter(LicenseComponent component, String propertyName) throws LicenseNotFoundException
	{

		return getLicenseUnitsParameter(component.getId(), propertyName);
	}

    @Override
	public boolean isLicenseUnitsParameterUnlimited(String componentName, String propertyName) throws LicenseNotFoundException
	{
		Integer val = getLicenseUnitsParameter(componentName, propertyName);

		// formatUnits stores "unlimited" as Integer.MAX_VALUE, so only that value counts as
		// unlimited. A missing parameter is not unlimited.
		return (val == null) ? false : val.intValue() == Integer.MAX_VALUE;
	}

    @Override
	public boolean isLicenseUnitsParameterUnlimited(LicenseComponent component, String propertyName) throws LicenseNotFoundException
	{
		return isLicenseUnitsParameterUnlimited(component.getId(), propertyName);
	}

    @Override
	public String getLicenseParameter(String componentName, String propertyName) throws LicenseNotFoundException
	{
		License l = lookupLicense(componentName);

		return l.getParameter(propertyName);
	}

    @Override
	public String getLicenseParameter(LicenseComponent component, String propertyName) throws LicenseNotFoundException
	{
		return getLicenseParameter(component.getId(), propertyName);
	}

    @Override
	public License lookupLicense(String componentName) throws LicenseNotFoundException
	{      
		// Unlike isLicensed(String), an exception from the comparator propagates here.
		License l = _componentNameToLicense.get(componentName);

        if(l == null)
        {
        	throw new LicenseNotFoundException("License for component '" + componentName + "' not found.");
        }
    
        return l;
	}

    @Override
    public LicenseDescriptor lookupLicenseDescriptor(String componentName)
    {
      return new LicenseDescriptor(componentName);
    }

  @Override
	public License[] listLicenses()
	{
    // Returns a new array in comparator order, so changes to it do not reach the map.
    return _componentNameToLicense.values().toArray(new License[_componentNameToLicense.size()]);
	}

  public static final class LicenseFileParser
  {
    public static void parseLicenseFile(InputStream fileContent,
        LicenseManagerImpl lm) throws InitializationException
    {
      // parse file into DOM document representation
      Document doc = null;
      try
      {
        // A null document is treated as a parse failure in the else branch below.
        doc = XmlUtil.createDocFromInputStream(fileContent);

        // do actual parsing
        if (doc != null)
        {
          TreeMap<String, License> licenses = new TreeMap<String, License>(new LicenseComparator());

          // Grab product name and client ID
          Element rootElem = doc.getDocumentElement();
          String productName = rootElem.getAttribute("product-name");
          String productOwnedId = rootElem.getAttribute("product-owned-id");
          String clientId = rootElem.getAttribute("client-id");
          String key = rootElem.getAttribute("key");
          String creationTime = rootElem.getAttribute("created");

          NodeList list = doc.getElementsByTagName("license");

          // getElementsByTagName finds license elements at any depth, in document order. A later
          // element for the same component replaces an earlier one.
          for (int i = 0; i < list.getLength(); ++i)
          {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
              License next = elementToLicense((Element) list.item(i));

              licenses.put(next.getComponent(), next);
            }
          }

          // Fields are assigned only after every license has parsed, so a failure part-way leaves
          // the manager's fields unchanged.
          lm._componentNameToLicense = licenses;
          lm._productNameInLicenseFile = productName;
          lm._productOwnedId = productOwnedId;
          lm._clientId = clientId;
          lm._key = key;
          lm._creationTime = creationTime;
          // Logging runs after the assignments because it reads these fields.
          lm.logCurrentConfiguration();
        }
        else
        {
          throw new InitializationException(
              "Unable to create doc from license file");
        }
      }
      catch (FileNotFoundException fnf)
      {
        // The generic catch below also wraps any InitializationException thrown inside the try,
        // including the null-document one, in a second InitializationException.
        throw new InitializationException("Can't find license file", fnf);
      }
      catch (Exception e)
      {
        throw new InitializationException(
            "Exception while parsing license file", e);
      }
    }

    private static License elementToLicense(Element element)
        throws InitializationException
    {
      // getAttribute returns "" for an absent attribute, so a missing expiration fails date
      // parsing rather than meaning "never".
      String componentName = element.getAttribute("component");
      String expirationStr = element.getAttribute("expiration");
      String key = element.getAttribute("key");

      final String unitKey = "units";
      Properties units = XmlUtil.getProperties(element, unitKey);

      final String paramKey = "param";
      Properties params = XmlUtil.getProperties(element, paramKey);

      final String allowKey = "allow-server-ip";
      String[] serverIps = XmlUtil.getValueElementValues(element, allowKey);

      Date expirationDate = formatExpiration(expirationStr);
      Map<String, Integer> unitsHash = formatUnits(units);

      // modify the serverIps to optimize in the case of "any"
      return new License(componentName, formatAllowedServers(serverIps),
          expirationDate, key, unitsHash, params);
    }

    /**
     * Helper method which turns a single "any" server entry into null,
     * meaning no server restriction.
     */
    private static String[] formatAllowedServers(String[] serverIps)
    {
      // Only a lone "any" entry means unrestricted. "any" alongside other entries is kept as a
      // literal value.
      if (serverIps.length == 1 && serverIps[0].equalsIgnoreCase("any"))
      {
        return null;
      }

      return serverIps;
    }

    private static Date formatExpiration(String expirationStr)
        throws InitializationException
    {
      // "never", in any case, gives a null expiration.
      if (expirationStr.equalsIgnoreCase("never"))
      {
        return null;
      }

      try
      {
        // Parses it into a date and returns, or throws some nasty.
        return License.XmlDef.getThreadSafeDateFormat().parse(expirationStr);
      }
      catch (ParseException e)
      {
        // Encapsulate the parse exception to let the caller know what's up.
        throw new InitializationException(
            "Bad format for date in license file: " + expirationStr, e);
      }
    }

    private static Map<String, Integer> formatUnits(Properties props)
        throws InitializationException
    {
      Map<String, Integer> ret = new Hashtable<String, Integer>();

      Enumeration<?> e = props.propertyNames();

      while (e.hasMoreElements())
      {
        String name = (String) e.nextElement();
        String valStr = (String) props.get(name);
        Integer val = null;

        // For example, "unlimited" gives 2147483647 and "50" gives 50. Any other text fails the
        // whole file.
        if (valStr.equalsIgnoreCase("unlimited"))
        {
          val = Integer.MAX_VALUE;
        }
        else
        {
          try
          {
            val = Integer.parseInt(valStr);
          }
          catch (NumberFormatException nfx)
          {
            throw new InitializationException("Illegal value '" + valStr
                + "' for units: " + name + " in license file.", nfx);
          }
        }

        ret.put(name, val);
      }

      return ret;
    }
  }

	/**
	 * Returns the build number, loaded lazily.
	 * 
	 * The build number is used to calculate other version numbers.
	 * 
	 * @see LicenseUtil
	 */
    @Override
	public String getBuildNumber()
	{
      // Not synchronized, so concurrent first calls may each query LicenseUtil. A persistence
      // failure is rethrown unchecked and nothing is cached, so the next call retries.
      if (_buildNumber == null)
      {
        try
        {
          _buildNumber = LicenseUtil.getBuildNumber();
        }
        catch (PersistenceException e)
        {
          throw new RuntimeException(e);
        }
      }

      return _buildNumber;
	}

  /**
   * Returns long product name.
   */
	@Override
	public String getLongProductName()
	{
		return getString("product_name_long");
	}

	/**
	 * Returns long product name and version.
	 */
	@Override
	public String getLongProductNameTm()
  {
    String args[] = { getBuildNumber() };

    return getString("product_name_long.tm", args);
  }

  /**
   * Returns long product name (with version number), for the browser display.
   */
	@Override
	public String getLongProductNameHtml()
  {
    String args[] = { getBuildNumber() };

    return getString("product_name_long_html", args);
  }

	/**
	 * Returns long product name and version for browser display.
	 */
	@Override
	public String getLongProductNameHtmlTm()
  {
    String args[] = { getBuildNumber() };

    return getString("product_name_long_html.tm", args);
  }

	/**
	 * Returns major release number, derived from the build number.
	 */
	@Override
	public String getMajorReleaseNumber()
	{
		if (_majorReleaseNumber == null)
		{
			// Derived once from the build number and then cached, like _updateName and _appPack.
			_majorReleaseNumber = LicenseUtil.getMajorReleaseNumber(getBuildNumber());
		}
		return _majorReleaseNumber;
	}

	/**
	 * Returns the product family name.
	 */
	@Override
	public String getProductFamilyName()
	{
		return getString("product_family_name");
	}

	/**
	 * Returns the product family name.
	 */
	@Override
	public String getProductFamilyNameTm()
	{
		return getString("product_family_name.tm");
	}

	/**
	 * Returns the product family name.
	 */
	@Override
	public String getProductFamilyNameHtml()
	{
		return getString("product_family_name_html");
	}

	/**
	 * Returns the product family name.
	 */
	@Override
	public String getProductFamilyNameHtmlTm()
	{
		return getString("product_family_name_html.tm");
	}

	/**
	 * Returns the update name, derived from the build number.
	 */
	@Override
	public String getUpdateName()
	{
		if (_updateName == null)
		{
			_updateName = LicenseUtil.getUpdateName(getBuildNumber());
		}
		return _updateName;
	}
	
    @Override
	public String getUpdateNameLong()
	{
      return getString("update_name_long", new String[] {getMajorReleaseNumber(), getAppPack()});
	}
	
	/**
	 * Returns family name and product update name.
	 */
	@Override
	public String getFamilyNameUpdateHtml()
	{
		return BundleManagerFactory.getInstance().getBundle("license_info").getString("family_name_update_html", getProductFamilyNameHtml(), getUpdateName());
	}
	
	/**
	 * Returns an "app-pack number", given the build number.
	 */
	@Override
	public String getAppPack()
	{
		// lazy initialize
		if (_appPack == null)
		{
			_appPack = LicenseUtil.getAppPackNumber(getBuildNumber());
		}
		return _appPack;
	}

	// private helper methods

  /**
   * Looks up the name string for the key stub under the product name key.
   */
  private String getString(final String keyStub)
  {
    // Uses _productNameKey, which is null when the manager was built without a stream or through
    // the array constructor.
    return LicenseUtil.getNameString(_productNameKey, keyStub);
  }

  /**
   * Looks up the name string for the key stub under the product name key.
   */
  private String getString(String keyStub, String[] args)
  {
    return LicenseUtil.getNameString(_productNameKey, keyStub, args);
  }


  private void logCurrentConfiguration()
  {
    ServiceManager serviceMgr = ServiceManager.Factory.getInstance();
    if (!serviceMgr.isVerboseLoggingEnabled())
    { // avoid creating strings if we aren't logging them
      return;
    }

	  List<String> configRows = new ArrayList<String>();
	  configRows.add("client-id: " + _clientId);
	  configRows.add("product-owned-id: " + _productOwnedId);
	  for (License component : _componentNameToLicense.values())
	  {
      String expires = LicenseUtil.DateMode.GMT.formatExpirationDate(component);
      configRows.add("component: " + component.getComponent() + ", expires=" + expires);
	  }

	  // Sorted so the log lists rows alphabetically rather than in handler order.
	  Collections.sort(configRows);

	  serviceMgr.logConfiguration("LicenseManagerImpl: License information", configRows);
  }

  /**
   * This comparator sorts the component list so it can be processed in a consistent manner.
   * Components with no handler order are sorted alphabetically
   */
  private static class LicenseComparator implements Comparator<String>, Serializable
  {
    private static final long serialVersionUID = 3256723987445921330L;

    @Override
    public int compare(String comp1, String comp2)
    {
      // Names are ordered by handler order; when both orders are zero, they are ordered
      // alphabetically.
      int i1 = LicenseComponent.fromExternalString(comp1).getHandlerOrder();
      int i2 = LicenseComponent.fromExternalString(comp2).getHandlerOrder();

      if (i1 == 0 && i2 == 0)
      {
        return comp1.compareTo(comp2);
      }

      // Equal nonzero handler orders return 0, so the TreeMap treats those two names as one key
      // and the later license replaces the earlier. A zero order sorts before any positive order.
      return i1 - i2;
    }
  }
}
