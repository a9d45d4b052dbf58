package blackboard.persist.content;

/**
 * Internal extension of {@link ContentDbLoader}.
 */
public interface ContentDbLoaderEx extends ContentDbLoader
{
}
