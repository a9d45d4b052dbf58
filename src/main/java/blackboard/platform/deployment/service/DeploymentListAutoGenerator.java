package blackboard.platform.deployment.service;

import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.listmanager.MaterializedList;

import java.sql.Connection;
import java.util.List;

/**
 * Builds the recipient lists of a deployment: one per context, or one from uploaded e-mail files.
 */
public interface DeploymentListAutoGenerator
{
  /**
   * Extension id that DeploymentListAutoGeneratorFactory looks the generator up by. Changing it
   * changes which registered extension the factory finds.
   */
  String EXTENSION_POINT = "blackboard.platform.deploymentListAutoGenerator";

  List<MaterializedList> generateContextLists(Deployment deployment, Connection con) throws PersistenceException;

  MaterializedList generateEmailList(String name, List<BbFile> files, Connection con)
      throws PersistenceException, ValidationException;
}
