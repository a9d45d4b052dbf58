package blackboard.platform.depend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Default implementation of the DependencyList interface.
 * 
 * @NotThreadSafe
 * 
 */
public class SimpleDependencyList<E extends Artifact>
extends ArrayList<E>
implements DependencyList<E>
{
  private static final long serialVersionUID = -731069701812264575L;
  /**
   * Issues are keyed by Artifact equality, so different versions of the same group and artifact ID
   * share one issue set.
   */
  private final HashMap<E, Set<DependencyList.Issue<E>>> _issueMap =
      new HashMap<E, Set<DependencyList.Issue<E>>>();

  /**
   * Constructor.
   */
  public SimpleDependencyList()
  {
    super();
  }

  /**
   * Constructor.
   * 
   * @param size
   *          the size.
   */
  public SimpleDependencyList(int size)
  {
    super(size);
  }

  /**
   * Creates and stores an empty set on first access, so even a read adds a map entry.
   */
  private Set<DependencyList.Issue<E>> getIssueSet(E artifact)
  {
    Set<DependencyList.Issue<E>> issues = _issueMap.get(artifact);
    if (issues == null)
    {
      issues = new HashSet<DependencyList.Issue<E>>();
      _issueMap.put(artifact, issues);
    }

    return issues;
  }

  public Set<Issue<E>> getIssues(E artifact)
  {
    // The membership check uses Artifact equality, so any version of a listed artifact is
    // accepted.
    if (!contains(artifact))
    {
      throw new IllegalArgumentException(String
          .format("Artifact %s is not in this dependency list.", artifact));
    }
    return Collections.unmodifiableSet(getIssueSet(artifact));
  }

  /**
   * Records an issue against the issue's artifact.
   */
  public void addIssue(DependencyList.Issue<E> issue)
  {
    getIssueSet(issue.getArtifact()).add(issue);
  }

  private String getUniqueId(E artifact)
  {
    return getId(artifact.getGroup(), artifact.getArtifactId());
  }

  private String getUniqueId(Dependency d)
  {
    return getId(d.getGroup(), d.getArtifactId());
  }

  /**
   * @param group
   *          the artifact group
   * @param artifactId
   *          the artifact ID
   * @return the id in the form <code>group:artifactId</code>
   */
  static String getId(String group, String artifactId)
  {
    // For example, group "g" and artifact ID "a" give "g:a". A null part appears as "null".
    StringBuilder nodeId = new StringBuilder();
    nodeId.append(group).append(":").append(artifactId).toString();
    return nodeId.toString();
  }

  /**
   * {@inheritDoc}
   */
  public DependencyList<E> subList(E artifact)
  {
    return subList(artifact, true);
  }

  /**
   * {@inheritDoc}
   */
  public DependencyList<E> subList(E artifact, boolean inbound)
  {
    if (inbound)
    {
      return getInboundSubList(artifact);
    }

    return getOutboundSubList(artifact);
  }

  /**
   * Calculate a new list of Artifacts that depend on <code>artifact</code> by
   * walking the list upwards from where artifact occurs, adding each Artifact
   * that depends on <code>artifact</code> or on an Artifact already added to
   * the output.
   * 
   * @param artifact
   *          the Artifact on which the resulting list shall depend.
   * @return the sub-list.
   */
  private DependencyList<E> getInboundSubList(E artifact)
  {
    int index = indexOf(artifact);
    if (index == -1)
    {
      throw new IllegalArgumentException(String
          .format("Artifact %s is not in this dependency list.", artifact));
    }

    // The iterator starts just before the artifact itself, so the artifact is never included in
    // its own sub-list.
    ListIterator<E> iter = listIterator(index);
    SimpleDependencyList<E> dependents = new SimpleDependencyList<E>(size());

    List<String> depIds = new ArrayList<String>(size());
    depIds.add(getUniqueId(artifact));

    // This works because the list is ordered so that dependents appear before their dependencies.
    // Walking toward the front therefore finds every transitive dependent after the dependencies
    // it points at.
    while (iter.hasPrevious())
    {
      E prev = iter.previous();
      for (Dependency d : prev.getDependencies())
      {
        if (depIds.contains(getUniqueId(d)))
        {
          // Inserting at the front keeps the sub-list in the same dependency order as this list.
          dependents.add(0, prev);
          // The sub-list shares the same issue set objects, so issues added through either list
          // are visible in both.
          dependents._issueMap.put(prev, getIssueSet(prev));

          depIds.add(getUniqueId(prev));
          break;
        }
      }
    }

    return dependents;
  }

  /**
   * Calculate a new list of Artifacts that <code>artifact</code> depends on by
   * walking the list downwards from where artifact occurs, adding each
   * Artifact that is a dependency of <code>artifact</code> or of an Artifact
   * already added to the output.
   * 
   * @param artifact
   *          the Artifact whose dependencies are collected.
   * @return the sub-list.
   */
  private DependencyList<E> getOutboundSubList(E artifact)
  {
    int index = indexOf(artifact);
    if (index == -1)
    {
      throw new IllegalArgumentException(String
          .format("Artifact %s is not in this dependency list.", artifact));
    }

    // listIterator(index) returns the artifact itself first, but it is added only if it appears
    // among its own dependency IDs.
    ListIterator<E> iter = listIterator(index);
    SimpleDependencyList<E> dependents = new SimpleDependencyList<E>(size());

    List<String> depIds = new ArrayList<String>(size());
    for (Dependency d : artifact.getDependencies())
    {
      depIds.add(getUniqueId(d));
    }

    while (iter.hasNext())
    {
      E next = iter.next();
      if (depIds.contains(getUniqueId(next)))
      {
        dependents.add(next);
        dependents._issueMap.put(next, getIssueSet(next));

        for (Dependency d : next.getDependencies())
        {
          // IDs may be added more than once; contains() still works, at the cost of a longer
          // linear scan.
          depIds.add(getUniqueId(d));
        }
      }
    }

    return dependents;
  }
}
