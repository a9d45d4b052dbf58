package blackboard.platform.plugin;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Joiner;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Version implements Serializable, blackboard.platform.depend.Version
{
  private static final long serialVersionUID = -5209438048097810411L;
  
  // This pattern will match legacy (non-semantic) versions in the form X.Y.Z.ZZZZZZ
  // Note that there is NO explicit pre-release component, but the build number from the version could be stored in the metadata
  // Valid examples:
  //      0.1.0.170304  30.5.55.18304030  2.1.0.1  (always four legit numbers in the major.minor.patch.metadata structure)
  // Invalid examples: .9900 11.5.3.2.18304030 88.47.30.
  private static final Pattern LEGACY_VERSION = Pattern.compile("^\\s*[0-9]+\\.[0-9]+\\.[0-9]+\\.([0-9]+)\\s*$");
  
  // This pattern will match the actual patch number at the start of a string
  // If the parameter does not start with digits, the match will fail
  // This is mainly used to match legacy version components where a pre-release component was not used
  // Valid examples:
  //      0  1  1+  2-  24  156+  302019-  66* 30*
  // Invalid examples: v1  rc1  A  alpha  xyz  .9900   .9*(*(*(9*  +  -
  private static final Pattern PATCH_NUMBER = Pattern.compile("^([0-9]+)(?:-|\\+)?");
  
  // This pattern will attempt to match the pre-release component of a semantic version ONLY on non-legacy versions
  // Legacy versions will inherently return nothing due to lack of a pre-release component
  // Valid examples:
  //      1.0.0-alpha.1  1.0.0-foo.2+mybuild 2.9.5-0.0.1 2.9.5-ci.1+1 15.0.0-1.0.014
  // Invalid examples: 1.0.0 1.0.0+foo2 1.0.0+4h9+
  private static final Pattern PRE_RELEASE = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+-(.*?)(?:\\+|$)");
  
  // This pattern will attempt to match any metadata component, optionally preceded by a pre-release component
  // Legacy versions will always return nothing
  // The metadata is kept as a string, so it may also be non-numeric
  // Valid examples:
  //      1.0.0+foo2.9 1.0.0+4h9 15.9.17315+hello 0.1.1+4-myvariant0
  // Invalid examples: 1.0.0 1.0.0- 1.0.0-1 0.1.1-
  private static final Pattern METADATA = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+(?:-.*?)?\\+(.*)$");

  // the comparison constants
  public static final int GREATER_THAN = 1;
  public static final int LESS_THAN = -1;
  public static final int EQUALS = 0;

  // delimiters/etc
  public static final String DELIMITER = ".";
  public static final String PRERELEASE_SEPARATOR = "-";
  public static final String BUILDMETADATA_SEPARATOR = "+";
  
  /**
   * Sentinel build number. A build metadata value that parses to -1 is stored as null.
   */
  public static final int UNDEFINED = -1;

  private final String _completeVersion;
  /**
   * Holds the four-number form used by toString(). It is null unless the version came from legacy
   * input or the int-build constructor.
   */
  private final String _completeVersionLegacy;
  private final int _major;
  private final int _minor;
  private final int _patch;
  
  private final String _preRelease;
  private final String _buildMetadata;
  
  /**
   * Set only by the legacy-format parse or the int-build constructor. It switches compare() to
   * numeric build ordering and toString() to the legacy form.
   */
  private boolean _fromLegacy = false;

  public Version(int major)
  {
    this(major, 0, 0, null, null, false);
  }

  public Version(int major, int minor)
  {
    this(major, minor, 0, null, null, false);
  } 

  public Version(int major, int minor, int patch)
  {
    this(major, minor, patch, null, null, false);
  } 

  public Version(int major, int minor, int patch, int build)
  {
    this(major, minor, patch, null, Integer.toString(build), true);
  }

  public Version(int major, int minor, int patch, String preRelease)
  {
    this(major, minor, patch, preRelease, null, false);
  }
  
  public Version(int major, int minor, int patch, String preRelease, String buildMetadata)
  {
    this(major, minor, patch, preRelease, buildMetadata, false);
  }

  private Version(int major, int minor, int patch, String preRelease, String buildMetadata, boolean legacyHint)
  {
    _major = major;
    _minor = minor;
    _patch = patch;
    _preRelease = StringUtils.isBlank(preRelease) ? null : preRelease;
    String tmpBuildMetadata = null;
    
    // Numeric metadata equal to UNDEFINED becomes null. Non-numeric metadata such as "foo2" throws
    // here and is kept as is unless it is blank.
    try
    {
      tmpBuildMetadata = StringUtils.isBlank(buildMetadata) || UNDEFINED == Integer.parseInt(buildMetadata) ? null : buildMetadata;
    }
    catch(NumberFormatException nfe)
    {
      tmpBuildMetadata = StringUtils.isBlank(buildMetadata) ? null : buildMetadata;
    }
    
    _buildMetadata = tmpBuildMetadata;
    
    _completeVersion = generateCompleteVersion();

    if(legacyHint)
    {
      _fromLegacy = true;
      // Builds the string from the raw argument, so a null _buildMetadata gives "1.2.3" rather
      // than "1.2.3.null".
      if(null == _buildMetadata) _completeVersionLegacy = String.format("%s.%s.%s", major, minor, patch);
      else _completeVersionLegacy = String.format("%s.%s.%s.%s", major, minor, patch, buildMetadata);
    }
    else
    {
      _completeVersionLegacy = null;
    }
  }

  /**
   * Only major and minor must be numeric. A missing patch defaults to 0, and a non-numeric patch
   * also becomes 0. For example, "1.2" gives 1.2.0.
   */
  public Version(String version) throws VersionException
  {

    if (null == version) { throw new VersionException("Cannot create null version"); }

    try
    {

      ArrayList<Integer> components = getMainVersionComponents(version);
      _major = components.get(0);
      _minor = components.get(1);
      
      if(components.size() == 2) _patch = 0;
      else _patch = components.get(2);
      
      // The legacy check comes first because a four-number string would otherwise never yield any
      // pre-release or metadata from the semantic patterns.
      Matcher matcherLegacy = LEGACY_VERSION.matcher(version);
      if(matcherLegacy.find())
      {
        // Legacy version does exist, pull the numeric build metadata and store it that way
        _fromLegacy = true;
        _buildMetadata = matcherLegacy.group(1);
        _preRelease = null; // these should always be null if it's a legacy-format version
      }
      else
      {
        // Not a legacy version, extract semantic versioning extras if available
        String[] extras = getExtraVersionInfo(version);

        _preRelease = extras[0]; // The pre-release component
        _buildMetadata = extras[1]; // The metadata component
      }      
    }
    catch (NumberFormatException e)
    {
      // Only the integer parsing of major, minor and patch throws NumberFormatException, so any
      // other parse failure surfaces differently.
      throw new VersionException("Cannot create version with non-numeric main components: " + version, e);
    }
    
    _completeVersion = generateCompleteVersion(); // Deriving it instead of holding on to the version in original format
    
    // only set up the legacy complete version string if it was indeed a legacy version
    _completeVersionLegacy = (isFromLegacy()) ? String.format("%s.%s.%s.%s", _major, _minor, _patch, _buildMetadata) : null;
    
  }
  
  public boolean isFromLegacy()
  {
    return _fromLegacy;
  }
  
  public String getCompleteVersion()
  {
    return _completeVersion;
  }
  
  public int getMajor()
  {
    return _major;
  }
  
  public int getMinor()
  {
    return _minor;
  }
  
  public int getPatch()
  {
    return _patch;
  }
  
  public String getPreRelease()
  {
    return _preRelease;
  }
  
  public String getBuildMetadata()
  {
    return _buildMetadata;
  }
  
  /**
   * Returns null for non-numeric metadata. It also returns null when the metadata is null, because
   * Integer.parseInt(null) throws NumberFormatException.
   */
  private Integer getBuildMetadataInteger(){
    Integer metadata = null;

    try
    {
      metadata = Integer.parseInt(_buildMetadata);
    }
    catch(NumberFormatException nfe)
    {
      String msg = String.format("Not comparing non-numeric version metadata %s ", toString());
      LogServiceFactory.getInstance().logInfo(msg);
    }
    
    return metadata;
  }

  /**
   * Returns 0 for empty or non-numeric metadata instead of failing.
   */
  public int getBuild()
  {
    int metadata = 0;
    
    try
    {
      if (StringUtil.notEmpty(_buildMetadata))
      {
        metadata = Integer.parseInt(_buildMetadata);
      }
    }
    catch (NumberFormatException e)
    {
      String msg = String.format("Could not convert %s to integer build number; please use getBuildMetadata() instead. Returning 0.", _buildMetadata);
      LogServiceFactory.getInstance().logWarning(msg, e);
    }
    
    return metadata;
  }
  
  public String getBuildInfo() { 
    // Gives "pre+meta", only one side when the other is null, and "" when both are null.
    return Joiner.on(BUILDMETADATA_SEPARATOR).skipNulls().join(getPreRelease(), getBuildMetadata());
  }

  public static ArrayList<Integer> getMainVersionComponents(String version) throws NumberFormatException, VersionException
  {
    // The first two components must be numeric, otherwise it's invalid; this will throw NumberFormatException
    String[] parts = version.split("\\" + DELIMITER);
    // A single number such as "5" is rejected. Note that String.split drops trailing empty
    // strings, so "5." is rejected as well.
    if (parts.length < 2)
    {
      throw new VersionException("Version string too short: \"" + version + "\"");
    }

    Integer major = Integer.parseInt(parts[0]);
    Integer minor = Integer.parseInt(parts[1]);
    Integer patch = 0;

    // third component could be non-numeric values; see if that's the case
    if (parts.length >= 3)
    {
      // Reads only the leading digits of the third part. For example, "3-alpha" yields 3 and "rc1"
      // leaves the patch at 0.
      Matcher matcher = PATCH_NUMBER.matcher(parts[2]);
      if (matcher.find())
      {
        patch = Integer.parseInt(matcher.group(1));
      }
    }

    return new ArrayList<Integer>(Arrays.asList(major, minor, patch));
  }

  public static String[] getExtraVersionInfo(String version)
  {
    String prerelease = null;
    String metadata = null;
    
    // Attempt to extract pre-release and build metadata from any version string
    // This information would only be there for non-legacy versions

    // To avoid unnecessary regex matching, we quickly split and eliminate non-semantic strings
    String[] parts = version.split("\\" + DELIMITER);
    // With two or fewer dot-separated parts, no pre-release or metadata can exist, so both regexes
    // are skipped.
    if (parts.length > 2)
    {
      // This looks like it may be a semantic version, so attempt to extract the pre-release component if it exists
      Matcher matcherPrerelease = PRE_RELEASE.matcher(version);
      if (matcherPrerelease.find())
      {
        prerelease = matcherPrerelease.group(1);
      }

      // This looks like it may be a semantic version, so attempt to extract the metadata component if it exists
      Matcher matcherMetadata = METADATA.matcher(version);
      if (matcherMetadata.find())
      {
        metadata = matcherMetadata.group(1);
      }
    }
    
    return new String[] {prerelease, metadata};
  }

  @Override
  public String toString()
  {
    return isFromLegacy() ? _completeVersionLegacy : _completeVersion;
  }

  public boolean equalsMajorMinor(Version version){
    return (getMajor() == version.getMajor() &&
            getMinor() == version.getMinor());
  }

  /**
   * Orders by major, minor and patch first. Only ties fall through to the build and pre-release
   * rules below.
   */
  public int compare(Version version)
  {
    int normal = ComparisonChain.start().compare(getMajor(),version.getMajor())
                     .compare(getMinor(), version.getMinor())
                     .compare(getPatch(), version.getPatch())
                     .result();
    if(normal == 0)
    {
      // When either version is legacy and neither has a pre-release, compare by the numeric build metadata
      if(isFromLegacy() || version.isFromLegacy())
      {
        String msg = String.format("Legacy comparison happening for %s versus %s", toString(), version.toString());
        LogServiceFactory.getInstance().logInfo(msg);

        if ((null == getPreRelease()) && (null == version.getPreRelease()))
        {
          if((null != getBuildMetadata()) && (null == version.getBuildMetadata()))
          {
            // Case when major.minor.patch.build is greater than major.minor.patch
            if(Integer.valueOf(0).equals(getBuildMetadataInteger())) // If metadata == 0, then versions are considered equal
            {
              LogServiceFactory.getInstance().logInfo(String.format("%s == %s", toString(), version.toString()));
              return EQUALS;
            }

            LogServiceFactory.getInstance().logInfo(String.format("%s > %s", toString(), version.toString()));
            return GREATER_THAN;
          }
          else if((null == getBuildMetadata()) && (null != version.getBuildMetadata()))
          {
            // Case when major.minor.patch is less than major.minor.patch.build
            if(Integer.valueOf(0).equals(version.getBuildMetadataInteger())) // If metadata == 0, then versions are considered equal
            {
              LogServiceFactory.getInstance().logInfo(String.format("%s == %s", toString(), version.toString()));
              return EQUALS;
            }

            LogServiceFactory.getInstance().logInfo(String.format("%s < %s", toString(), version.toString()));
            return LESS_THAN;
          }

          // Both versions carry build metadata: order them by the numeric build value
          LogServiceFactory.getInstance().logInfo(String.format("%s versus %s are both legacy with numeric build", toString(), version.toString()));

          Integer ourBuildNumberObj = getBuildMetadataInteger();
          Integer targetBuildNumberObj = version.getBuildMetadataInteger();

          // If either build is non-numeric, the comparison falls through to comparePreRelease.
          // Both pre-releases are null there, so the result is EQUALS.
          if((null != ourBuildNumberObj) && (null != targetBuildNumberObj))
          {
            int ourBuildNumber = ourBuildNumberObj.intValue();
            int targetBuildNumber = targetBuildNumberObj.intValue();

            if(ourBuildNumber == targetBuildNumber)
            {
              // Version X and Y are matching in metadata? If so, they are considered same
              return EQUALS;
            }
            else if(ourBuildNumber < targetBuildNumber)
            {
              return LESS_THAN;
            }
            else if(ourBuildNumber > targetBuildNumber)
            {
              return GREATER_THAN;
            }
          }

          // None of the other cases match, so a direct comparison is not viable
          msg = String.format("Cannot compare when only the version metadata is different (%s versus %s)", toString(), version.toString());
          LogServiceFactory.getInstance().logInfo(msg);
        }
      }
      return comparePreRelease(_preRelease, version.getPreRelease());
    }
    return normal;
  }
  
  /**
   * Follows semantic-version ordering: no pre-release ranks above any pre-release, so 1.0.0 is
   * greater than 1.0.0-alpha. Only the first two dot parts are compared, the first
   * case-insensitively.
   */
  public int comparePreRelease(String prerelease1, String prerelease2) {

    if (prerelease1 == null && prerelease2 == null)
    {
      return EQUALS;
    }
    if (prerelease2 != null && prerelease1 == null)
    {
      return GREATER_THAN;
    }
    if (prerelease2 == null && prerelease1 != null)
    {
      return LESS_THAN;
    }
    if (prerelease1.equals("") || prerelease2.equals("")) 
    {
      if (!prerelease1.equals("") && prerelease2.equals(""))
      {
        return LESS_THAN;
      }
      if (prerelease1.equals("") && !prerelease2.equals(""))
      {
        return GREATER_THAN;
      }
      return EQUALS;
    }

    String[] prerParts = prerelease1.split("\\" + DELIMITER);
    String[] prerPartsTarget = prerelease2.split("\\" + DELIMITER);

    int resultPrerelease = prerParts[0].compareToIgnoreCase(prerPartsTarget[0]);
    if (resultPrerelease == 0 && prerParts.length > 1 && prerPartsTarget.length > 1){
      // The second part must be numeric, otherwise NumberFormatException is thrown. For example,
      // alpha.2 is less than alpha.10.
      return Integer.valueOf(prerParts[1]).compareTo(Integer.valueOf(prerPartsTarget[1]));
    }

    return convertCompareResult(resultPrerelease);
  }
  
  private int convertCompareResult(int compareResult) {
    int result = EQUALS;
    if (compareResult >= 1)
    {
      result = GREATER_THAN;
    }
    else if (compareResult <= -1)
    {
      result = LESS_THAN;
    }
    return result;
  }

  public static Version parse(String version) throws VersionException
  {
    return new Version(version);
  }

  public static Version parse(String pluginName, String version) throws VersionException
  {
    try
    {
      Version parsedVersion = new Version(version);
      return parsedVersion;
    }
    catch (VersionException e)
    {
      String msg = String.format("Invalid version for plugin %s : %s", pluginName, version);
      LogServiceFactory.getInstance().logWarning(msg);
      throw new VersionException(msg);
    }
  }
  
  /**
   * Gives a lower bound that includes pre-release builds of the minimum. For example, "2.1.0"
   * becomes 2.1.0-ci.0, which sorts below both 2.1.0 and 2.1.0-ci.1.
   */
  public static Version getSemanticMin(String min) throws VersionException {

    Version minVer = Version.parse(min);

    //Use exactly the same major.minor.patch version defined as min
    //Adding -ci.0 will ensure that the "0" build version in the fourth field of the version code is included in valid versions of the plugin
    if(minVer.getPreRelease() != null){
      return minVer;
    }

    // Only major, minor and patch are kept, so any legacy build or metadata in min is dropped.
    String minVersionStr = Joiner.on(DELIMITER).join(Version.getMainVersionComponents(min)) + PRERELEASE_SEPARATOR + "ci.0";

    Version minVersion = Version.parse(minVersionStr);

    return minVersion;
  }

  private String generateCompleteVersion()
  {
    StringBuilder completeVersion = new StringBuilder();
    completeVersion.append(_major).append(DELIMITER).append(_minor).append(DELIMITER).append(_patch);
    if(null != _preRelease) completeVersion.append(PRERELEASE_SEPARATOR).append(_preRelease);
    if(null != _buildMetadata) completeVersion.append(BUILDMETADATA_SEPARATOR).append(_buildMetadata);
    
    return completeVersion.toString();
  }
  
  /**
   * The argument must be this Version class, otherwise a ClassCastException is thrown.
   */
  public int compareTo(blackboard.platform.depend.Version o)
  {
    return compare((Version) o);
  }
  
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    else if(o instanceof Version)
    {
      return compareTo((blackboard.platform.depend.Version) o) == 0;
    }

    return false;
  }

  public boolean greaterOrEqualTo(Version version){
    return this.compare(version) > -1;
  }

  public boolean greaterThan(Version version){
    // Relies on compare() normally returning exactly 1. The numeric pre-release branch returns
    // Integer.compareTo, which can only be -1, 0 or 1.
    return this.compare(version) == 1;
  }

  public int hashCode() {
    return Arrays.hashCode(new int[] {_major, _minor, _patch});
  }

}
