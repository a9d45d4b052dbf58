package blackboard.platform.contentsystem.service;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PkId;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.metadata.service.EntityTypeNotFoundException;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.platform.contentsystem.data.Resource;
import blackboard.platform.contentsystem.data.ResourceFile;
import blackboard.platform.contentsystem.data.ResourceURL;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceUtil
{

  public ResourceUtil() { }

  public static final String XY_PREFIX = "_xy-";

  public static final String XID_PREFIX = "xid-";

  public static final String PID_PREFIX = "pid-";

  public static final String PARENT_DATATYPE_PREFIX = "-dt-";

  public static final String RID_PREFIX = "-rid-";

  private static final String XID_PART_DELIMITER = "-";

  /**
   * Matches "xid-" plus digits, underscore, digits, either at the start or right after a slash, so
   * an "xid-" buried inside a longer path segment does not count.
   */
  private static final Pattern XID_LINK_PATTERN = Pattern.compile("(?:^|/)" + XID_PREFIX + "\\d+_\\d+");

  private static final Pattern XY_ID_LINK_PATTERN = Pattern.compile("(?:^|/)" + XY_PREFIX + "\\d+-\\d+");

  //  Use this format for core url : "pid-" + Id + "-dt-" + datakey + "-rid-" + resourceLinkId+ "/" +  XYID link
  private static final Pattern PID_PATTERN = Pattern.compile("bbcswebdav/(" + PID_PREFIX + ")(\\d+)(" + PARENT_DATATYPE_PREFIX + ")(\\w+)(" + RID_PREFIX + ")(\\d+_\\d+)-?(\\d*)?/");

  /**
   * Group 2 holds the whole id with its optional version, e.g. "123_1-4" in
   * "bbcswebdav/xid-123_1-4"; insertParentIdToken reuses it as "$2".
   */
  private static final Pattern XID_PATTERN = Pattern.compile("bbcswebdav/(" + XID_PREFIX + ")((\\d+)_(\\d+)-?(\\d*)?)");

  /**
   * Anchored at the start only, so any string beginning with digits, underscore and digits passes,
   * whatever follows.
   */
  private static final Pattern PERM_ID_PATTERN = Pattern.compile("^(\\d+)_(\\d+)-?(\\d*)?");

  public static final String SESSIONS_PATH = "/internal/sessions";

  /**
   * Test if string a constructed URL or a resource id link
   *
   * @param uri string to test.
   * @return true if it's a core constructed URI or a AS constructed URI or a ResourceID link else false
   */
  public static boolean isConstructedURL(String uri)
  {
    if (StringUtil.isEmpty(uri))
    {
      return false;
    }
    // A string starting with a digit is taken as a bare resource id link, so any digit-led text
    // counts as constructed.
    return isASConstructedURL(uri) || isCoreConstructedURL(uri) || Character.isDigit(uri.charAt(0));
  }

  /**
   * Test if string is AS URI
   *
   * @param uri string to test.
   * @return true if it's an AS URI (an "xid-" link)
   */
  public static boolean isASConstructedURL(String uri)
  {
    if (StringUtil.isEmpty(uri))
    {
      return false;
    }
    try
    {
      return XID_LINK_PATTERN.matcher(uri).find();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Test if string is core URI
   *
   * @param uri string to test.
   * @return true if it's core URI (for example "_xy-pk1-xid")
   */
  public static boolean isCoreConstructedURL(String uri)
  {
    if (StringUtil.isEmpty(uri))
    {
      return false;
    }
    try
    {
      return XY_ID_LINK_PATTERN.matcher(uri).find();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Test if the string is a valid permanent ID
   *
   * @param xid string to test
   * @return true if it starts with a permanent ID
   */
  public static boolean isPermanentId(String xid)
  {
    if (StringUtil.isEmpty(xid))
    {
      return false;
    }
    try
    {
      return PERM_ID_PATTERN.matcher(xid).find();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Returns the DataType represented by the provided datakey
   *
   * @param dtKey Blackboard data key
   *
   * @return Blackboard DataType associated with the data key
   *
   * @exception {@link EntityTypeNotFoundException}
   */
  public static DataType getDataType(String dtKey) throws EntityTypeNotFoundException
  {
    return EntityTypeRegistryFactory.getInstance().getDataType(dtKey);
  }

  /**
   * Returns the dataKey for the provided DataType
   *
   * @param dataType dataType associated with the dataKey
   *
   * @return Blackboard data key
   *
   * @exception {@link EntityTypeNotFoundException}
   */
  public static String getDatakey(DataType dataType) throws EntityTypeNotFoundException
  {
    return EntityTypeRegistryFactory.getInstance().getKey(dataType);
  }

  /**
   * Returns formatted string for the resource link
   *
   *@return
   formate -> pid-PK1 - dt-DataType - rid-XID
   */
  public static String getResourceLinkToken(Id id, String xid)
  {
    StringBuilder sb = new StringBuilder();
    // Only a valid PkId produces a token; anything else returns an empty string, which callers
    // must be ready for.
    if (Id.isValid(id) && id instanceof PkId)
    {
      sb.append(PID_PREFIX);
      // Example result: "pid-" + pk1 + "-dt-" + data key + "-rid-" + xid; the order must match
      // PID_PATTERN so removeParentIdToken can strip it again.
      sb.append(IdWrapper.getPk1AsRequestString(id));
      sb.append(PARENT_DATATYPE_PREFIX);
      sb.append(getDatakey(id.getDataType()));
      sb.append(RID_PREFIX);
      sb.append(xid);
    }
    return sb.toString();
  }

  /**
   *
   * @param text
   *    Any text with/without localFile present inside it.
   * @param parentId
   *    This id must be a parent id... force it to be a pkid for now.
   *
   * @return
   *    Text with parentId prepended token added for those entries having webdav token present.
   */
  public static String insertParentIdToken(String text, Id parentId)
  {
    // The cheap contains check skips regex work on text with no WebDAV links at all.
    if (StringUtil.notEmpty(text) && Id.isValid(parentId) && parentId instanceof PkId && text.contains("bbcswebdav"))
    {
      Matcher xidMatcher = XID_PATTERN.matcher(text);
      if (xidMatcher.find())
      {
        StringBuilder replacement = new StringBuilder("bbcswebdav");
        replacement.append("/").append(PID_PREFIX).append(IdWrapper.getPk1AsRequestString(parentId));
        replacement.append("-dt-").append(getDatakey(parentId.getDataType()));
        // "$2" appears twice, so the id and version are written both into the rid segment and
        // after the new slash as the xid link itself.
        replacement.append("-rid-").append("$2").append("/");
        replacement.append("xid-").append("$2");

        // replaceAll rewrites every xid link in the text, not just the first one found.
        return xidMatcher.replaceAll(replacement.toString());
      }
    }
    return text;
  }

  public static String removeParentIdToken(String text)
  {
    // Throws on null text, unlike most helpers here, which accept null or empty input.
    Matcher pidMatcher = PID_PATTERN.matcher(text);
    if (pidMatcher.find())
    {
      // Every pid token is collapsed back to "bbcswebdav/", leaving the xid link that followed it
      // in place.
      return pidMatcher.replaceAll("bbcswebdav/");
    }
    return text;
  }

  /**
   *
   * @param pid
   *      Is the pid token associated.
   *
   * @return true if the text contains a pid token
   */
  public static boolean isValidPid(String pid)
  {
    Matcher pidMatcher = PID_PATTERN.matcher(pid);
    return pidMatcher.find();
  }

  public static String formatPathElement(String src)
  {
    if (StringUtil.isEmpty(src))
    {
      return src;
    }
    // Replace the backslash path delmiter
    // to using the '/' standard, all the time, even (gasp) on Windows.
    return src.replace('\\', '/').replace('/', '/');
  }

  /**
   * Used to format resource location components when building full resource location.
   *
   * @param value String path value to strip the delimiter, if necessary.
   * @param endOnly If true, strip the end of the value only.
   * @return String
   */
  public static String stripWebDelimiters(String value, boolean endOnly)
  {
    if (StringUtil.isEmpty(value))
    {
      return value;
    }

    value = formatPathElement(value);

    String c = String.valueOf('/');

    // With endOnly set, a leading slash is kept, so the first element of a path can stay absolute.
    if (!endOnly && value.startsWith(c))
    {
      value = value.substring(1);
    }
    // Only one trailing slash is removed; "a//" becomes "a/".
    if (value.endsWith(c))
    {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  public static boolean inPrivateStorage(File path)
  {
    return inPrivateStorage(path.getPath());
  }

  public static boolean inPrivateStorage(String path)
  {
    if (StringUtil.isEmpty(path))
    {
      return false;
    }
    return inPrivateStorage(path, "/internal/");
  }

  public static boolean inPrivateStorage(ResourceURL path)
  {
    return inPrivateStorage(path, "/internal/");
  }

  public static boolean inPrivateSessionStorage(File path)
  {
    return inPrivateSessionStorage(path.getPath());
  }

  public static boolean inPrivateSessionStorage(String path)
  {
    if (StringUtil.isEmpty(path))
    {
      return false;
    }
    return inPrivateStorage(path, SESSIONS_PATH);
  }

  public static boolean inPrivateSessionStorage(ResourceURL path)
  {
    return inPrivateStorage(path, SESSIONS_PATH);
  }

  private static boolean inPrivateStorage(String rltoken, String prefix)
  {
    // Resolving goes through the registered navigation manager, so this needs the service to be
    // available at call time.
    ResourceURL rl = ContentSystemServiceExFactory.getInstance().getNavigationManager().parseResourceLocation(rltoken);
    return inPrivateStorage(rl, prefix);
  }

  private static boolean inPrivateStorage(ResourceURL rl, String prefix)
  {
    // A location without a permanent id is treated as not private, whatever its path.
    if (rl != null && !StringUtil.isEmpty(rl.getPermanentId()) && !StringUtil.isEmpty(rl.getLocation()))
    {
      String rlLocation = formatPathElement(rl.getLocation());
      // Plain prefix test: "/internal/sessions" also matches a location like
      // "/internal/sessionsX".
      return rlLocation.startsWith(prefix);
    }
    return false;
  }

  /**
   * Normalize a list of path elements into a full path.
   * Appends a '/' delimiter between the specified path elements (if needed).
   * Any element may be null or an empty string. The output string result
   * is basically a concatenation of the set of input values.
   *
   * @param pathElements one or more components of the path to be normalized
   */
  public static String normalizeResourceLocation(String... pathElements)
  {
    if (pathElements == null)
    {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    boolean first = true;

    for (String elem : pathElements)
    {
      if (!StringUtil.isEmpty(elem))
      {
        if (!first)
        {
          sb.append('/');
          // Don't normalize the first element, so it may be used as a reference.
          elem = stripWebDelimiters(elem, false);
        }
        else
        {
          elem = stripWebDelimiters(elem, true);
          first = false;
        }
        sb.append(elem);
      }
    }
    return sb.toString();
  }

  /**
   * Get the default Secured location to store files for a given Course.
   *
   * @param crs the given course
   *
   * @return String
   */
  public static String getSecuredCourseLocation(Course crs)
  {
    return getSecuredCourseLocation(crs.getCourseId());
  }

  public static String getSecuredCourseLocation(String courseId)
  {
    return String.format("/internal/courses/%s", courseId);
  }

  /**
   * Get a private storage resource location associated with the sessions folder.
   *
   * @param subpath path of the session resource to access, relative to the sessions folder.
   * @return the full path for the sessions location available resource.
   */
  public static String getSecuredSessionsLocation(String subpath)
  {
    // subpath is inserted as given, so a leading slash in it produces a double slash.
    return String.format("%s/%s", "/internal/sessions", subpath);
  }

  /**
   * Returns a resource XID based on the provided resource
   * For versioned file it includes the version
   *
   * @param resource the resource
   * @param version optional version; if null the file's own version is used
   * @return the resource XID
   */
  public static String getResourceXid(Resource resource, Integer version)
  {
    String resourceId = getResourceIdFromPermanentId(resource.getPermanentId());
    String xid = XID_PREFIX + resourceId;
    if (resource instanceof ResourceFile)
    {
      ResourceFile file = (ResourceFile)resource;
      // An explicit version overrides the file's own version; a non-file resource never gets a
      // version suffix.
      int rev = version != null ? version : file.getVersion();
      // -1 marks an unversioned file
      if (rev != -1)
      {
        xid = xid + "-" + rev;
      }
    }
    return xid;
  }

  /**
   * Combines Blackboard Id with an optional version to generate an Xid.
   *
   * @param resourceId
   * @param version
   *
   * @return the Xid
   */
  public static String getXidFromResourceIdAndVersion(Id resourceId, Integer version)
  {
    // Drops the first character of the external string, which is assumed to be the leading
    // underscore.
    String resourceIdStr = resourceId.toExternalString().substring(1); // Removing '_'
    String xid = XID_PREFIX + resourceIdStr;
    // Version -1 means unversioned, so no suffix is added; version 0 is kept, unlike in
    // ResourceLinkUtil.
    if (version != null && version != -1)
    {
      xid = xid + "-" + version;
    }
    return xid;
  }

  /**
   * Combines an unversioned Xid with an optional version to geneate a versioned Xid.
   *
   * @param resourceXid
   * @param version
   *
   * @return the versioned Xid
   */
  public static String getVersionedXidFromXid(String resourceXid, Integer version)
  {
    StringBuilder xid = new StringBuilder();
    // Limit 3 keeps anything after the second dash together in parts[2]; e.g. "xid-123_1-4" splits
    // to "xid", "123_1", "4".
    String[] parts = resourceXid.split(XID_PART_DELIMITER, 3);

    if (parts.length > 1)
    {
      xid.append(parts[0]).append(XID_PART_DELIMITER).append(parts[1]);
      // An explicit version replaces any existing one; -1 strips it; null keeps the existing
      // version if there is one.
      if (version != null && version != -1 && parts.length > 1)
      {
        xid.append(XID_PART_DELIMITER).append(version);
      }
      else if (version == null && parts.length > 2)
      {
        xid.append(XID_PART_DELIMITER).append(parts[2]);
      }
      return xid.toString();
    }
    else
    {
      // Input with no dash is returned untouched, without a version appended.
      return resourceXid;
    }
  }

  /**
   * Removes the optional versioning on the given permanentId, returning the resource id
   *
   * @param permanentId
   *
   * @return the resource id
   */
  public static String getResourceIdFromPermanentId(String permanentId)
  {
    // Cuts at the last dash, so "123_1-4" gives "123_1"; an unversioned id containing no dash
    // passes through, and null throws.
    return permanentId.contains("-") ? permanentId.substring(0, permanentId.lastIndexOf("-")) : permanentId;
  }

  /**
   * Retrieves the version number from the provided file location (if any).
   *
   * @param location file location to search for a version number
   *
   * @return Integer
   */
  public static Integer getVersionFromLocation(String location)
  {
    Integer version = null;

    // Core "_xy-" links are excluded since their digits after the dash are not a version.
    if (isConstructedURL(location) && !isCoreConstructedURL(location))
    {
      StringTokenizer tkn = new StringTokenizer(location, "_");
      if (!tkn.hasMoreElements())
      {
        return null;
      }
      try
      {
        /*
         * Assign next token (will be Prefix) to a throwaway String
         */
        tkn.nextToken();
        /*
         * Assign next token (will be Resource ID) to a throwaway String
         */
        tkn.nextToken("_-");

        if (tkn.hasMoreTokens())
        {
          try
          {
            // A non-numeric trailing part, or a missing one, leaves the result null instead of
            // failing.
            version = Integer.parseInt(tkn.nextToken());
          }
          catch (NumberFormatException e)
          {
            ;
          }
        }
      }
      catch (NoSuchElementException e)
      {
        ;
      }
    }

    return version;
  }

  /**
   * Group 2 captures the path after one of the three embedded-file markers; only attribute values
   * quoted with ' or " are found.
   */
  private static final Pattern WEBDAV_AND_PRIVATE_LINK_PATTERN = Pattern.compile("<[^>]+\\s*=\\s*['\"](@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/|@X@EmbeddedFile.location@X@|@X@EmbeddedFile.cslocation@X@)([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE);

  private static final Pattern MATHML_PATTERN = Pattern.compile("<[^>]+data-mathml\\s*=\\s*['\"][^'\"]+['\"][^>]*>", Pattern.CASE_INSENSITIVE);

  /**
   * Gets a List of Strings matching the regex pattern.
   *  <p>
   *  <a src="bbcswebdav/private/echo.html" ...../>  <br>
   *  <img src="@X@EmbeddedFile.location@X@courses/EXT_BB~Demo~2224/echo.html">  <br>
   *  <a src="@X@EmbeddedFile.requestUrlStub@X@bbcswebdav/courses...."  <br>
   *  <a data="bbcswebdav/........./Mathml....">      <br>
   *
   *  @param text
   *      Is the source text including Private document/WebDAV links.
   *  @param includeMathML
   *      If false then do not return links from tags carrying MathML data.
   *  @return
   *      Is the list of XythosIds or Private Doc Names.
   */
  public static List<String> getEmbeddedXythosIdsOrPrivateDocNames(String text, boolean includeMathML)
  {
    List<String> resourcePathList = new ArrayList<String>();

    if (!StringUtil.isEmpty(text))
    {
      Matcher matcher = WEBDAV_AND_PRIVATE_LINK_PATTERN.matcher(text);

      while (matcher.find())
      {
        if (!includeMathML)
        {
          // The MathML test runs on the whole matched tag, so any link inside a tag carrying
          // data-mathml is skipped.
          Matcher mathMLMatcher = MATHML_PATTERN.matcher(matcher.group(0));
          if (mathMLMatcher.find())
          {
            continue;
          }
        }

        resourcePathList.add(matcher.group(2));
      }
    }
    return resourcePathList;
  }

  /**
   * Prefixes input with an underscore, if possible, and assuming the underscore doesn't exist already.
   * @param xid
   * @return the prefixed xid
   */
  public static String prefixWithUnderscoreIfNotAlreadyTheCase(String xid)
  {
    if (StringUtil.isEmpty(xid))
    {
      throw new IllegalArgumentException("Input cannot be empty.");
    }
    // Null or empty input is rejected rather than turned into a lone underscore.
    return !xid.startsWith("_") ? "_" + xid : xid;
  }
}
