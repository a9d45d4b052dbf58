/*
 * Checks SimpleDependencySorter on small artifact lists built by the artifact helper. A chain
 * where app needs lib and lib needs base comes back as app, lib, base, so each artifact precedes
 * what it depends on. Two artifacts that need each other raise CycleDetectedException. A missing
 * dependency throws DependencyException from the default sorter, but with the constructor flag
 * true it is reported as a MissingArtifact issue on the artifact instead.
 */
package blackboard.platform.depend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * The install order puts each artifact after what it depends on; cycles and, unless lenient,
 * missing dependencies fail the sort.
 */
public class SimpleDependencySorterTest
{
  /**
   * Every artifact and dependency uses group g and version 1, so artifacts and dependencies differ
   * only by id.
   */
  private static SimpleArtifact artifact(String id, String... deps)
  {
    SimpleArtifact a = new SimpleArtifact("g", id, new NumericVersion(1));
    for (String d : deps)
    {
      a.getDependencies().add(new SimpleDependency("g", d, new NumericVersion(1), null));
    }
    return a;
  }

  @Test
  public void dependentsComeFirst() throws Exception
  {
    SimpleArtifact app = artifact("app", "lib");
    SimpleArtifact lib = artifact("lib", "base");
    SimpleArtifact base = artifact("base");
    DependencyList<SimpleArtifact> sorted = new SimpleDependencySorter<SimpleArtifact>().sort(Arrays.asList(app, lib, base));
    assertEquals(Arrays.asList(app, lib, base), sorted);
  }

  @Test(expected = CycleDetectedException.class)
  public void cycleIsRefused() throws Exception
  {
    new SimpleDependencySorter<SimpleArtifact>().sort(Arrays.asList(artifact("a", "b"), artifact("b", "a")));
  }

  @Test
  public void missingDependencyFailsUnlessLenient() throws Exception
  {
    SimpleArtifact app = artifact("app", "absent");
    try
    {
      new SimpleDependencySorter<SimpleArtifact>().sort(Arrays.asList(app));
      // fail() throws an AssertionError, which the DependencyException catch does not take, so the
      // test fails if the default sort returns normally.
      fail();
    }
    catch (DependencyException e)
    {
      // expected
    }
    DependencyList<SimpleArtifact> sorted = new SimpleDependencySorter<SimpleArtifact>(true).sort(Arrays.asList(app));
    assertEquals(DependencyList.IssueType.MissingArtifact, sorted.getIssues(app).iterator().next().getType());
  }
}
