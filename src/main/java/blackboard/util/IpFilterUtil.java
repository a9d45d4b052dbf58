package blackboard.util;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.ipfilter.IpFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses, formats and evaluates ordered allow/block rules for IPv4 and IPv6 addresses, where the
 * first rule that matches decides.
 */
public class IpFilterUtil {

  /**
   * Precompiled because it splits the dotted IPv4 tail of each mapped IPv6 address.
   */
  private static final Pattern DOT_DELIM = Pattern.compile("\\.");

  /**
   * Parse a list of ip filters from a multi line string.
   * 
   * @param full
   *          The multi line string that will be parsed.
   * @return The array of ip filters that were parsed from the multi line
   *         string.
   */
  public static List<IpFilter> parseFilterList(String full) {
    // Blank input gives null, not an empty list, and checkFilters treats a null list as allowing
    // every address.
    if ((full == null) || (full.trim().length() == 0)) {
      return null;
    }

    // Rules may be separated by newline, comma or semicolon. Surrounding spaces and carriage
    // returns are trimmed per rule later.
    String[] parts = full.split("[\n,;]");
    // A non-blank input made only of separators, such as ",", splits to zero parts because
    // trailing empty strings are dropped.
    if (parts.length == 0) {
      return null;
    }

    List<IpFilter> filters = new ArrayList<IpFilter>(parts.length);
    for (String part : parts) {
      if (part.trim().length() > 0) {
        // An unknown type word yields null and the rule is skipped silently. A malformed address
        // throws IllegalArgumentException out of this method.
        IpFilter filter = ipFilterFromString(part);
        if (filter != null) {
          filters.add(filter);
        }
      }
    }

    // Make sure there is an 'allow all' or 'block all' at the end
    // for completeness -- we just automatically add it if it's missing.
    if ((null != filters) && (filters.size() >= 1)) {
      IpFilter last = filters.get(filters.size() - 1);
      // Only a single all-wildcard address counts as a catch-all here. A range never counts, even
      // one spanning everything.
      boolean lastWild = isAllWild(last);
      if (!lastWild) {
        // Only blocks get a trailing allow, only allows get a trailing block, and a mix falls back
        // to allowing anything unmatched.
        if (allBlocks(filters)) {
          filters.add(ipFilterFromString("ALLOW *"));
        } else if (allAllows(filters)) {
          filters.add(ipFilterFromString("BLOCK *"));
        } else {
          // default -- allow anything not explicitly blocked
          filters.add(ipFilterFromString("ALLOW *"));
        }
      }
      return filters;
    } else {
      // Reached when every rule was blank or had an unknown type.
      return null;
    }
  }

  /**
   * Same parsing as parseFilterList without the trailing catch-all. With no catch-all,
   * checkFilters still allows an address that no rule matches.
   */
  public static List<IpFilter> parseFilterListNoWildAppendage(String full) {
    if ((full == null) || (full.trim().length() == 0)) {
      return null;
    }

    String[] parts = full.split("[\n,;]");
    if (parts.length == 0) {
      return null;
    }

    List<IpFilter> filters = new ArrayList<IpFilter>(parts.length);
    for (String part : parts) {
      if (part.trim().length() > 0) {
        IpFilter filter = ipFilterFromString(part);
        if (filter != null) {
          filters.add(filter);
        }
      }
    }

    if ((null != filters) && (filters.size() >= 1)) {

      return filters;
    } else {
      return null;
    }
  }

  /**
   * Appends an allow all or block all blind filter to the set of filters, for
   * completeness.
   * 
   * @param filters
   */
  public static void appendBlockOrAllowAlls(List<IpFilter> filters) {
    // Precondition: filters is non-empty, because get(-1) throws on an empty list. The list is
    // changed in place.
    IpFilter last = filters.get(filters.size() - 1);
    boolean lastWild = isAllWild(last);
    if (!lastWild) {
      if (allBlocks(filters)) {
        filters.add(ipFilterFromString("ALLOW *"));
      } else if (allAllows(filters)) {
        filters.add(ipFilterFromString("BLOCK *"));
      } else {
        // default -- allow anything not explicitly blocked
        filters.add(ipFilterFromString("ALLOW *"));
      }
    }
  }

