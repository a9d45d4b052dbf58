package blackboard.platform.rubric;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads rubric evaluations and associations from grading requests and stores them against
 * attempts and gradable items. The rubric tool installs the helper as an extension
 * ("blackboard.platform.rubricExtractionHelper"); with none installed no item has a rubric and
 * there is nothing to read, store or move.
 */
public interface RubricExtractionHelper
{
  CoreGradedRubricRequest createGradedRubricRequestWithPrefix( HttpServletRequest request, String prefix );

  CoreGradedRubricRequest createGradedRubricRequestForGroupAttemptId( Id gradableItemId, Id groupAttemptId );

  Id persistRubricEvaluation( CoreGradedRubricRequest gradedRubric, Float score, Id evaluationEntityId );

  void persistRubricAssociations( CoreRubricAssociationRequest associationRequest, Id gradableItemId );

  String getRubricEvaluationSetAsJson( Id gradableItemId, Id attemptId );

  /** The context attribute name under which the last persisted evaluation set (JSON) is kept. */
  String getLastPersistedRubricJsonConstant();

  boolean hasAssociatedRubric( Id gradableItemId ) throws KeyNotFoundException, PersistenceException;

  void deleteBaseAssociationEntityByEntityObjectId( Id entityObjectId ) throws PersistenceException;

  void deleteBaseRubricAssociationByEntityObjectId( Id entityObjectId ) throws PersistenceException;

  void reassociateEntityObject( Id fromEntityObjectId, Id toEntityObjectId ) throws KeyNotFoundException,
      PersistenceException;

  public static final class Factory
  {
    public static final String EXTENSION_POINT = "blackboard.platform.rubricExtractionHelper";

    /** The helper used when no rubric tool is installed. */
    private static final RubricExtractionHelper NO_RUBRIC_TOOL = new RubricExtractionHelper()
    {
      public CoreGradedRubricRequest createGradedRubricRequestWithPrefix( HttpServletRequest request, String prefix )
      {
        // Callers must accept a null request and may pass it back to the other methods.
        return null;
      }

      public CoreGradedRubricRequest createGradedRubricRequestForGroupAttemptId( Id gradableItemId, Id groupAttemptId )
      {
        return null;
      }

      public Id persistRubricEvaluation( CoreGradedRubricRequest gradedRubric, Float score, Id evaluationEntityId )
      {
        // Null means no evaluation was stored.
        return null;
      }

      public void persistRubricAssociations( CoreRubricAssociationRequest associationRequest, Id gradableItemId )
      {
      }

      public String getRubricEvaluationSetAsJson( Id gradableItemId, Id attemptId )
      {
        return null;
      }

      public String getLastPersistedRubricJsonConstant()
      {
        // Gives a real attribute name even when no tool is installed, so callers can use the
        // constant without checking for a tool.
        return "lastPersistedRubricJson";
      }

      public boolean hasAssociatedRubric( Id gradableItemId )
      {
        // With no tool no item has a rubric, so callers skip their rubric steps.
        return false;
      }

      // There are no rubric rows to delete or move, so these methods do nothing.
      public void deleteBaseAssociationEntityByEntityObjectId( Id entityObjectId )
      {
      }

      public void deleteBaseRubricAssociationByEntityObjectId( Id entityObjectId )
      {
      }

      public void reassociateEntityObject( Id fromEntityObjectId, Id toEntityObjectId )
      {
      }
    };

    private Factory()
    {
    }

    public static RubricExtractionHelper getInstance()
    {
      Collection<RubricExtractionHelper> helpers = ExtensionRegistryFactory.getInstance().getExtensions( EXTENSION_POINT );
      // A null or empty result gives the no-tool helper. If several helpers are installed, the
      // first one the collection yields is used. The registry is queried on every call.
      return helpers == null || helpers.isEmpty() ? NO_RUBRIC_TOOL : helpers.iterator().next();
    }
  }
}
