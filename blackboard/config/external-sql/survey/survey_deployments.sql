-- Named queries about the deployments of a survey (DeploymentManagerImpl.loadAllDeploymentFromStats).

-- @name find.deployments.survey
SELECT d.pk1 FROM deployment_stats_vw d WHERE d.collection_key = CAST(${param.id} AS varchar)
