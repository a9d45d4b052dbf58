/*
 * Exposes the child gradings and running flag of list-based gradings such as MaxMinGrading and
 * SumAverageGrading.
 */
package blackboard.platform.gradebook2.cumulative;

import java.util.List;

public interface RunningBareElementGrading
{
  public List<CumulativeGrading> getElements();

  public boolean isRunning();
}
