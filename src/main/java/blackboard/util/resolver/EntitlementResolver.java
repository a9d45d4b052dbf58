package blackboard.util.resolver;

import blackboard.platform.security.SecurityUtil;

/**
 * Resolves an entitlement URI by testing whether the user has the specified entitlements.
 * 
 *
 */
public class EntitlementResolver implements ResolverComponent
{
  /**
   * Each constant's name is the method string; resolve uses valueOf, so matching is
   * case-sensitive.
   */
  private static enum Type
  {
    /** Resolves to the first entitlement the user lacks, or to the first entitlement if the user has all of them */
    ALL
    {
      public String resolve(final String... attributes)
      {
        if (attributes == null || attributes.length == 0)
        {
          // Empty input is rejected because the result would have nothing to fall back to.
          throw new IllegalArgumentException();
        }
        String result = null;
        for (String attribute : attributes)
        {
          if (!SecurityUtil.userHasEntitlement(attribute))
          {
            result = attribute;
            break;
          }
          // Remembers the first attribute, so it is returned if no attribute triggers the early
          // break.
          if (result == null)
          {
            result = attribute;
          }
        }
        return result;
      }
    },
    /** Resolves to the first entitlement the user has, or to the first entitlement if the user has none of them */
    ONE
    {
      public String resolve(final String... attributes)
      {
        if (attributes == null || attributes.length == 0)
        {
          throw new IllegalArgumentException();
        }
        String result = null;
        for (String attribute : attributes)
        {
          if (SecurityUtil.userHasEntitlement(attribute))
          {
            result = attribute;
            break;
          }
          if (result == null)
          {
            result = attribute;
          }
        }
        return result;
      }
    };
    public abstract String resolve(final String... attributes);
  }

  private final String[] _keys;

  /**
   * Constructs a new EntitlementResolver with the specified keys
   * 
   * @param keys
   *          keys
   */
  public EntitlementResolver(final String[] keys)
  {
    if (keys == null || keys.length == 0)
    {
      throw new IllegalArgumentException();
    }
    // The array is copied on the way in and on the way out, so the keys cannot change after
    // construction.
    _keys = keys.clone();
  }

  public String[] getKeys()
  {
    return _keys.clone();
  }

  public String resolve(final String method, final String[] attributes)
  {
    if (method == null || attributes == null || attributes.length == 0)
    {
      throw new IllegalArgumentException();
    }
    // A method that is not exactly ALL or ONE throws IllegalArgumentException from valueOf.
    return Type.valueOf(method).resolve(attributes);
  }
}
