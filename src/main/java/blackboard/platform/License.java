package blackboard.platform;

import blackboard.platform.api.PublicAPI;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The License class defines a grouped collection of license restrictions to be applied to a
 * software component. A license for a given component holds the following pieces of information.
 * 
 * Component ID<br/>
 * The license component ID is the string "ID" of the component this license is part of.
 * 
 * Allowed IPs<br/>
 * An array of dotted decimal server IP addresses on which this license is valid. A null array
 * means the license is valid on any server.
 * 
 * Expiration<br/>
 * A java.util.Date object containing the date and time on which this license expires, or null if
 * it never expires.
 * 
 * Product Key<br/>
 * A string containing the product key for this component.
 * 
 * Unit Limitations<br/>
 * A mapping between arbitrary string "unit names" and integer units which define maximum levels of
 * resource consumption supported by a license. For example, "concurrent-users" may be mapped to 50
 * units to allow 50 concurrent users to be logged into the server.
 * 
 * Paramters<br/>
 * A series of textual key/value parameters which are valid for the license.
 */
@PublicAPI
public final class License
{
  /**
   * Names of the XML elements and attributes used in the license file.
   */
  public static final class XmlDef
  {
    public static final String BLACKBOARD_LICENSES = "blackboard-licenses";
    public static final String PRODUCT_NAME_ATTR = "product-name";
    public static final String CLIENT_ID_ATTR = "client-id";
    public static final String PRODUCT_OWNED_ID_ATTR = "product-owned-id";
    public static final String CREATION_TIME_ATTR = "created";
    public static final String LICENSE = "license";
    public static final String COMPONENT_ATTR = "component";
    public static final String EXPIRATION_ATTR = "expiration";
    public static final String KEY_ATTR = "key";
    public static final String ALLOW_SERVER_IP = "allow-server-ip";
    public static final String PARAM = "param";
    public static final String UNITS = "units";
    public static final String NAME_ATTR = "name";
    public static final String VALUE_ATTR = "value";
    public static final String UNITS_VALUE_ATTR_UNLIMITED = "unlimited";
    public static final String EXPIRATION_ATTR_NEVER = "never";
    public static final String ALLOW_SERVER_IP_VALUE_ATTR_ANY = "any";
    public static final String LICENSE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    /**
     * A single SimpleDateFormat is shared by all threads. It is kept only for public API
     * compatibility, and new callers should use getThreadSafeDateFormat.
     */
    @Deprecated
    @SuppressFBWarnings(value = "STCAL_STATIC_SIMPLE_DATE_FORMAT_INSTANCE",
        justification = "Cannot modify public API")
    public static final SimpleDateFormat EXPIRATION_ATTR_FORMAT = new SimpleDateFormat(LICENSE_DATE_FORMAT);

    /**
     * Each thread gets its own formatter, because SimpleDateFormat cannot safely be shared between
     * threads.
     */
    private static final ThreadLocal<SimpleDateFormat> EXPIRATION_ATTR_FORMAT_THREAD_SAFE =
        new ThreadLocal<SimpleDateFormat>()
        {
          @Override
          protected SimpleDateFormat initialValue()
          {
            return new SimpleDateFormat(LICENSE_DATE_FORMAT);
          }
        };

    public static SimpleDateFormat getThreadSafeDateFormat()
    {
      return EXPIRATION_ATTR_FORMAT_THREAD_SAFE.get();
    }
  }

  /** The component that this license is for. */
  protected String _component;
  /** Server IP addresses this license will be validated on. */
  protected String[] _allowedIps;
  /**
   * Date & time this license expires. NULL means it will not expire.
   */
  protected Date _expiration;
  /** Product key that was used to generate this license. */
  protected String _key;
  /**
   * Maps unit names to their allotted counts.
   */
  protected Map<String, Integer> _unitProps;
  /**
   * The string parameters of this license.
   */
  protected Properties _params;

  /**
   * Expiration value of a license that never expires.
   */
  public static final Date NO_EXPIRATION = null;
  /**
   * Unit value meaning an unlimited allotment.
   */
  public static final Integer UNLIMITED_UNITS = Integer.MAX_VALUE;
  /**
   * The text written for an unlimited allotment, which is UNLIMITED_UNITS (Integer.MAX_VALUE).
   */
  public static final String UNLIMITED_UNITS_STRING = XmlDef.UNITS_VALUE_ATTR_UNLIMITED;
  /**
   * This is the magic string value we set in the DB when we want to specify an unlimited units
   * value.
   */
  public static final String UNLIMITED_UNITS_DB_STRING = "NULL";


