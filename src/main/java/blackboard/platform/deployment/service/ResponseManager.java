/*
 * Offers a single read: the responses of one deployment in a given status, loaded over the
 * caller's connection.
 */
package blackboard.platform.deployment.service;

import blackboard.persist.Id;
import blackboard.platform.deployment.Response;

import java.sql.Connection;
import java.util.List;

/**
 * Reads the responses of deployments.
 */
public interface ResponseManager
{
  List<Response> getResponses(Id deploymentId, Response.Status status, Connection con);
}
