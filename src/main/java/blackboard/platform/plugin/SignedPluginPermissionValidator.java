package blackboard.platform.plugin;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.PermissionParser;
import blackboard.platform.security.encryption.EncryptionPermission;

import java.security.Permission;
import java.util.PropertyPermission;

/**
 * <p>
 * A validator for determining whether or not a given signed plug-in has been given
 * more permissions than it is allowed.
 * </p>
 *
 * <p>
 * Signed plug-ins are technically allowed to have any number of permissions
 * but there are specific ones that we do not want them to have, unless the
 * intended use has been approved as generally inuitive, obvious, and expected
 * to be seen in almost all plug-ins.
 * </p>
 *
 */
public class SignedPluginPermissionValidator implements PermissionParser.PermissionValidator
{

  public static final RuntimePermission SECURE_PERMISSION = new RuntimePermission("blackboard.*");
  public static final Permission DOCUMENT_BUILDER_FACTORY_PERMISSION = new PropertyPermission("javax.xml.parsers.DocumentBuilderFactory", "write");
  public static final EncryptionPermission ENCRYPT_PERMISSION = new EncryptionPermission("blackboard.encryption.*", "remove");

  private PlugIn _plugIn;

  public SignedPluginPermissionValidator(PlugIn plugin)
  {
    _plugIn = plugin;
  }

  /**
   * Determines whether or not it is acceptable for a plug-in to
   * possess the requested permission by comparing to a list of permissions
   * that only signed plug-ins should be allowed to possess.
   * @param perm the permission
   * @return <code>true</code> if and only if the permission is acceptable
   */
  @Override
  public boolean isValidPermission(Permission perm)
  {
    // Each check runs in both directions so that wildcard requests such as "blackboard.*" are
    // caught too.
    boolean impliesDocProp = reciprocalImplies(DOCUMENT_BUILDER_FACTORY_PERMISSION, perm);
    boolean impliesBlackboardInternal = reciprocalImplies(SECURE_PERMISSION, perm);
    boolean impliesEncryptionInternal = reciprocalImplies(ENCRYPT_PERMISSION, perm);

    // Return early for anything but these permissions
    if (!impliesBlackboardInternal && !impliesDocProp && !impliesEncryptionInternal)
    {
      // Permissions unrelated to the three protected ones are always allowed, signed or not.
      return true;
    }

    // Only signed plugins are allowed to have the protected permissions
    Boolean isSigned = _plugIn.isSigned();

    if (isSigned == null)
    {
      isSigned = Boolean.FALSE; // assume unsigned if we don't know otherwise
    }

    // An unsigned plug-in is logged even when the DocumentBuilderFactory exception below still
    // lets the permission through.
    if (!isSigned)
    {
      LogServiceFactory.getInstance().logError("Unsigned B2 " +
                                               _plugIn.getUniqueHandle() +
                                               " requested a permission that only signed B2s are allowed to have: " +
                                               perm.toString());
    }

    // Setting the DocumentBuilderFactory property is allowed for any plugin, as long as the
    // permission does not also imply the internal Blackboard permission.
    if (impliesDocProp && !impliesBlackboardInternal)
    {
      // A permission matching both the property and "blackboard.*" does not get this exception and
      // must pass the signed check.
      return true;
    }

    // Signed plugins are allowed to have the requested permission
    return isSigned;
  }

  /**
   * Returns true if either Permission instance implies the other.
   * The forbidden permissions use wildcards, so a plain p1.implies(p2) check
   * would miss a requested permission that itself contains a wildcard; testing
   * both directions catches that case.
   * @param p1 first permission
   * @param p2 second permission
   * @return true if either p1 implies p2 or p2 implies p1
   */
  private boolean reciprocalImplies(Permission p1, Permission p2)
  {
    return p1.implies(p2) || p2.implies(p1);
  }
}