  /** Allowed IPs value meaning the license is valid on any server. */
  private static final String[] ALLOW_ANY_SERVER_IP = null;

  /**
   * Returns the list of IP addresses which identify a license as valid for any server.
   */
  public static String[] getAllowAnyServerIp()
  {
    return ALLOW_ANY_SERVER_IP;
  }

  /** True if this License has a valid key, false if not */
  private boolean _hasValidKey;

  /**
   * Creates a new License object for the given component using the given parameters. Uses the
   * license component's ID as the licenes ID.
   * 
   * @param cmpnt
   *          This license's software application component.
   * @param allowedIps
   *          List of dotted decimal IP addresses which are valid for this license.
   * @param expr
   *          Date and time this license expires - NULL never expires.
   * @param key
   *          This license's product key.
   * @param unitProps
   *          Maps unit names to their corresponding integer allotment count object.
   * @param paramProps
   *          The string parameter overrides for the associated component application.
   */
  public License(LicenseComponent cmpnt, String[] allowedIps, Date expr, String key,
      Map<String, Integer> unitProps, Properties paramProps)
  {
    // cmpnt must be non-null, because its id becomes the component string.
    this(cmpnt.getId(), allowedIps, expr, key, unitProps, paramProps);
  }

  /**
   * Creates a new License object for the given component using the given parameters.
   * 
   * @param component
   *          This license's software application component ID.
   * @param allowedIps
   *          List of dotted decimal IP addresses which are valid for this license.
   * @param expr
   *          Date and time this license expires - NULL never expires.
   * @param key
   *          This license's product key.
   * @param unitProps
   *          Maps unit names to their corresponding integer allotment count object.
   * @param paramProps
   *          The string parameter overrides for the associated component application.
   */
  public License(String component, String[] allowedIps, Date expr, String key,
      Map<String, Integer> unitProps, Properties paramProps)
  {
    _component = component;
    _allowedIps = allowedIps;
    _expiration = expr;
    _key = key;
    // Null maps and properties are replaced with empty ones, so the getters and serializers never
    // meet null. Non-null arguments are kept by reference, not copied.
    _unitProps = (unitProps == null) ? new HashMap<String, Integer>() : unitProps;
    _params = (paramProps == null) ? new Properties() : paramProps;

    // Key validity is computed once, here, after all fields are set. Later changes to the shared
    // maps do not recompute it.
    _hasValidKey = LicenseUtil.isValidLicenseKey(this);
  }

  /**
   * Creates a new License object for the given component using the given parameters.
   * 
   * @param component
   *          This license's software application component ID.
   * @param allowedIps
   *          List of dotted decimal IP addresses which are valid for this license.
   * @param expr
   *          Date and time this license expires - NULL never expires.
   * @param key
   *          This license's product key.
   * @param unitPropsHash
   *          Maps unit names to their corresponding integer allotment count object.
   * @param paramProps
   *          The string parameter overrides for the associated component application.
   * @deprecated Only provided for backwards binary compatibility.
   */
  @Deprecated
  public License(String component, String[] allowedIps, Date expr, String key,
      Hashtable<String, Integer> unitPropsHash, Properties paramProps)
  {
    // A Hashtable is also a Map, so this simply forwards to the Map constructor.
    this(component, allowedIps, expr, key, (Map<String, Integer>) unitPropsHash, paramProps);
  }

  /**
   * Copies License l with a new key. The key validity flag is not computed.
   */
  License(License l, String key)
  {
    // Shares the arrays and maps with l, so changes to them are seen by both objects. _hasValidKey
    // stays false.
    _component = l._component;
    _allowedIps = l._allowedIps;
    _expiration = l._expiration;
    _key = key;
    _unitProps = l._unitProps;
    _params = l._params;
  }

  /**
   * Retrieves the component this license is for.
   * 
   * @return The component this license is for.
   */
  public String getComponent()
  {
    return _component;
  }

  /**
   * Retrieves an array of all IP addresses this license is valid on.
   * 
   * @return An array of all IP addresses this license is valid on.
   */
  public String[] getAllowedIps()
  {
    return _allowedIps;
  }

  /**
   * Retrieves the java.util.Date object of the time and date this license expires. Note that this
   * can return null to indicate that the license never expires.
   * 
   * @return The java.util.Date time at which this license expires, or null if it never expires.
   */
  public Date getExpiration()
  {
    return _expiration;
  }

