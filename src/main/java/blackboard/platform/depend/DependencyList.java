package blackboard.platform.depend;

import java.util.List;
import java.util.Set;

/**
 * An ordered list of Artifacts (and related info) such that each Artifact
 * appears after its dependents. An Artifact must appear in the list only once.
 * Also is a holder for issues related to Artifacts in the list.
 * 
 */
public interface DependencyList<E extends Artifact>
extends List<E>
{
  /**
   * A code to identify issues that may apply to elements in a
   * <code>DependencyList</code>.
   * 
   * <dl>
   *   <dt>CorruptArtifact</dt>
   *   <dd>The artifact is marked as corrupt.</dd>
   *   <dt>DisabledArtifact</dt>
   *   <dd>The artifact is disabled.</dd>
   *   <dt>MissingArtifact</dt>
   *   <dd>The artifact depends on another artifact that is not
   *   present.</dd>
   *   <dt>MissingVersion</dt>
   *   <dd>The artifact depends on another artifact, but an incompatible version
   *   of that artifact is either installed or is not going to be installed.</dd>
   *   <dt>RequiresDowngrade</dt>
   *   <dd>The artifact must be either unregistered or downgraded to work with
   *   another artifact depending on an obsolete version.</dd>
   *   <dt>RequiresUpdate</dt>
   *   <dd>The artifact must be upgraded to work with another artifact
   *   depending on the new version.</dd>
   * </dl>
   */
  public enum IssueType
  { CorruptArtifact, DisabledArtifact, MissingArtifact, MissingVersion, RequiresDowngrade, RequiresUpdate }

  /**
   * An issue affecting an Artifact, of a given <code>IssueType</code> and
   * optionally tied to one of the Artifact's dependencies.
   * 
   * @param <T>
   *          the artifact type
   */
  public static class Issue<T extends Artifact>
  {
    private final T _artifact;
    private final Dependency _dependency;
    private final IssueType _type;

    /**
     * Constructor.
     * 
     * @param artifact
     *          the artifact
     * @param dep
     *          the dependency, or null
     * @param type
     *          the type
     */
    public Issue(final T artifact, final Dependency dep, final IssueType type)
    {
      _artifact = artifact;
      _dependency = dep;
      _type = type;
    }

    /**
     * Returns the artifact affected by the issue.
     * 
     * @return the artifact.
     */
    public T getArtifact()
    {
      return _artifact;
    }

    /**
     * If the issue relates to the artifact dependency conditions, then this
     * will be the dependency in question. Otherwise this may be null.
     * 
     * @return the dependency
     */
    public Dependency getDependency()
    {
      return _dependency;
    }

    /**
     * Returns the issue type.
     * 
     * @return the issue type.
     */
    public IssueType getType()
    {
      return _type;
    }
  }

  /**
   * Returns a list of issues associated with the given Artifact. If the given
   * artifact has no issues, returns an empty set.
   * 
   * @throws IllegalArgumentException
   *           if <code>artifact</code> is not in this dependency list
   * @param artifact
   *          the artifact
   * @return the issues
   */
  Set<Issue<E>> getIssues(E artifact);

  /**
   * Equivalent to <code>subList(artifact, true)</code>.
   * 
   * @param artifact
   *          the element of interest.
   * @return the list of Artifacts that depend on <code>artifact</code>.
   * @throws IllegalArgumentException
   *           if <code>artifact</code> is not the list
   */
  DependencyList<E> subList(E artifact);

  /**
   * Returns a sub-list of Artifacts related to the given <code>artifact</code>
   * through dependencies. If <code>inbound</code>, the returned list will
   * contain Artifacts depending on <code>artifact</code>. Otherwise the
   * returned list will contain the Artifacts that <code>artifact</code>
   * depends on.
   * 
   * @param artifact
   *          the element of interest.
   * @param inbound
   *          whether dependents or dependencies of <code>artifact</code> are
   *          computed.
   * @return the list of related Artifacts.
   * @throws IllegalArgumentException
   *           if <code>artifact</code> is not the list
   */
  DependencyList<E> subList(E artifact, boolean inbound);
}
