package blackboard.platform.goal;

import blackboard.base.IFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.extension.util.ExtensionIFactory;

import java.util.List;

/**
 * Extension interface to encode external goal data.
 * <p/>
 * Some examples of what goal data you could encode:<br>
 * Objective<br>
 * Certifications<br>
 * PTE framework<br>
 * Subject area<br>
 * Grade level<br>
 * Accreditation<br>
 * etc<br>
 */
public interface AlignmentManagerExtension
{

  /**
   * The Extension extension point identifier for AlignmentManagerExtension implementations.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.alignmentManagerExtension";

  /**
   * The factory for obtaining the current AlignmentManagerExtension
   */
  public static final IFactory<AlignmentManagerExtension> Factory =
      ExtensionIFactory.getFactory(
          AlignmentManagerExtension.class,
          EXTENSION_POINT,
          true);

  /**
   * Save goal alignments.
   *
   * @param alignmentIdentifier alignment id to save goal alignments to
   * @param alignmentList       list of goal alignment data
   * @throws KeyNotFoundException        if the alignmentId is invalid
   * @throws PersistenceRuntimeException thrown upon any persistence error
   */
  public void saveGoalAlignments(Id alignmentIdentifier, List<? extends GoalAlignmentData> alignmentList)
      throws KeyNotFoundException, PersistenceRuntimeException;
}
