package blackboard.platform.depend;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Default implementation of the Dependency interface.
 * 
 */
public class SimpleDependency
implements Dependency
{
  private final String _group;
  private final String _artifactId;
  private final Version _minimumVersion;
  private final Version _maximumVersion;
  private final boolean _optional;

  /**
   * Constructor.
   * 
   * @param group
   *          the group
   * @param artifactId
   *          the artifact ID
   * @param min
   *          the minimum version or null
   * @param max
   *          the maximum version or null
   */
  public SimpleDependency(String group, String artifactId, Version min, Version max)
  {
    // Dependencies created with this constructor are required, not optional.
    this(group, artifactId, min, max, false);
  }

  /**
   * Constructor.
   * 
   * @param group
   *          the group
   * @param artifactId
   *          the artifact ID
   * @param min
   *          the minimum version or null
   * @param max
   *          the maximum version or null
   * @param optional
   *          is the dependency optional
   */
  public SimpleDependency(String group, String artifactId, Version min, Version max, boolean optional)
  {
    _group = group;
    _artifactId = artifactId;
    _minimumVersion = min;
    _maximumVersion = max;
    _optional = optional;
  }

  public String getArtifactId()
  {
    return _artifactId;
  }

  public Version getMinimumVersion()
  {
    return _minimumVersion;
  }

  public Version getMaximumVersion()
  {
    return _maximumVersion;
  }

  public String getGroup()
  {
    return _group;
  }

  public boolean isOptional()
  {
    return _optional;
  }

  /**
   * Version bounds and the optional flag are ignored, so a HashSet keeps only one dependency per
   * group and artifact ID.
   */
  @Override
  public boolean equals(Object o)
  {
    if(o == this)
      return true;

    if(o instanceof Dependency)
    {
      Dependency d = (Dependency)o;
      return d.getGroup().equals( getGroup() ) && d.getArtifactId().equals( getArtifactId() );
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();
    builder.append( getGroup() );
    builder.append( getArtifactId() );
    return builder.toHashCode();
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append( "SimpleDependency [" );
    builder.append( ( _group != null ) ? "_group=" + _group + ", " : "" );
    builder.append( ( _artifactId != null ) ? "_artifactId=" + _artifactId + ", " : "" );
    builder.append( ( _minimumVersion != null ) ? "_minimumVersion=" + _minimumVersion + ", " : "" );
    builder.append( ( _maximumVersion != null ) ? "_maximumVersion=" + _maximumVersion + ", " : "" );
    builder.append( "_optional=" );
    builder.append( _optional );
    builder.append( "]" );
    return builder.toString();
  }
}
