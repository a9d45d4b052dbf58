/*
 * Mutable Artifact whose identity is group plus artifact ID: equals accepts any Artifact
 * implementation with the same two values, and hashCode combines the same two. Two versions of one
 * artifact therefore collapse to a single HashSet or HashMap key. Group, ID and version are fixed
 * at construction, while the corrupt and disabled flags start false and change only through their
 * setters.
 */
package blackboard.platform.depend;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The default Artifact implementation.
 * 
 */
public class SimpleArtifact
implements Artifact
{
  private final String _group;
  private final String _artifactId;
  private final Version _version;
  /**
   * Starts empty and is returned as is by getDependencies, so callers add dependencies by changing
   * this set.
   */
  private final Set<Dependency> _dependencies = new HashSet<Dependency>();
  private boolean _corrupt;
  private boolean _disabled;

  /**
   * Constructor.
   * 
   * @param group
   *          the group.
   * @param artifactId
   *          the artifact ID.
   * @param version
   *          the version.
   */
  public SimpleArtifact(String group, String artifactId, Version version)
  {
    _group = group;
    _artifactId = artifactId;
    _version = version;
  }

  public String getGroup()
  {
    return _group;
  }

  public String getArtifactId()
  {
    return _artifactId;
  }

  public Version getVersion()
  {
    return _version;
  }

  public boolean isCorrupt()
  {
    return _corrupt;
  }

  public void setCorrupt(boolean corrupt)
  {
    _corrupt = corrupt;
  }

  public boolean isDisabled()
  {
    return _disabled;
  }

  public void setDisabled(boolean disabled)
  {
    _disabled = disabled;
  }

  public Set<Dependency> getDependencies()
  {
    return _dependencies;
  }

  @Override
  public boolean equals(Object o)
  {
    if ( o == this )
      return true;

    if ( o instanceof Artifact )
    {
      Artifact a = (Artifact) o;
      // Version and flags are ignored, e.g. g:a at version 1 equals g:a at version 2.
      return a.getGroup().equals(getGroup()) && a.getArtifactId().equals(getArtifactId());
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();
    builder.append(getGroup());
    builder.append(getArtifactId());
    return builder.toHashCode();
  }
}
