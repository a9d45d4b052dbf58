/*
 * Signs and verifies license data by building canonical pipe-separated strings from a license or a
 * license manager and hashing them with MD5 into uppercase hex. A manager key includes each
 * license's recalculated key, so changing any license changes it. Signing uses the fixed-offset
 * DateMode, while validation accepts keys from either the fixed or the daylight-aware zone. It
 * also reads build numbers from the system registry, splits them into release parts and looks up
 * localized product name strings.
 */
package blackboard.platform;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.SystemRegistryEntryDbLoader;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.impl.LicenseManagerImpl;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

@PublicAPI
public class LicenseUtil
{
  private static final String HASH_ALGORITHM = "MD5";
  private static final int HEX_RADIX = 16;

  /**
   * Product name key used as fallback when looking up name strings.
   */
  static final String DEFAULT_PRODUCT_NAME_KEY = "Blackboard_Learning_System";

  /**
   * Keeps the manager's identity and creation time, replaces each license with a copy carrying a
   * freshly calculated key, and computes the manager key from the original manager's licenses;
   * both keys use the fixed-offset date mode.
   */
  public static LicenseManager createSignedLicenseManager(LicenseManager lm) 
  {
    License[] licenses = new License[lm.listLicenses().length];
    for (int i = 0; i < lm.listLicenses().length; i++) 
    {
      licenses[i] = createSignedLicense(lm.listLicenses()[i]);
    }
    return new LicenseManagerImpl(lm.getProductName(),
                                  lm.getClientId(),
                                  lm.getProductOwnedId(),
                                  licenses,
                                  calculateLicenseManagerKey(lm, DateMode.WithoutDaylightSavings),
                                  lm.getCreationTime());
  }
  
  private static License createSignedLicense(License l)
  {
    /*
     * Signed with the standard time key; validation accepts a key calculated
     * either with or without daylight savings.
     */
    return new License(l, calculateLicenseKey(l, DateMode.WithoutDaylightSavings));
  }

  /**
   * Both date modes are tried because the formatted expiration, and so the hash, differs between
   * them; comparison ignores case, and a null stored key matches neither.
   */
  public static boolean isValidLicenseKey(License l)
  {
    return calculateLicenseKey(l, DateMode.WithoutDaylightSavings).equalsIgnoreCase(l.getKey()) ||
        calculateLicenseKey(l, DateMode.WithDaylightSavings).equalsIgnoreCase(l.getKey());
  }
  
  public static boolean isValidLicenseManagerKey(LicenseManager lm)
  {
    return calculateLicenseManagerKey(lm, DateMode.WithoutDaylightSavings).equalsIgnoreCase(lm.getKey()) ||
        calculateLicenseManagerKey(lm, DateMode.WithDaylightSavings).equalsIgnoreCase(lm.getKey());
  }
  
  /**
   * Example: product "P", client "C", owned id "O", no creation time and one license of component
   * "X" with key K give "P|C|O|X:K|" before hashing. Licenses are keyed by component in a TreeMap,
   * so array order does not matter and, for duplicate components, only the last one counts.
   */
  private static String calculateLicenseManagerKey(LicenseManager lm, DateMode dateMode)
  {
    StringBuilder sbForHash = new StringBuilder();
    
    sbForHash.append(lm.getProductName() + "|");
    sbForHash.append(lm.getClientId() + "|");
    sbForHash.append(lm.getProductOwnedId() + "|");
    
    String creationTime = lm.getCreationTime();
    if ( StringUtil.notEmpty(creationTime) )
    {
      sbForHash.append( creationTime + "|" );
    }

    License[] licenses = lm.listLicenses();
    SortedMap <String, License> licensesSM = new TreeMap<String , License>();
    
    // A null license array adds no license entries, leaving only the identity fields in the hash.
    if( licenses != null )
    {
      for(  License license : licenses )
      {
        licensesSM.put(license.getComponent(), license);
      }
    }

    for( License l : licensesSM.values() )
    {
      // Each license key is recalculated from the license contents in the same date mode rather
      // than read from the license, so a stored license key has no effect here.
      sbForHash.append(l.getComponent() + ":" + calculateLicenseKey(l, dateMode) + "|");
    }
    return getHashValue(sbForHash.toString());
  }
  
