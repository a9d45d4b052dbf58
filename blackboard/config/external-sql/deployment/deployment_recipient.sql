-- Named queries about the recipients of a deployment (DeploymentManagerImpl).

-- @name used_institution_roles
SELECT $map.getColumns("r") FROM $map.getTable("r")
 WHERE r.pk1 IN (SELECT c.institution_roles_pk1 FROM deployment_criteria c WHERE c.deployment_pk1 = ${param.deploymentId})
