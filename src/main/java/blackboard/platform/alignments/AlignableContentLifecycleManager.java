package blackboard.platform.alignments;

/**
 * Extension (point blackboard.platform.alignableContentLifecycleManager) told about the life of
 * content that can carry goal alignments.
 */
public interface AlignableContentLifecycleManager
{
}
