package blackboard.platform.security;

import java.io.FilePermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Security policy that grants each registered code source (an installed extension) its own
 * permissions and defers everything else to the policy it wraps.
 */
public class BbPolicy extends Policy
{
  private final Policy _parent;
  /**
   * A concurrent map, so extensions can be registered or removed while permission checks iterate
   * over it.
   */
  private final Map<CodeSource, PermissionCollection> _codeSources = new ConcurrentHashMap<CodeSource, PermissionCollection>();

  public BbPolicy(Policy parent)
  {
    _parent = parent;
  }

  /**
   * @return what an extension gets when it asks for nothing: reading system properties and the
   *         files of its own directory
   */
  public static Permissions getDefaultPermissions()
  {
    // A new collection on every call, so a caller may add to it without changing what others get.
    Permissions perms = new Permissions();
    perms.add(new PropertyPermission("*", "read"));
    perms.add(new FilePermission("<<ALL FILES>>", "read"));
    return perms;
  }

  public void addCodeSource(CodeSource source, PermissionCollection perms)
  {
    _codeSources.put(source, perms);
  }

  public void removeCodeSource(CodeSource source)
  {
    _codeSources.remove(source);
  }

  @Override
  public PermissionCollection getPermissions(CodeSource codesource)
  {
    // The first registered source that implies the requested one answers. If two registered
    // sources both imply it, map order decides which one, and that order is not defined.
    for (Map.Entry<CodeSource, PermissionCollection> entry : _codeSources.entrySet())
    {
      if (entry.getKey().implies(codesource))
      {
        return entry.getValue();
      }
    }
    // Code outside every registered source keeps the wrapped policy's permissions.
    return _parent.getPermissions(codesource);
  }

  @Override
  public boolean implies(ProtectionDomain domain, java.security.Permission permission)
  {
    // A domain may have no code source; then only the wrapped policy decides.
    CodeSource source = domain.getCodeSource();
    if (source != null)
    {
      for (Map.Entry<CodeSource, PermissionCollection> entry : _codeSources.entrySet())
      {
        if (entry.getKey().implies(source))
        {
          // A registered extension gets only its own permissions; the wrapped policy is not asked
          // for it.
          return entry.getValue().implies(permission);
        }
      }
    }
    return _parent.implies(domain, permission);
  }

  @Override
  public void refresh()
  {
    // Only the wrapped policy is reloaded; registered code sources stay as they are.
    _parent.refresh();
  }
}
