/*
 * Adapts a Grade Center gradable item for rubric associations: the constructor loads the item by
 * id, pushPointsToEntity saves new points back through the gradebook manager, and viewing
 * evaluations is refused for anonymously graded items.
 */
package blackboard.platform.gradebook2;

import blackboard.data.rubric.BaseAssociatedEntityDisplayLoader;
import blackboard.persist.Id;
import blackboard.platform.log.LogServiceFactory;

/**
 * Grade Center AssociatedEntityDisplayLoader for Rubric Associations
 *
 *
 */
public class GbAssociatedEntityDisplayLoader extends BaseAssociatedEntityDisplayLoader
{
  private GradableItem _gradableItem;

  public GbAssociatedEntityDisplayLoader(Id id)
  {
    // Any load failure is only logged, which leaves the item null; the other methods assume the
    // load succeeded.
    try
    {
      _gradableItem = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getGradebookItem(id);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to init gradableItem.  Id was " + id, e);
    }
  }

  @Override
  public void pushPointsToEntity(String newPoints) throws Exception
  {
    _gradableItem.setPoints(new Double(newPoints));

    GradebookManager gradebookManager = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    gradebookManager.persistGradebookItem(_gradableItem);
  }

  @Override
  public boolean allowsViewingEvaluations()
  {
    return !_gradableItem.isAnonymousGrading();
  }

}
