package blackboard.platform.depend;

/**
 * Version of an Artifact; versions are ordered so dependency bounds can be checked.
 */
public interface Version
extends Comparable<Version>
{
}
