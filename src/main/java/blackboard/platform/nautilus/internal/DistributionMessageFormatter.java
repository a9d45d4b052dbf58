package blackboard.platform.nautilus.internal;

import blackboard.util.resolver.Resolver;

/**
 * Fills the placeholders of notification message templates.
 */
public class DistributionMessageFormatter
{
  private DistributionMessageFormatter()
  {
  }

  /**
   * @return the default resolver with the notification's own values (course, item, links) added
   */
  public static Resolver getResolver( NotificationDistributionInfo info )
  {
    // Each call adds a new component for this notification to the resolver it returns.
    Resolver resolver = Resolver.getDefaultResolver();
    resolver.registerResolverComponent( new DistributionMessageResolver( info ) );
    return resolver;
  }
}
