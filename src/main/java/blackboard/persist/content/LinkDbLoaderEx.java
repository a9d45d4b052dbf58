package blackboard.persist.content;

/**
 * Internal extension of {@link LinkDbLoader}.
 */
public interface LinkDbLoaderEx extends LinkDbLoader
{
}
