package blackboard.platform.depend;

import java.util.Collection;

/**
 * Provides a facility for topologically sorting Artifacts based on their
 * inter-dependencies.
 * 
 */
public interface DependencySorter<T extends Artifact>
{
  /**
   * Sorts the given Collection and returns a properly sorted List.
   * 
   * @param artifacts
   *          the artifacts
   * @return the sorted artifacts
   * @throws CycleDetectedException
   *           if the sort encountered cyclic dependencies.
   * @throws DependencyException
   *           for other problems encountered while sorting.
   */
  DependencyList<T> sort(Collection<T> artifacts)
  throws DependencyException;
}
