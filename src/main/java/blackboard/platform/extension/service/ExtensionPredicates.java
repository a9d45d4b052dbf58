package blackboard.platform.extension.service;

import blackboard.platform.extension.Extension;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

/**
 * Filters for extension lookups.
 */
public class ExtensionPredicates
{
  private static final Predicate<Extension> TRUSTED = new Predicate<Extension>()
  {
    public boolean apply( Extension ext )
    {
      // Extensions of the core (no plug-in source) and of signed plug-ins are trusted.
      return ext.getSourceInfo() == null || ext.getSourceInfo().isSigned();
    }
  };

  /**
   * Accepts every extension, whatever its source.
   */
  public static Predicate<Extension> all()
  {
    return Predicates.alwaysTrue();
  }

  /**
   * One shared predicate instance; it keeps no state.
   */
  public static Predicate<Extension> trustedSources()
  {
    return TRUSTED;
  }
}
