package blackboard.platform.depend;

import java.util.Set;

/**
 * Represents an artifact in a Java package.
 * 
 */
public interface Artifact
{
  /**
   * Group the Artifact belongs to. Must not be null.
   * 
   * @return the group.
   */
  String getGroup();

  /**
   * Name of the Artifact. Must not be null.
   * 
   * @return the artifact ID.
   */
  String getArtifactId();

  /**
   * Version of the Artifact. Must not be null.
   * 
   * @return the version.
   */
  Version getVersion();

  /**
   * True if this Artifact contains invalid code.
   * 
   * @return true if corrupt.
   */
  boolean isCorrupt();

  /**
   * True if this Artifact is disabled.
   * 
   * @return true if disabled.
   */
  boolean isDisabled();

  /**
   * Returns the dependencies of this Artifact. The Set may be mutable.
   * 
   * @return the dependencies.
   */
  Set<Dependency> getDependencies();

  /**
   * Equality is tested based on group and artifact ID alone. Does not take
   * version into account.
   */
  @Override
  boolean equals(Object o);

  /**
   * Compute the hash code with respect to the group and artifact ID.
   */
  @Override
  int hashCode();
}
