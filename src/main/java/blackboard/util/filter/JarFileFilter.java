package blackboard.util.filter;

/**
 * Extension file filter for files with the extension ".jar".
 *
 */
public class JarFileFilter extends ExtensionFileFilter
{

  public JarFileFilter()
  {
    // Passes only the ".jar" extension; the matching rules are those of the parent filter.
    super(".jar");
  }
}
