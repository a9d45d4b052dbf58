/*
 * Adds to ResponseManager's read access the writes made over a deployment's life: creating
 * responses from recipient lists or from criteria, and deleting them. Every method takes a JDBC
 * Connection from the caller, so the work runs on the connection the caller's own work uses.
 */
package blackboard.platform.deployment.service;

import blackboard.persist.Id;
import blackboard.platform.deployment.DeployableInstrument;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.deployment.Response;

import java.sql.Connection;
import java.util.List;

/**
 * Creates and removes the responses of a deployment when it starts, gets recipients or is removed.
 */
public interface InternalResponseManager
extends ResponseManager
{
  /**
   * Takes the current and the previous recipient-list ids, plus a duplication tolerance and
   * deployment options that only this advanced-list variant receives.
   */
  List<Response> createResponsesForAdvancedMLs(Deployment deployment, List<Id> matListIds, List<Id> previousMatListIds,
                                               DeployableInstrument.DuplicationTolerance tolerance,
                                               DeployableInstrument.DeploymentOptions[] options, Connection con);

  List<Response> createResponsesForEMailMLs(Deployment deployment, List<Id> matListIds, List<Id> previousMatListIds,
                                            Connection con);

  List<Response> createResponsesForCriteria(Deployment deployment, Connection con);

  void deleteResponses(Deployment deployment, Connection con);

  void deleteUnusedResponses(Id deploymentId, Connection con);
}