  /**
   * Returns the product key that was used to generate this license.
   * 
   * @return The product key that was used to generate this license.
   */
  public String getKey()
  {
    return _key;
  }

  /**
   * Retrieves the units value of the given unit property.
   * 
   * @return The units value of the given unit property.
   */
  public Integer getUnitsParameter(String name)
  {
    // Returns null for an unknown unit name. Integer.MAX_VALUE means the allotment is unlimited.
    return _unitProps.get(name);
  }

  /**
   * Retrieves the string parameter associated with the argument.
   * 
   * @param name
   *          The name of the desired parameter.
   * @return Retrieves the string parameter associated with the argument.
   */
  public String getParameter(String name)
  {
    return _params.getProperty(name);
  }

  /**
   * Checks whether this license has expired. A license without an expiration date never expires.
   * 
   * @return True if this license has expired, false if it hasn't.
   */
  public boolean isExpired()
  {
    // Compares by reference with null, because NO_EXPIRATION is null.
    if (_expiration == License.NO_EXPIRATION)
    {
      return false;
    }
    else
    {
      // A license counts as expired only once its expiration time is in the past.
      return _expiration.before(new Date());
    }
  }

  /**
   * Checks {@link LicenseUtil#isValidLicenseKey(License)} to see if the key on this object is a
   * valid license key.
   * 
   * @see LicenseUtil#isValidLicenseKey(License)
   * 
   * @return True if the key is valid.
   */
  public boolean hasValidKey()
  {
    return _hasValidKey;
  }

  /**
   * Asserts that this license has a valid key.
   */
  public void assertHasValidKey() throws BadLicenseKeyException
  {
    if (!hasValidKey())
      throw new BadLicenseKeyException("License for component '" + _component + "' has a bad key.");
  }

