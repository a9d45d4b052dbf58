package blackboard.platform.security;

import blackboard.persist.Id;
import blackboard.util.resolver.EntitlementResolver;
import blackboard.util.resolver.InstrumentResolver;
import blackboard.util.resolver.Resolver;

/**
 * Builds resolvers for entitlement uid templates: the components of the current context plus the
 * entitlement checks, and for a given work context the instrument values of that context.
 */
public class EntitlementResolverFactory
{
  public static Resolver createResolver()
  {
    Resolver resolver = Resolver.getDefaultResolver();
    // Templates reach the entitlement checks under the key "entitlement".
    resolver.registerResolverComponent(new EntitlementResolver(new String[] { "entitlement" }));
    return resolver;
  }

  public static Resolver createResolver(Id workContextId)
  {
    // Builds on the plain resolver, so the entitlement component is present as well.
    Resolver resolver = createResolver();
    resolver.registerResolverComponent(new InstrumentResolver(null, workContextId));
    return resolver;
  }
}