  /**
   * Example: component "X", no expiration, one unit "users" of 10, no parameters and no IP list
   * give "X|never|unit:users:10|allow-server-ip:any|" before hashing. Units, parameters and IPs
   * pass through TreeSets so their order is fixed.
   */
  private static String calculateLicenseKey(License l, DateMode dateMode) 
  {
    StringBuilder sbForHash = new StringBuilder();
    sbForHash.append(l.getComponent() + "|");
    String expirationStr = dateMode.formatExpirationDate(l);
    sbForHash.append(expirationStr + "|");

    TreeSet<String> unitNames = new TreeSet<String>(l._unitProps.keySet());
    for (String nextUnitName : unitNames) 
    {
      Integer nextUnitVal = l._unitProps.get(nextUnitName);
      String nextUnitValStr = (nextUnitVal.equals(License.UNLIMITED_UNITS))
                              ? "unlimited"
                              : String.valueOf(nextUnitVal.intValue());
      sbForHash.append("unit:" + nextUnitName + ":" + nextUnitValStr + "|");
    }

    // stringPropertyNames returns only entries whose key and value are both strings, so other
    // entries are left out of the hash.
    TreeSet<String> paramNames = new TreeSet<String>(l._params.stringPropertyNames());
    for (String nextParamName : paramNames) 
    {
      String nextParamVal = (String) l._params.get(nextParamName);
      sbForHash.append("param:" + nextParamName + ":" + nextParamVal + "|");
    }

    TreeSet<String>allowedIps = new TreeSet<String>();
    // A null IP list is hashed as "any", while an empty list adds no IP entries, so the two give
    // different keys; duplicate IPs collapse in the set.
    if (l._allowedIps == null) 
    {
      allowedIps.add("any");
    } 
    else 
    {
      for( String ip : l._allowedIps)
      {
        allowedIps.add(ip);
      }
    }

    for ( String ipAddr : allowedIps) 
    {
      sbForHash.append("allow-server-ip:" + ipAddr + "|");
    }
    return getHashValue(sbForHash.toString());
  }

