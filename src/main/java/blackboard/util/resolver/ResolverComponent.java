package blackboard.util.resolver;

import blackboard.platform.api.PublicAPI;

/**
 * Resolves the template variables of its keys, e.g. the key <code>course</code> of
 * <code>@X@course.pk_string@X@</code>.
 */
@PublicAPI
public interface ResolverComponent
{
  /**
   * Resolver matches these keys case-insensitively; one component may serve several keys.
   */
  String[] getKeys();

  /**
   * @param method the part after the key, e.g. <code>pk_string</code>
   * @param attributes the attributes given after the method, separated by ':'; may be empty
   * @return the value, or null to leave the variable as it is
   */
  String resolve( String method, String[] attributes );
}
