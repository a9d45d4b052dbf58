/*
 * Turns manifest XML into PluginPermissionDef entries, each a built Permission plus its
 * description, and writes them back out. The type attribute is resolved through a short-name table
 * or else by loading the named class. Then the class's (name) or (name, actions) constructor is
 * called. toPermissions collects the definitions into a Permissions set, optionally filtered by a
 * validator. serializePermissions writes the full class name as the type, so its output is read
 * back through the class-name branch.
 */
package blackboard.platform.security;

import blackboard.data.AttributePermission;
import blackboard.persist.PersistPermission;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.XSSUtil;

import java.io.FilePermission;
import java.lang.reflect.Constructor;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyPermission;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the &lt;permission type="..." name="..." actions="..."/&gt; elements of an
 * extension manifest. A type is a short name (attribute, persist, file, socket, property,
 * runtime) or a permission class name.
 */
public class PermissionParser
{
  /**
   * Decides whether a parsed permission may be granted.
   */
  public interface PermissionValidator
  {
    /**
     * Returning false keeps the permission out of the set built by toPermissions when validation
     * is on.
     */
    public boolean isValidPermission(Permission perm);
  }

  /**
   * Short names are matched exactly, so a variant such as "File" is not found here and is tried as
   * a class name instead.
   */
  private static final Map<String, Class<? extends Permission>> SHORT_TYPES = new HashMap<String, Class<? extends Permission>>();

  static
  {
    SHORT_TYPES.put("attribute", AttributePermission.class);
    SHORT_TYPES.put("persist", PersistPermission.class);
    SHORT_TYPES.put("file", FilePermission.class);
    SHORT_TYPES.put("socket", SocketPermission.class);
    SHORT_TYPES.put("property", PropertyPermission.class);
    SHORT_TYPES.put("runtime", RuntimePermission.class);
  }

  /**
   * @param xml the manifest, or just its permissions element
   * @param pluginHandle the extension, for messages
   * @return the permissions that could be built; unknown or malformed entries are logged and skipped
   */
  public static List<PluginPermissionDef> parsePermissions(String xml, String pluginHandle)
  {
    // Null or blank input yields an empty list rather than an error.
    if (xml == null || xml.trim().isEmpty())
    {
      return new ArrayList<PluginPermissionDef>();
    }
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Any DOCTYPE makes the parse throw, which lands in the catch below and returns an empty
      // list.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
      return parsePermissions(doc.getDocumentElement(), pluginHandle);
    }
    catch (Exception e)
    {
      // A failure at this level, in setup or parsing, drops the whole document, unlike the
      // per-entry skipping in the element overload.
      LogServiceFactory.getInstance().logError("Could not read the permissions of " + pluginHandle, e);
      return new ArrayList<PluginPermissionDef>();
    }
  }

  /**
   * @param permissions the manifest's permissions element (or any element above the permission elements)
   */
  public static List<PluginPermissionDef> parsePermissions(Element permissions, String pluginHandle)
  {
    List<PluginPermissionDef> defs = new ArrayList<PluginPermissionDef>();
    // getElementsByTagName searches all descendants, so permission elements at any depth are
    // picked up, in document order.
    NodeList list = permissions.getElementsByTagName("permission");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element e = (Element) list.item(i);
      try
      {
        // A missing attribute reads as the empty string, so an entry without actions goes to the
        // one-argument constructor path in createPermission.
        defs.add(new PluginPermissionDef(createPermission(e.getAttribute("type"), e.getAttribute("name"),
                                                          e.getAttribute("actions")), e.getAttribute("description")));
      }
      catch (Exception ex)
      {
        // Only the bad entry is logged and skipped; the other entries are still returned.
        LogServiceFactory.getInstance().logWarning("Skipping permission " + e.getAttribute("type") + " of " + pluginHandle, ex);
      }
    }
    return defs;
  }

  public static Permissions toPermissions(List<PluginPermissionDef> defs)
  {
    // No validation: every definition's permission is kept.
    return toPermissions(defs, false, null);
  }

  /**
   * @param validate whether to drop the permissions the validator refuses
   */
  public static Permissions toPermissions(List<PluginPermissionDef> defs, boolean validate, PermissionValidator validator)
  {
    Permissions perms = new Permissions();
    for (PluginPermissionDef def : defs)
    {
      // Nothing is filtered unless validate is true and a validator is given; e.g.
      // toPermissions(defs, true, null) keeps every permission.
      if (!validate || validator == null || validator.isValidPermission(def.getPermission()))
      {
        perms.add(def.getPermission());
      }
    }
    return perms;
  }

  public static String serializePermissions(List<PluginPermissionDef> defs)
  {
    StringBuilder sb = new StringBuilder("<permissions>");
    for (PluginPermissionDef def : defs)
    {
      append(sb, def.getPermission());
    }
    return sb.append("</permissions>").toString();
  }

  /**
   * Produces the same element layout as the list form, one element per permission in the
   * collection's enumeration order.
   */
  public static String serializePermissions(PermissionCollection perms)
  {
    StringBuilder sb = new StringBuilder("<permissions>");
    for (Enumeration<Permission> e = perms.elements(); e.hasMoreElements();)
    {
      append(sb, e.nextElement());
    }
    return sb.append("</permissions>").toString();
  }

  private static void append(StringBuilder sb, Permission perm)
  {
    // The class name, name and actions are escaped with XSSUtil.escape. Null actions are written
    // as an empty attribute, which reads back through the one-argument constructor when the class
    // has one.
    sb.append("<permission type=\"").append(XSSUtil.escape(perm.getClass().getName()))
      .append("\" name=\"").append(XSSUtil.escape(perm.getName()))
      .append("\" actions=\"").append(XSSUtil.escape(perm.getActions() == null ? "" : perm.getActions()))
      .append("\"/>");
  }

  private static Permission createPermission(String type, String name, String actions) throws Exception
  {
    // The short name is tried first, e.g. "file" gives FilePermission. Otherwise the type is taken
    // as a class name: an empty or unknown one throws ClassNotFoundException, and a class that is
    // not a Permission throws ClassCastException in asSubclass.
    Class<? extends Permission> cls = SHORT_TYPES.get(type);
    if (cls == null)
    {
      cls = Class.forName(type).asSubclass(Permission.class);
    }
    // Without actions, the (name) constructor is tried first, e.g. RuntimePermission with name
    // "exitVM". If the class has no such constructor, control continues to the two-argument form
    // with the empty actions.
    if (actions == null || actions.isEmpty())
    {
      try
      {
        return cls.getConstructor(String.class).newInstance(name);
      }
      catch (NoSuchMethodException e)
      {
        // fall through to the two-argument constructor
      }
    }
    // With actions present, only the (name, actions) constructor is tried; a class lacking it
    // throws NoSuchMethodException, which the caller logs as a skipped entry.
    Constructor<? extends Permission> c = cls.getConstructor(String.class, String.class);
    return c.newInstance(name, actions);
  }
}
