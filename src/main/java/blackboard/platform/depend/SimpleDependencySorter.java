package blackboard.platform.depend;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Depth-first topological sort: each Artifact is placed before the Artifacts it depends on, the
 * order in which SimpleDependencyList finds dependents and dependencies and the plug-in rebuild
 * deploys from the end of the list.
 * Corrupt and disabled artifacts are recorded as issues on the list; a missing or out-of-range
 * dependency is recorded too when the sorter is lenient, and fails the sort otherwise.
 */
public class SimpleDependencySorter<T extends Artifact>
implements DependencySorter<T>
{
  private final boolean _lenient;

  public SimpleDependencySorter()
  {
    this(false);
  }

  public SimpleDependencySorter(boolean lenient)
  {
    _lenient = lenient;
  }

  public DependencyList<T> sort(Collection<T> artifacts)
  throws DependencyException
  {
    Map<String, T> byId = new HashMap<String, T>();
    for (T a : artifacts)
    {
      byId.put(SimpleDependencyList.getId(a.getGroup(), a.getArtifactId()), a);
    }
    SimpleDependencyList<T> sorted = new SimpleDependencyList<T>(artifacts.size());
    Set<T> visiting = new HashSet<T>();
    for (T a : artifacts)
    {
      visit(a, byId, visiting, sorted);
    }
    return sorted;
  }

  private void visit(T artifact, Map<String, T> byId, Set<T> visiting, SimpleDependencyList<T> sorted)
  throws DependencyException
  {
    if (sorted.contains(artifact))
    {
      return;
    }
    if (!visiting.add(artifact))
    {
      throw new CycleDetectedException();
    }
    for (Dependency d : artifact.getDependencies())
    {
      T target = byId.get(SimpleDependencyList.getId(d.getGroup(), d.getArtifactId()));
      if (target != null)
      {
        visit(target, byId, visiting, sorted);
      }
    }
    visiting.remove(artifact);
    sorted.add(0, artifact);

    if (artifact.isCorrupt())
    {
      sorted.addIssue(new DependencyList.Issue<T>(artifact, null, DependencyList.IssueType.CorruptArtifact));
    }
    if (artifact.isDisabled())
    {
      sorted.addIssue(new DependencyList.Issue<T>(artifact, null, DependencyList.IssueType.DisabledArtifact));
    }
    for (Dependency d : artifact.getDependencies())
    {
      T target = byId.get(SimpleDependencyList.getId(d.getGroup(), d.getArtifactId()));
      if (target == null)
      {
        if (!d.isOptional())
        {
          addIssue(sorted, artifact, d, DependencyList.IssueType.MissingArtifact);
        }
      }
      else if (d.getMinimumVersion() != null && target.getVersion().compareTo(d.getMinimumVersion()) < 0)
      {
        addIssue(sorted, artifact, d, DependencyList.IssueType.RequiresUpdate);
      }
      else if (d.getMaximumVersion() != null && target.getVersion().compareTo(d.getMaximumVersion()) > 0)
      {
        addIssue(sorted, artifact, d, DependencyList.IssueType.MissingVersion);
      }
    }
  }

  private void addIssue(SimpleDependencyList<T> sorted, T artifact, Dependency d, DependencyList.IssueType type)
  throws DependencyException
  {
    if (!_lenient)
    {
      throw new DependencyException(String.format("%s of %s:%s on %s:%s", type, artifact.getGroup(),
                                                  artifact.getArtifactId(), d.getGroup(), d.getArtifactId()));
    }
    sorted.addIssue(new DependencyList.Issue<T>(artifact, d, type));
  }
}
