package blackboard.data.rubric;

/**
 * Gives a rubric association the display values of the entity it is associated with, and pushes
 * changed points back to that entity.
 */
public interface AssociatedEntityDisplayLoader
{
  String getName();

  String getEditUrl();

  String getTypeName();

  /**
   * Points travel as text in both directions, and any failure of the push comes out as a checked
   * Exception.
   */
  String getPointsPossible();

  void pushPointsToEntity( String newPoints ) throws Exception;

  boolean allowsViewingEvaluations();
}
