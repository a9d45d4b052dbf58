package blackboard.platform.depend;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a project dependency identified by group, artifact ID and
 * version.
 * 
 */
public class MavenArtifactDependency
{
  private final String _group;
  private final String _artifactId;
  private final String _version;

  public MavenArtifactDependency(String group, String artifactId, String version)
  {
    super();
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

  public String getVersion()
  {
    return _version;
  }

  /**
   * Two MavenArtifactDependency objects are equal if the group, artifact ID
   * and version are equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if ( o == this )
      return true;

    if ( o instanceof MavenArtifactDependency )
    {
      MavenArtifactDependency d = (MavenArtifactDependency) o;
      // A null group, artifact ID or version on the argument causes a NullPointerException.
      return d.getGroup().equals(getGroup()) && d.getArtifactId().equals(getArtifactId())
          && d.getVersion().equals(getVersion());
    }
    return false;
  }

  /**
   * The hash code is generated from the group and artifact ID. The version is
   * not considered.
   * 
   * @return the hash code.
   */
  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();
    builder.append(getGroup());
    builder.append(getArtifactId());
    return builder.toHashCode();
  }

  @Override
  public String toString()
  {
    return "MavenArtifactDependency [" + ( ( _group != null ) ? "_group=" + _group + ", " : "" )
        + ( ( _artifactId != null ) ? "_artifactId=" + _artifactId + ", " : "" )
        + ( ( _version != null ) ? "_version=" + _version + ", " : "" ) + "]";
  }
}
