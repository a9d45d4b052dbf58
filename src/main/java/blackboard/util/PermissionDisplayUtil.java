package blackboard.util;

import blackboard.data.AttributePermission;
import blackboard.persist.PersistPermission;
import blackboard.platform.blti.BasicLTIPermission;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerExFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.security.EscapeUtility;
import blackboard.platform.security.PluginPermissionDef;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bag of helper methods for dealing with permission localization/display. This
 * class can wrap either a PlugIn, in which case all plugin-specific permission
 * strings are available, or a default BbResourceBundle for a less specific
 * permission.properties resource bundle.
 * 
 */
@SuppressWarnings("deprecation")
public final class PermissionDisplayUtil
{
  /**
   * Matches a '*' not preceded by a dot, so a name like "foo.*" keeps its ".*" while a bare "*"
   * becomes ".*" when the name is turned into a regex.
   */
  private static final Pattern WILD_CARD_MATCHER = Pattern.compile("(?<!\\.)\\*");

  static final String DESC_KEY_SUFFIX = ".description";
  static final String NAME_KEY_SUFFIX = ".name";

  private final BbResourceBundle _bundle;

  /**
   * Fallback bundle searched after the wrapped bundle, and the source of the
   * "permission.class_and_name" last-resort text.
   */
  private final BbResourceBundle _defaultBundle = BundleManagerFactory.getInstance().getBundle("permissions");


  /**
   * The given bundle may be null, in which case every lookup goes to the default permissions
   * bundle only.
   */
  public PermissionDisplayUtil(final BbResourceBundle bundle)
  {
    _bundle = bundle;
  }

  public PermissionDisplayUtil(final PlugIn plugIn)
  {
    BbResourceBundle bundle;
    try
    {
      // A failure to load the plugin bundle is logged and leaves the bundle null, so the object
      // still works from the default bundle.
      bundle = BundleManagerExFactory.getInstance().getPluginBundle(plugIn);
    }
    catch (final Exception e)
    {
      LogServiceFactory.getInstance().logError("Error loading plugin bundle for plugin: " + plugIn.getUniqueHandle(), e);
      bundle = null;
    }
    _bundle = bundle;
  }

  public String getPermissionName(final Permission perm)
  {
    if (perm == null)
    {
      return "null permission";
    }
    // Used when no name message is found at all, built from the permission's class name and its
    // name.
    final String defaultValue = _defaultBundle.getString("permission.class_and_name", perm.getClass().getName(), EscapeUtility
        .escapeForHTML(perm.getName(), true));
    return getMessage(perm, NAME_KEY_SUFFIX, defaultValue);
  }

  /**
   * Returns the description of a permission for display. The localized
   * description found in the plugin or system bundles is joined by a line
   * break with the description given in the permission definition, if any.
   * 
   * @param permDef
   * @return the description, or an empty string if none is found
   */
  public String getPermissionDescription(final PluginPermissionDef permDef)
  {
    // get bundle-defined description
    String value = getMessage(permDef.getPermission(), DESC_KEY_SUFFIX, "");
    // append the description from the definition
    final String desc = permDef.getDescription();
    if (StringUtil.notEmpty(desc))
    {
      // The definition's description is itself tried as a bundle key, so it may be either a key or
      // literal text; a line break is added only when a bundle description came first.
      value = (StringUtil.isEmpty(value) ? "" : value + "<br/>") + getMessage(desc, desc);
    }

    return value;

  }

  /**
   * Get a comma-delimited string of permission actions.
   * 
   * @param perm
   * @return
   */
  public String getActionStringCommaDelimited(final Permission perm)
  {
    final List<String> result = new ArrayList<String>();
    // convert master perm actions to a list
    final String permClassName = perm.getClass().getName();
    // Assumes getActions() does not return null. Each action is looked up as
    // "<class>.action.<action>", and the raw action is shown when no message exists.
    for (final String action : perm.getActions().split(","))
    {
      final String key = permClassName + ".action." + action;
      result.add(getMessage(key, action));
    }
    return StringUtil.join(result, ", ");
  }

  /**
   * Get the permission actions as an HTML list.
   * 
   * @param perm
   * @return
   */
  public String getActionString(final Permission perm)
  {
    final String actionString = perm.getActions();
    final StringBuilder sb = new StringBuilder();
    final String permClassName = perm.getClass().getName();

    // Unlike the split in the comma-delimited form, the tokenizer skips empty tokens, so
    // "read,,write" gives two list items.
    final StringTokenizer tok = new StringTokenizer(actionString, ",");
    sb.append("<ul>");
    while (tok.hasMoreTokens())
    {
      sb.append("<li>");
      final String action = tok.nextToken();
      final String key = permClassName + ".action." + action;
      sb.append(getMessage(key, EscapeUtility.escapeForHTML(action, true)));
      sb.append("</li>");
    }
    sb.append("</ul>");
    return sb.toString();
  }