  /**
   * Each byte becomes two uppercase hex digits, high nibble first: for byte 0xAB the masks give 10
   * and 11, written "AB". Masking also drops the sign extension a negative byte gets when widened
   * to int. A 16-byte MD5 digest yields 32 characters.
   */
  public static String getHexString(byte[] bytes)
  {
    // There are twice as many characters as there are bytes.
    // Each byte is written as 2 hex characters.
    // For the second character, use the low 4 bits.
    // For the first character, use the high 4 bits shifted right.
    char [] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++)
    {
      chars[(i*2)+1] = getChar(bytes[i] & 0x0F);
      chars[i*2] = getChar((bytes[i] & 0xF0) >> 4);
    }
    return new String(chars);
  }

  private static char getChar(int val)
  {
    return Character.toUpperCase(Character.forDigit(val, HEX_RADIX));
  }

  /**
   * Creates a {@link MessageDigest} for the algorithm defined by the constant 
   * {@value #HASH_ALGORITHM}.
   * 
   * @return MessageDigest configured to calculate an MD5 hash.
   * @throws NoSuchAlgorithmException if MD5 is not implemented by a security 
   * provider.
   */
  static MessageDigest createMessageDigest() throws NoSuchAlgorithmException
  {
    return MessageDigest.getInstance(HASH_ALGORITHM);
  }

  /**
   * Returns null for null input and also when MD5 or UTF-8 is unavailable.
   */
  public static String getHashValue(String input)
  {
    if (input == null)
      return null;

    try
    {
      return getHexString(createMessageDigest().digest(input.getBytes("UTF-8")));
    }
    catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
    {
      return null;
    }

  }
  
  /* Reads the temporary release number if present, otherwise the given key. */
  private static String getBuildNumber(SystemRegistryUtil.SystemInfoRegistryKey releaseNumberKey) throws PersistenceException {
		SystemRegistryEntryDbLoader reg = SystemRegistryEntryDbLoader.Default.getInstance();
		try
		{
			// Only KeyNotFoundException from the temporary key selects the fallback; other
			// persistence errors, and a missing fallback key, propagate to the caller.
			SystemRegistryEntry tempVersionFromDb =
					reg.loadByKey(SystemRegistryUtil.SystemInfoRegistryKey.temp_release_number.name());
			return tempVersionFromDb.getValue();
		}
		catch (KeyNotFoundException knfe)
		{
			return reg.loadByKey(releaseNumberKey.name()).getValue();
		}
  }
  
  public static String getBuildNumber() throws PersistenceException
  {    
    return getBuildNumber(SystemRegistryUtil.SystemInfoRegistryKey.release_number);
  }
  
  /** BbCMS builds add another possible location to find the build number. **/
  public static String getBbcmsBuildNumber() throws PersistenceException {
	  return getBuildNumber(SystemRegistryUtil.SystemInfoRegistryKey.bbcms_build_version);
  }

  /**
   * Example: "9.1.82" gives "9". The input must contain a dot; otherwise indexOf returns -1 and
   * substring throws StringIndexOutOfBoundsException.
   */
  public static String getMajorReleaseNumber(String buildNumber)
  {
    // major number is from 0 to first dot
    int firstDot = buildNumber.indexOf(".");
    return buildNumber.substring(0, firstDot);
  }

  /**
   * Example: "9.1.82" leaves "1.82" after the first dot and returns "1". Two dots are needed; for
   * "9.1" secondDot is -1 and substring throws.
   */
  public static String getAppPackNumber(String buildNumber)
  {
    // app pack number is from first dot to second dot
    int firstDot = buildNumber.indexOf(".");
    String temp = buildNumber.substring(firstDot + 1);
    int secondDot = temp.indexOf(".");
    return temp.substring(0, secondDot);
  }

  public static String getUpdateName(String buildNumber)
  {
    // update = <major>.<appPack>
    return getMajorReleaseNumber(buildNumber) + "." + getAppPackNumber(buildNumber);
  }
  
  /**
   * Looks up "<productNameKey>.<keyStub>" in the license_info bundle, using the default product
   * key with the same stub as the fallback key.
   */
  public static String getNameString(String productNameKey, String keyStub)
  {
    return getNameString(productNameKey, keyStub, BundleManagerFactory.getInstance().getBundle("license_info"));
  }
  
  public static String getNameString(String productNameKey, String keyStub, BbResourceBundle bundle)
  {
    return bundle.getStringWithFallback(
        productNameKey + "." + keyStub,
        DEFAULT_PRODUCT_NAME_KEY + "." + keyStub);
  }
  
  public static String getNameString(String productNameKey, String keyStub, String args[])
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("license_info");
    return bundle.getStringWithFallback(
        productNameKey + "." + keyStub,
        DEFAULT_PRODUCT_NAME_KEY + "." + keyStub,
        args);
  }

  /**
   * Zones for formatting license dates: GMT, a region zone whose offset follows daylight saving,
   * and a fixed offset five hours behind GMT.
   */
  public enum DateMode
  {
    GMT("GMT"),
    WithDaylightSavings("America/New_York"), // Eastern time
    WithoutDaylightSavings("GMT-5");

    private final TimeZone _timeZone;

    DateMode(String timeZoneCode)
    {
      _timeZone = TimeZone.getTimeZone(timeZoneCode);
    }

    public String formatExpirationDate(License license)
    {
      return formatExpirationDate(license.getExpiration());
    }

    public String formatExpirationDate(Date date)
    {
      // Compared by identity with the License.NO_EXPIRATION sentinel, so only that exact object
      // prints as "never".
      if (date == License.NO_EXPIRATION) { return "never"; }
      return formatDate(date);
    }

    public String formatCreationDate(Calendar cal)
    {
      if (cal == null) { return ""; }
      return formatDate(cal.getTime());
    }

    private String formatDate(Date date)
    {
      // A null date fails here with NullPointerException; expirations reach this only after the
      // sentinel check.
      Objects.requireNonNull(date);
      String formattedDate = getDateFormatter().format(date);
      if (this == LicenseUtil.DateMode.WithoutDaylightSavings)
      {
        formattedDate = formattedDate.replace("GMT-05:00", "EST");
      }
      return formattedDate;
    }

    private DateFormat getDateFormatter()
    {
      SimpleDateFormat dateFormat = License.XmlDef.getThreadSafeDateFormat();
      // The zone is set on every call, so the output depends on this mode whatever zone the
      // returned formatter held before.
      dateFormat.setTimeZone(_timeZone);
      return dateFormat;
    }
  }

}
