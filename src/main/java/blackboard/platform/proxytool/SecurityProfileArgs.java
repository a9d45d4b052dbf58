package blackboard.platform.proxytool;

/**
 * Opaque arguments passed to a SecurityProfile implementation.
 */
public interface SecurityProfileArgs
{
}
