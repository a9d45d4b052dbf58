/*
 * Hands every getInstance caller the same LimitedGraderStudentManagerImpl. It is created when the
 * class loads and is not wrapped by TransactionInterfaceFactory.
 */
package blackboard.platform.gradebook2;

import blackboard.platform.gradebook2.impl.LimitedGraderStudentManagerImpl;

/**
 * Factory for {@link LimitedGraderStudentManager}.
 */
public class LimitedGraderStudentManagerFactory {

  private static LimitedGraderStudentManager INSTANCE = new LimitedGraderStudentManagerImpl();

  public static LimitedGraderStudentManager getInstance() {
    return INSTANCE;
  }

}
