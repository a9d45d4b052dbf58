package blackboard.platform;

/**
 * Marks a service of which the service manager creates one instance only, when it registers the
 * service; that instance is initialised, started and stopped by the manager and handed out on every
 * lookup. Services without this mark are created anew for each lookup.
 */
public interface SingletonService extends CorePlatformService
{
}
