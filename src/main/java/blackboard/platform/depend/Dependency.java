package blackboard.platform.depend;

/**
 * Represents a dependency of a Java Artifact. The Artifact matching this
 * dependency is identified by its group and artifact ID.
 * 
 */
public interface Dependency
{
  /**
   * Name of the artifact on which the Artifact depends. Must not be null.
   * 
   * @return the artifact ID.
   */
  String getArtifactId();

  /**
   * Minimum required version of the dependency, or null if no minimum.
   * 
   * @return the minimum version.
   */
  Version getMinimumVersion();

  /**
   * Maximum required version of the dependency, or null if no maximum.
   * 
   * @return the maximum version.
   */
  Version getMaximumVersion();

  /**
   * Group to which the dependency Artifact belongs. Must not be null.
   * 
   * @return the group.
   */
  String getGroup();

  /**
   * An optional dependency will not block/alter installation of the Artifact
   * that declares it if that dependency is not present.
   */
  boolean isOptional();

  /**
   * True when the Objects' group and artifact ID match.
   */
  @Override
  boolean equals(Object o);

  /**
   * Combination of the group + artifact ID.
   */
  @Override
  int hashCode();
}