  /**
   * Returns true only if textual duplicates were removed, even though catch-all entries may also
   * be moved or dropped.
   */
  public static boolean removeDuplicateEntries(List<IpFilter> filters) {
    List<String> existingFilters = new ArrayList<String>();
    List<Integer> indexesToRemove = new ArrayList<Integer>();

    // Walks backwards so the last occurrence of each text form is kept and earlier copies are
    // marked. Duplicates are judged by toString only.
    for (int i = filters.size() - 1; i >= 0; i--) {
      String filterString = filters.get(i).toString();
      if (existingFilters.contains(filterString)) {
        indexesToRemove.add(i);
      } else {
        existingFilters.add(filterString);
      }
    }

    // The counter advances for removed elements too, so it stays aligned with the indexes recorded
    // before any removal.
    Iterator<IpFilter> i = filters.iterator();
    int currentItIndex = 0;
    while (i.hasNext()) {
      i.next();
      if (indexesToRemove.contains(currentItIndex)) {
        i.remove();
      }
      currentItIndex++;
    }

    IpFilter appendBlock = null;
    Iterator<IpFilter> j = filters.iterator();
    while (j.hasNext()) {
      IpFilter filter = j.next();
      // Every ALLOW * or BLOCK * entry is pulled out, and only the last one found is re-added at
      // the end. For example, ALLOW * followed by BLOCK * leaves only BLOCK *.
      if (filter.toString().equalsIgnoreCase("ALLOW *")
          || filter.toString().equalsIgnoreCase("BLOCK *")) {
        appendBlock = filter;
        j.remove();
      }
    }

    if (appendBlock != null) {
      filters.add(appendBlock);
    }

    // A change made only by moving or collapsing catch-all entries is not reported.
    return indexesToRemove.size() > 0;
  }

