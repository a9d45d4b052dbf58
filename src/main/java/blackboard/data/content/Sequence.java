package blackboard.data.content;

/**
 * The order of a folder's children.
 *
 * @deprecated Use ChildOrder instead; folders return no sequence.
 */
@Deprecated
public interface Sequence
{
}