  /**
   * Returns display beans for a fixed set of persist permissions, checked against the plugin's permissions.
   * 
   * @param pinPerms
   * @return
   */
  public List<PermissionDisplayBean> getImpliedBbPerms(final List<PluginPermissionDef> pinPerms)
  {
    try
    {
      if (pinPerms == null)
      {
        // The returned empty list is immutable, unlike the list returned when construction fails.
        return Collections.emptyList();
      }
      final Class<PersistPermission> persistPermClass = PersistPermission.class;
      final List<PermissionDisplayBean> bbPerms = new ArrayList<PermissionDisplayBean>();
      // Every bean here is built for a fixed name with no definition of its own; it is the bean
      // that checks the name against the plugin's definitions.
      bbPerms.add(new PermissionDisplayBean("announcement", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("calendarentry", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("content", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("link", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("course", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("coursemembership", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("outcome", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("outcomedefinition", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("user", persistPermClass, pinPerms, this, null));
      bbPerms.add(new PermissionDisplayBean("userrole", persistPermClass, pinPerms, this, null));

      return bbPerms;
    }
    catch (final Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception when building bbPerms", e);
      return new ArrayList<PermissionDisplayBean>();
    }
  }

  /**
   * Returns display beans for the user attribute permissions, checked against the plugin's permissions.
   * 
   * @param pinPerms
   * @return
   */
  public List<PermissionDisplayBean> getImpliedUserPerms(final List<PluginPermissionDef> pinPerms)
  {
    try
    {
      if (pinPerms == null)
      {
        return Collections.emptyList();
      }
      final Class attribPermClass = AttributePermission.class;
      final List<PermissionDisplayBean> userPerms = new ArrayList<PermissionDisplayBean>();
      // Names are "user.personalinfo" and "user.authinfo", matching AttributePermission names.
      userPerms.add(new PermissionDisplayBean("user" + ".personalinfo", attribPermClass, pinPerms, this, null));
      userPerms.add(new PermissionDisplayBean("user" + ".authinfo", attribPermClass, pinPerms, this, null));

      return userPerms;
    }
    catch (final Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception when building userPerms", e);
      return new ArrayList<PermissionDisplayBean>();
    }
  }

  public List<PermissionDisplayBean> getBbPerms(final List<PluginPermissionDef> pinPerms) throws Exception
  {
    return getPermissions(PersistPermission.class, pinPerms);
  }

  public List<PermissionDisplayBean> getUserPerms(final List<PluginPermissionDef> pinPerms) throws Exception
  {
    return getPermissions(AttributePermission.class, pinPerms);
  }

  public List<PluginPermissionDef> getBasicLTIPerms(final List<PluginPermissionDef> pinPerms)
  {
    final List<PluginPermissionDef> result = new ArrayList<PluginPermissionDef>();
    if (pinPerms != null)
    {
      for (final PluginPermissionDef permDef : pinPerms)
      {
        final Permission perm = permDef.getPermission();
        // The null check is redundant with instanceof but harmless; definitions without a
        // permission are skipped.
        if ((perm != null) && (perm instanceof BasicLTIPermission))
        {
          result.add(permDef);
        }
      }
    }
    return result;
  }

  /**
   * Returns the valid permissions that are neither persist, attribute nor Basic LTI permissions.
   * 
   * @param pinPerms
   * @return
   */
  public List<PluginPermissionDef> getJavaPerms(final List<PluginPermissionDef> pinPerms)
  {
    final ArrayList<PluginPermissionDef> javaPerms = new ArrayList<PluginPermissionDef>();
    if (pinPerms != null)
    {
      for (final PluginPermissionDef permDef : pinPerms)
      {
        final Permission perm = permDef.getPermission();
        // Wildcard RuntimePermissions that imply none of the known names are left out as well.
        if (perm != null && !(perm instanceof PersistPermission) && !(perm instanceof AttributePermission) && !(perm instanceof BasicLTIPermission)
            && isValidPermission(perm))
        {
          javaPerms.add(permDef);
        }
      }
    }
    return javaPerms;
  }

  private List<PermissionDisplayBean> getPermissions(final Class< ? extends Permission> permClass, final List<PluginPermissionDef> pinPerms)
      throws Exception
  {
    final List<PermissionDisplayBean> result = new ArrayList<PermissionDisplayBean>();
    if (pinPerms != null)
    {
      for (final PluginPermissionDef permDef : pinPerms)
      {
        final Permission perm = permDef.getPermission();
        // isAssignableFrom keeps subclasses of the given permission class, not only exact matches.
        if ((perm != null) && permClass.isAssignableFrom(perm.getClass()))
        {
          result.add(new PermissionDisplayBean(perm.getName(), perm.getClass(), pinPerms, this, permDef));
        }
      }
    }
    return result;
  }

  private String getMessage(final Permission perm, final String keySuffix, final String defaultValue)
  {
    String value = null, permName;
    if (perm == null)
    {
      return defaultValue;
    }

    permName = perm.getName();
    // Names holding angle brackets are HTML-escaped before being used in keys or formatted into
    // messages that are shown as HTML.
    if ((permName.indexOf('<') > -1) || (permName.indexOf('>') > -1))
    {
      permName = EscapeUtility.escapeForHTML(permName, true);
    }
    final String className = perm.getClass().getName();
    // the options here are either to display a description for a specific permission
    // or use wildcards to describe several (or use a partial wildcard to describe one).

    final boolean haveWildCard = permName.indexOf('*') > -1;
    final boolean haveComma = permName.indexOf(',') > -1;
    // A blank default means "optional" lookup: unmatched parts are dropped instead of being shown
    // with fallback text.
    final boolean requireValue = StringUtil.notEmpty(defaultValue);

    if (haveWildCard || haveComma)
    { // parse the wildcard
      final String knownNames = getMessage(className + ".known_names", null);
      // Wildcard or list names are expanded only when the class lists "known_names" with no '*' of
      // its own; otherwise the code falls through to the class-level message.
      if (StringUtil.notEmpty(knownNames) && knownNames.indexOf('*') == -1)
      { // better have known_names and no other wildcards
        // For example, known_names "exitVM,setIO" and the name "set*" give the single candidate
        // "setIO".
        final List<String> candidates = haveWildCard ? Arrays.asList(knownNames.split(",")) : null;
        final boolean haveCandidates = candidates != null && !candidates.isEmpty();

        final List<String> nameList = haveComma ? Arrays.asList(permName.split(",")) : Arrays.asList(new String[] {permName});

        final StringBuilder buf = new StringBuilder();
        final Iterator<String> names = nameList.iterator();
        while (names.hasNext())
        {
          String name = names.next();
          if (StringUtil.notEmpty(name))
          {
            name = name.trim();
            if (name.indexOf('*') > -1)
            {
              if (haveCandidates)
              { // it's a wildcard name -- find all matches from known names
                final Iterator<String> matches = findNames(name, candidates).iterator();
                while (matches.hasNext())
                {
                  final String match = matches.next();

                  String partValue = getMessage(className, match, keySuffix, null);
                  if (StringUtil.notEmpty(partValue))
                  {
                    // The matched message is formatted with "*", so a "%s" placeholder shows the
                    // wildcard instead of the concrete name.
                    partValue = String.format(partValue, "*");
                    // A break follows each match but the last; the last match of one name and the
                    // next name are not separated.
                    append(buf, partValue, matches.hasNext());
                  }
                  else if (requireValue)
                  { // no message for the match, show the wildcard name instead
                    append(buf, name, matches.hasNext());
                  }
                }
              }
              else if (requireValue)
              { // there's no known names list, so just print the default for the name
                // Without candidates, a wildcard name gets the class-level text, or "class and
                // name" text as a last resort.
                append(buf, getDefaultMessage(className, name, keySuffix, true), names.hasNext());
              }
            }
            else
            {
              String partValue = getMessage(className, name, keySuffix, null);
              if (requireValue && StringUtil.isEmpty(partValue))
              { // no message found, fall back to the default
                partValue = getDefaultMessage(className, name, keySuffix, true);
              }
              if (StringUtil.notEmpty(partValue))
              {
                append(buf, partValue, names.hasNext());
              }
            }
          }
        }
        if (buf.length() > 0)
        {
          value = buf.toString();
        }
      }
    }
    else
    { // look up the specific name, or the message for its prefix
      value = getMessage(className, permName, keySuffix, null);
    }

    if (value == null)
    {
      // fall back to the class-level message
      value = getDefaultMessage(className, permName, keySuffix, false);
    }
    // Reached with a null value also when a wildcard or list name yielded nothing.
    return value == null ? defaultValue : value;
  }

  /**
   * Appends a message and perhaps a line break.
   * @param buf
   * @param value
   * @param addBreak
   */
  private void append(final StringBuilder buf, final String value, final boolean addBreak)
  {
    buf.append(value);
    if (addBreak)
    {
      buf.append("<br/>");
    }
  }

  /**
   * Returns the class-level value for how the name or description should be presented.
   * @param className
   * @param permName
   * @param keySuffix
   * @param requireValue
   * @return
   */
  private String getDefaultMessage(final String className, final String permName, final String keySuffix, final boolean requireValue)
  {
    String value;
    value = getMessage(className + keySuffix, null);
    if (value != null)
    {
      // The class message must take one "%s" argument, the permission name; a malformed format
      // string throws here.
      value = String.format(value, permName);
    }
    if (requireValue && StringUtil.isEmpty(value))
    {
      // Only in required mode does the generic "class and name" message stand in for a missing
      // class message.
      value = _defaultBundle.getString("permission.class_and_name", className, permName);
    }
    return value;
  }

  /**
   * Gets the permission message for the class and name, falling back to the message for the part of the name
   * before the first dot, or returns the default value if neither exists.
   * 
   * @param className
   * @param permName
   * @param keySuffix
   * @param defaultValue
   * @return
   */
  private String getMessage(final String className, final String permName, final String keySuffix, final String defaultValue)
  {

    // try to get exact message first
    String value;

    // Keys have the form "<class>.<name><suffix>", for example
    // "java.lang.RuntimePermission.exitvm.name" after lower-casing.
    value = getMessage(className + '.' + permName + keySuffix, null);
    if (value == null)
    { // look for a message for the name's prefix
      // Only the first dot counts: for "a.b.c" the prefix is "a" and "b.c" is formatted into the
      // prefix message.
      final int dotIndex = permName.indexOf('.');
      if (dotIndex > -1)
      {
        final String prefix = permName.substring(0, dotIndex);
        value = getMessage(className + '.' + prefix + keySuffix, null);
        if (value != null)
        { // have to sub in the portion after the prefix
          value = String.format(value, permName.substring(dotIndex + 1));
        }
      }
    }
    return (value == null) ? defaultValue : value;
  }

  private String getMessage(String key, final String defaultValue)
  {
    // All keys are lower-cased, so bundle keys must be written in lower case to be found.
    key = key.toLowerCase();

    String value = null;
    if (_bundle != null)
    {
      // The wrapped bundle wins over the default bundle for the same key.
      value = _bundle.getStringWithFallbackLocale(key, true, true);
    }
    if (value == null)
    {
      value = _defaultBundle.getStringWithFallbackLocale(key, true, true);
    }
    return (value == null) ? defaultValue : value;
  }

  /**
   * Returns the candidates matching the wildcard name, ignoring case.
   * @param name
   * @param candidates
   * @return
   */
  private List<String> findNames(String name, final List<String> candidates)
  {
    final List<String> names = new ArrayList<String>();

    // replaces the glob with the appropriate JDK regex
    name = WILD_CARD_MATCHER.matcher(name).replaceAll(Matcher.quoteReplacement(".*"));
    // matches() requires the whole candidate to match, and case is ignored.
    final Pattern namePattern = Pattern.compile(name, Pattern.CASE_INSENSITIVE);

    for (final String candidate : candidates)
    {
      if (namePattern.matcher(candidate).matches())
      {
        names.add(candidate);
      }
    }
    return names;
  }

  /**
   * Returns false only for a wildcard RuntimePermission that implies none of the known names of its class.
   * @param perm
   * @return
   */
  private boolean isValidPermission(final Permission perm)
  {
    final String className = perm.getClass().getName();
    final boolean haveWildCard = perm.getName().indexOf('*') > -1;
    final String knownNames = getMessage(className + ".known_names", null);

    if (StringUtil.notEmpty(knownNames) && knownNames.indexOf('*') == -1)
    { // better have known_names and no other wildcards
      // Non-wildcard names get no candidates and so are always valid.
      final List<String> candidates = haveWildCard ? Arrays.asList(knownNames.split(",")) : null;
      // it's a wildcard name -- check it against the known names
      if ((candidates != null) && !candidates.isEmpty() && (perm instanceof RuntimePermission))
      {
        // iterate over candidates and check for an implied
        for (final String name : candidates)
        {
          // A wildcard RuntimePermission is valid as soon as it implies one known name.
          if (perm.implies(new RuntimePermission(name)))
          {
            return true;
          }
        }
        return false;
      }
    }
    // if there are no known_names for this permission class, assume the permission is valid
    return true;
  }

}