  /**
   * Get the text representation of a list of IP filters.
   * 
   * @param list
   *          The list of IP filters to format.
   * @return The string containing the text for the provided list.
   */
  public static String getTextFilterList(List<IpFilter> list) {
    // Null or empty gives null, mirroring parseFilterList for blank text.
    if (list == null || list.size() == 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    Iterator<IpFilter> i = list.iterator();
    while (i.hasNext()) {
      IpFilter filter = i.next();
      sb.append(filter.toString());
      // Entries are newline-separated with no trailing newline, which parseFilterList splits back
      // into the same rules.
      if (i.hasNext()) {
        sb.append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * GOOD stops and allows, BAD stops and blocks, MAYBE moves on to the next rule.
   */
  public enum IpStatus {
    GOOD, BAD, MAYBE
  }

  /**
   * Internal Helper class Used to store a parsed IP address.
   * 
   * This is stored as numbers and not strings so that we can use order for
   * range comparisons.
   */
  public static class IpParts {
    /**
     * Equals Integer.MAX_VALUE, above any parsed octet or group. As a filter part it matches
     * anything.
     */
    private static final int WILDCARD = 0x7fffffff; // our wildcard
    /**
     * Always eight slots. IPv4 uses only the first four.
     */
    private int[] _parts = new int[8]; // parsed parts
    private int _numParts = 4; // number of parts -- set to 4 or 8

    private int parsePart(String part, int radix) {
      int value;
      try {
        // After a NumberFormatException, callers only ever see the localized
        // IllegalArgumentException.
        if (part.equals("*") || part.equalsIgnoreCase("x")) {
          value = WILDCARD;
        } else {
          value = Integer.valueOf(part, radix);
        }
      } catch (NumberFormatException nfe) {
        BbResourceBundle bundle = LocalizationUtil.getBundle("ipfilter");
        throw new IllegalArgumentException(bundle.getString(
            "ipfilter.parse.error", part));
      }
      return value;
    }

    public String toString() {
      StringBuilder sb = new StringBuilder();
      // IPv4 is written in dotted decimal. IPv6 is written as colon-separated hex without leading
      // zeros and without "::" compression.
      String sep = _numParts == 4 ? "." : ":";
      int radix = _numParts == 4 ? 10 : 16;
      boolean allWild = true;
      for (int i = 0; i < _numParts; ++i) {
        if (i > 0) {
          sb.append(sep);
        }
        sb.append(_parts[i] == WILDCARD ? "*" : Integer.toString(_parts[i],
            radix));
        if (_parts[i] != WILDCARD) {
          allWild = false;
        }
      }

      // Trailing wildcard octets collapse to one. For example, 10.*.*.* becomes 10.*.* and then
      // 10.*, and all wildcards becomes "*".
      String s = allWild ? "*" : sb.toString();
      while (s.endsWith("*.*")) {
        s = s.substring(0, s.length() - 2);
      }
      return s;
    }

    /**
     * Construct this parts entry from a string containing an IP.
     * 
     * @param ip
     *          The IP to store/parse.
     */
    public IpParts(String ip) {
      // The address must contain '.' or ':' or be exactly "*".
      if (StringUtil.isEmpty(ip)
          || (!ip.contains(".") && !ip.contains(":") && !ip.equals("*"))) {
        BbResourceBundle bundle = LocalizationUtil.getBundle("ipfilter");
        throw new IllegalArgumentException(bundle.getString(
            "ipfilter.invalid.address", ip));
      }

      // Prefilled so that a short address such as "10.1" matches as 10.1.*.*.
      for (int i = 0; i < _parts.length; ++i) {
        _parts[i] = WILDCARD;
      }

      // Save only the IP part of the address (remove any percent-interface
      // designation)
      if (ip.contains("%")) {
        // Drops an interface zone suffix such as "%eth0" before parsing.
        ip = ip.substring(0, ip.indexOf("%"));
      }

      String[] IPParts = ip.split(":", -1);
      boolean isIPv6 = IPParts.length > 2;

      int radix = isIPv6 ? 16 : 10;
      String sep = isIPv6 ? "\\:" : "\\.";
      _numParts = isIPv6 ? 8 : 4;
      // The dotted tail is rewritten first so the colon count used to expand "::" includes its two
      // hex groups.
      ip = isIPv6 ? expandShortNotation(rewriteIPv4MappedNotation(ip))
          : IPParts[0];

      // split it up (limit is numParts)
      // so that extra chars go in the last part.
      String[] parts = ip.split(sep, _numParts);

      for (int i = 0; i < parts.length; ++i) {
        _parts[i] = parsePart(parts[i], radix);
      }
    }

    /**
     * Is this an all-wild IP?
     * 
     * @return True if the IP is all wildcards.
     */
    public boolean allWild() {
      for (int i = 0; i < _numParts; ++i) {
        if (_parts[i] != WILDCARD) {
          return false;
        }
      }
      return true;
    }

    /**
     * A wildcard filter part compares as equal, so range checks skip that position. A wildcard in
     * the address itself compares as greater than any number.
     */
    private int compare(int real, int filter) {
      if (filter == real) {
        return 0;
      }
      if (filter == WILDCARD) {
        return 0;
      }
      return (real > filter) ? 1 : -1;
    }

    private boolean compareB(int real, int filter) {
      return (0 == compare(real, filter));
    }

    /**
     * Does this IP match another IP?
     * 
     * @param filter
     *          The other IP to match.
     * @return True if the they match parts by part, wildcards included.
     */
    public boolean matches(IpParts filter) {
      // Only the filter's wildcards match freely. A wildcard in this address does not match a
      // numeric filter part.
      for (int i = 0; i < _numParts; ++i) {
        if (!compareB(_parts[i], filter._parts[i])) {
          return false;
        }
      }
      return true;
    }

    /**
     * Is this IP ">=" the specified ip.
     * 
     * @param filter
     *          The ip to compare to.
     * @return True if the IP TO THE LEFT of any part WITHIN the address
     *         matches exactly, and this part is ">" to the specified parts;
     *         otherwise False.
     */
    public boolean greaterEqual(IpParts filter) {
      for (int i = 0; i < _numParts; ++i) {
        int d = compare(_parts[i], filter._parts[i]);
        if (d != 0) {
          return (d == 1);
        }
      }
      return true;
    }

    /**
     * Is this IP "<=" the specified ip.
     * 
     * @param filter
     *          The ip to compare to.
     * @return True if the IP TO THE LEFT of any part matches exactly, and
     *         this part is "<" than the specified parts; otherwise False.
     */
    public boolean lessEqual(IpParts filter) {
      // Mirror of greaterEqual. Fully equal addresses return true.
      for (int i = 0; i < _numParts; ++i) {
        int d = compare(_parts[i], filter._parts[i]);
        if (d != 0) {
          return (d != 1);
        }
      }
      return true;
    }
  }

  /**
   * Expects an upper-cased type word.
   */
  private static boolean verifyFilterType(String type) {
    return type.equals("ALLOW") || type.equals("+") || type.equals("BLOCK")
        || type.equals("-");
  }

  /**
   * Anything not a block word counts as allow, so call this only after verifyFilterType.
   */
  private static boolean parseFilterType(String type) {
    return !(type.equals("BLOCK") || type.equals("-"));
  }

  /**
   * An empty list counts as all blocks.
   */
  private static boolean allBlocks(List<IpFilter> filters) {
    for (IpFilter filter : filters) {
      if (filter.getExcludeFlag().equals(IpFilter.EIType.INCLUDE)) {
        return false;
      }
    }
    return true;
  }

  /**
   * An empty list counts as all allows.
   */
  private static boolean allAllows(List<IpFilter> filters) {
    for (IpFilter filter : filters) {
      if (filter.getExcludeFlag().equals(IpFilter.EIType.EXCLUDE)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isAllWild(IpFilter filter) {
    if (filter.getRangeFlag()) {
      return false;
    }

    IpParts ip = new IpParts(filter.getStartRange());

    return ip.allWild();
  }

  /**
   * Creates a IpFilter object from a human readable string.
   * 
   * @param filter
   *          String used to generate the IpFilter object.
   * @return IpFilter object.
   */
  private static IpFilter ipFilterFromString(String filter) {
    // Split the range into its parts. Each entry should
    // be a number range seperated by a /. If there is no
    // / then the ranges start and end are equal.
    // 5.10.20.0/5.10.20.255
    // or
    // 5.10.20.x

    /* trim leading and trailing spaces, if present */
    filter = filter.trim();
    // Upper-cases the whole rule, so type words are case-insensitive.
    filter = filter.toUpperCase();

    if (filter.length() == 0) {
      return null;
    }

    String type;
    String ips;
    // Splits only at the first space into the type word and the address text.
    String[] parts = filter.split(" ", 2);
    if (parts.length == 1) {
      String first = filter.substring(0, 1);
      if (first.equals("+") || first.equals("-")) {
        type = first;
        ips = filter.substring(1);
      } else {
        type = "BLOCK";
        ips = parts[0];
      }
    } else {
      type = parts[0];
      ips = parts[1];
    }

    // Null tells callers to skip the rule.
    if (!verifyFilterType(type)) {
      return null;
    }

    IpFilter ipFilter = new IpFilter();
    // RULE TYPE
    ipFilter.setExcludeFlag(parseFilterType(type) ? IpFilter.EIType.INCLUDE
        : IpFilter.EIType.EXCLUDE);

    // IP Address and possible Ranged
    int rangeIndOffset = ips.indexOf('/');
    if (rangeIndOffset == -1) {
      // Stored in normalized form, so "10.*.*.*" is kept as "10.*".
      ipFilter.setStartRange(new IpParts(ips).toString());
      ipFilter.setEndRange(null);
      ipFilter.setRangeFlag(false);
    } else {

      IpParts ip_start = new IpParts(ips.substring(0, rangeIndOffset));
      IpParts ip_end = new IpParts(ips.substring(rangeIndOffset + 1,
          ips.length()));
      // ensure start range is less-than end
      if (ip_start.greaterEqual(ip_end)) {
        IpParts temp = new IpParts(ip_start.toString());
        ip_start = ip_end;
        ip_end = temp;
      }

      ipFilter.setStartRange(ip_start.toString());
      ipFilter.setEndRange(ip_end.toString());

      ipFilter.setRangeFlag(true);
    }

    return ipFilter;
  }

  /**
   * Check if the specified IP address is valid against a set of ip filters.
   * 
   * @param fromAddress
   *          The address we got the request from (e.g -
   *          <i>request.getRemoteAddr()</i> )
   * @param ipFilters
   *          The set of ip filters to check the address against. This is
   *          usually returned from parseFilterList().
   * @return True if the address is valid; otherwise false.
   * @throws IllegalArgumentException if the address cannot be parsed
   */
  public static boolean checkFilters(String fromAddress,
      List<IpFilter> ipFilters) throws IllegalArgumentException {
    // A null list allows every address.
    if (ipFilters == null) {
      return true;
    }

    // An unparsable address throws IllegalArgumentException here instead of being blocked.
    IpParts fromIp = new IpParts(fromAddress);

    // Order matters, because the first matching rule decides.
    for (IpFilter filter : ipFilters) {
      IpStatus status = isIpOk(filter, fromIp);
      if (status == IpStatus.GOOD) {
        return true;
      } else if (status == IpStatus.BAD) {
        return false;
      }
    }

    // An address that no rule matches is allowed.
    return true;
  }

  /**
   * Is this IP Ok with respect to the rule provided?
   * 
   * @param filter
   *          The rule to verify.
   * @param ip
   *          The IP parts to check with respect to the rule.
   * @return IpStatus.GOOD if this ip matches the rule and the rule allows,
   *         IpStatus.BAD if this ip matches the rule and the rule blocks, in
   *         which case processing can stop, or IpStatus.MAYBE if the flow of
   *         processing should continue.
   */
  private static IpStatus isIpOk(IpFilter filter, IpParts ip) {
    boolean ipMatches = false;
    // Filter addresses are re-parsed on every check.
    IpParts st = new IpParts(filter.getStartRange());

    if (filter.getRangeFlag()) {
      IpParts en = new IpParts(filter.getEndRange());
      // Both ends are inclusive.
      ipMatches = ip.greaterEqual(st) && ip.lessEqual(en);
    } else {
      ipMatches = ip.matches(st);
    }

    if (ipMatches) {
      if (filter.getExcludeFlag().equals(IpFilter.EIType.INCLUDE)) {
        return IpStatus.GOOD;
      } else {
        return IpStatus.BAD;
      }
    }

    return IpStatus.MAYBE;
  }

  /**
   * Rewrites a trailing dotted IPv4 part of an IPv6 address (e.g.
   * ::ffff:1.2.3.4) as two hex groups.
   * 
   * @param string
   *          The IPv6 address.
   * @return The address without dotted notation.
   */
  private static String rewriteIPv4MappedNotation(String string) {
    if (!string.contains(".")) {
      return string;
    }

    // Everything up to and including the last colon is kept as written.
    int lastColon = string.lastIndexOf(":");
    String firstPart = string.substring(0, lastColon + 1);
    String mappedIPv4Part = string.substring(lastColon + 1);

    // Rejects dots outside the last group, such as "1.2::3".
    if (!mappedIPv4Part.contains(".")) {
      BbResourceBundle bundle = LocalizationUtil.getBundle("ipfilter");
      throw new IllegalArgumentException(bundle.getString(
          "ipfilter.parse.error", string));
    }

    String[] dotSplits = DOT_DELIM.split(mappedIPv4Part);
    if (dotSplits.length != 4) {
      BbResourceBundle bundle = LocalizationUtil.getBundle("ipfilter");
      throw new IllegalArgumentException(bundle.getString(
          "ipfilter.parse.error", string));
    }

    StringBuilder rewrittenString = new StringBuilder();
    rewrittenString.append(firstPart);
    // A non-numeric octet throws NumberFormatException, which is an IllegalArgumentException but
    // is not localized.
    int byteZero = Integer.parseInt(dotSplits[0]);
    int byteOne = Integer.parseInt(dotSplits[1]);
    int byteTwo = Integer.parseInt(dotSplits[2]);
    int byteThree = Integer.parseInt(dotSplits[3]);
    rewrittenString.append(String.format("%02x", byteZero));
    rewrittenString.append(String.format("%02x", byteOne));
    rewrittenString.append(":");
    rewrittenString.append(String.format("%02x", byteTwo));
    rewrittenString.append(String.format("%02x", byteThree));
    return rewrittenString.toString();
  }

  /**
   * Expands the "::" shorthand of an IPv6 address into explicit zero groups.
   * 
   * @param string
   *          The IPv6 address.
   * @return The address with all eight groups present.
   */
  private static String expandShortNotation(String string) {
    if (!string.contains("::")) {
      return string;
    }

    if (string.equals("::")) {
      return generateZeroes(8);
    }

    // Sizes the inserted zero run so the result has eight groups.
    int numberOfColons = countOccurrences(string, ':');
    if (string.startsWith("::")) {
      // For example, "::1" has 2 colons, gets 9 - 2 = 7 zero groups, and becomes 0:0:0:0:0:0:0:1.
      return string.replace("::", generateZeroes(9 - numberOfColons));
    }

    // For example, "1::" gets 7 zero groups behind ":", and the extra colon is then dropped.
    if (string.endsWith("::")) {
      String expanded = string.replace("::",
          ":" + generateZeroes(9 - numberOfColons));
      // drop the separator left behind after the last zero group
      return expanded.substring(0, expanded.length() - 1);
    }

    // For example, "fe80::1:2" has 3 colons and gets 5 zero groups, giving fe80:0:0:0:0:0:1:2.
    return string.replace("::", ":" + generateZeroes(8 - numberOfColons));
  }

  private static int countOccurrences(String haystack, char needle) {
    int count = 0;
    for (int i = 0; i < haystack.length(); ++i) {
      if (haystack.charAt(i) == needle) {
        count++;
      }
    }
    return count;
  }

  /**
   * Builds a run of zero groups, each followed by a colon.
   */
  private static String generateZeroes(int number) {
    // Each group carries its own trailing colon, which the callers' replace arithmetic relies on.
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < number; ++i) {
      builder.append("0:");
    }
    return builder.toString();
  }
}