  /**
   * Checks whether this license is valid on this server, by comparing each allowed IP address with
   * the addresses of the local host.
   * 
   * @return True if the server is licensed to run a particular component on this machine, false if
   *         it is not.
   */
  public boolean isValidForThisServer()
  {
    // A null array means any server is allowed. An empty array matches no server.
    if (_allowedIps == ALLOW_ANY_SERVER_IP)
    {
      return true;
    }
    for (String ip : _allowedIps)
    {
      if (matchesLocalServer(ip))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether this license is valid and is valid for this server.
   * 
   * @throws LicenseExpiredException
   *           Thrown when the license is expired.
   * @throws UnlicensedServerException
   *           Thrown when this server is not listed as licensed.
   */
  public void assertIsLicensed() throws LicenseExpiredException, UnlicensedServerException
  {
    if (isExpired())
      throw new LicenseExpiredException("License for component '" + _component + "' has expired.");
    if (!isValidForThisServer())
      throw new UnlicensedServerException("License for component '" + _component +
                                          "' is not valid on this server.");

  }

  /**
   * Finds whether or not the given ip address resolves to the local host ip.
   * 
   * @param ip
   *          The address to check.
   * @return True if the IP address is the same as the IP address for the localhost.
   */
  private boolean matchesLocalServer(String ip)
  {
    // Only the addresses of the local host name are compared, as text. A lookup failure means no
    // match.
    try
    {
      InetAddress local = InetAddress.getLocalHost();

      InetAddress allLocalAddresses[] = InetAddress.getAllByName(local.getHostAddress());
      for (InetAddress allLocalAddresse : allLocalAddresses)
      {
        if (allLocalAddresse.getHostAddress().equals(ip))
          return true;
      }
    }
    catch (UnknownHostException e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Serializes this License as a set of properties in a java.util.Properties object. This is used
   * to serialize the license to write into the property files.
   * 
   * @param p
   *          The Properties object in which to write serialized data. This can already contain data
   * @param namePrefix
   *          A string prefix to use when composing the names of all properties for this license
   *          into (i.e. when you have multiple serializations in the same property set). Can be
   *          null or "" for no prefix. - as strings.
   */
  public void serializeAsProperties(Properties p, String namePrefix)
  {
    // A null prefix becomes "", so keys come out without a prefix. With prefix "a." and unit "u" =
    // 5, the keys are "a.units.u" and "a.units-db.u", both set to "5".
    namePrefix = (namePrefix == null) ? "" : namePrefix;
    p.setProperty(namePrefix + XmlDef.COMPONENT_ATTR, _component);
    p.setProperty(namePrefix + XmlDef.KEY_ATTR, _key);
    String unitName;
    Object unitValue;

    for (Map.Entry<String, Integer> entry : _unitProps.entrySet())
    {
      unitName = entry.getKey();
      unitValue = entry.getValue();
      // Catch the unlimited case here
      if (unitValue.equals(UNLIMITED_UNITS))
      {
        p.setProperty(namePrefix + XmlDef.UNITS + "." + unitName,
            License.UNLIMITED_UNITS_STRING);
        // And put another instance setting the proper DB value.
        p.setProperty(namePrefix + "units-db." + unitName, License.UNLIMITED_UNITS_DB_STRING);

      }
      else
      {
        p.setProperty(namePrefix + XmlDef.UNITS + "." + unitName, unitValue.toString());
        // And put another instance setting the proper DB value.
        p.setProperty(namePrefix + "units-db." + unitName, unitValue.toString());
      }
    }
    String paramName;
    String paramValue;
    for (Enumeration<?> paramKeys = _params.keys(); paramKeys.hasMoreElements();)
    {
      paramName = (String)paramKeys.nextElement();
      paramValue = _params.getProperty(paramName);
      p.setProperty(namePrefix + "param." + paramName, paramValue);
    }
  }

  /**
   * Serializes this License as an XML representation intended for easy dumping into a config file.
   * 
   * @param lineSeparator
   *          The system specific line separator to use when composing the string.
   * 
   * @return The string license in a form intended for writing into a config file.
   */
  public String serializeAsXml(String lineSeparator)
  {
    StringBuilder b = new StringBuilder();
    // Attribute values are inserted without XML escaping.
    b.append("  <" + XmlDef.LICENSE + " " + XmlDef.COMPONENT_ATTR + "=\"" + _component + "\""
             + lineSeparator);
    // The expiration date is always formatted in GMT mode.
    String expirationStr = LicenseUtil.DateMode.GMT.formatExpirationDate(this);
    b.append("           " + XmlDef.EXPIRATION_ATTR + "=\"" + expirationStr + "\"" + lineSeparator);
    b.append("           " + XmlDef.KEY_ATTR + "=\"" + _key + "\">" + lineSeparator);
    String nextUnitName;
    String nextUnitValStr;
    Integer nextUnitVal;
    Set<String> unitKeys = _unitProps.keySet();
    for (Iterator<String> itr = unitKeys.iterator(); itr.hasNext();)
    {
      nextUnitName = itr.next();
      nextUnitVal = _unitProps.get(nextUnitName);
      // Integer.MAX_VALUE is written as "unlimited". The loop assumes no unit value is null.
      if (nextUnitVal.equals(UNLIMITED_UNITS))
        nextUnitValStr = XmlDef.UNITS_VALUE_ATTR_UNLIMITED;
      else
        nextUnitValStr = String.valueOf(nextUnitVal.intValue());

      b.append("    <" + XmlDef.UNITS + " " + XmlDef.NAME_ATTR + "=\"" + nextUnitName + "\" "
               + XmlDef.VALUE_ATTR + "=\"" + nextUnitValStr + "\"/>" + lineSeparator);
    }
    String nextParamName;
    String nextParamVal;
    for (Enumeration<?> e = _params.keys(); e.hasMoreElements();)
    {
      nextParamName = (String)e.nextElement();
      nextParamVal = (String)_params.get(nextParamName);
      b.append("    <" + XmlDef.PARAM + " " + XmlDef.NAME_ATTR + "=\"" + nextParamName + "\" "
               + XmlDef.VALUE_ATTR + "=\"" + nextParamVal + "\"/>" + lineSeparator);
    }
    // A null IP list is written as one "any" entry, which matches ALLOW_ANY_SERVER_IP.
    if (_allowedIps == null)
    {
      b.append("    <" + XmlDef.ALLOW_SERVER_IP + " " + XmlDef.VALUE_ATTR + "=\""
               + XmlDef.ALLOW_SERVER_IP_VALUE_ATTR_ANY + "\"/>" + lineSeparator);
    }
    else
    {
      for (String ip : _allowedIps)
        b.append("    <" + XmlDef.ALLOW_SERVER_IP + " " + XmlDef.VALUE_ATTR + "=\"" + ip + "\"/>"
                 + lineSeparator);
    }
    b.append("  </" + XmlDef.LICENSE + ">" + lineSeparator);

    return b.toString();
  }
}
