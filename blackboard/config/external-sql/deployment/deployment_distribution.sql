-- Named queries of the deployment loader (blackboard.platform.deployment.service.impl.DeploymentDbLoaderImpl):
-- deployments released to a course, i.e. started, not ended, and aimed at the course by a criterion.

-- @name released_deployments_by_course
SELECT d.pk1, d.instrument_type, d.collection_key FROM deployment d
 WHERE d.status = 'DP' AND (d.start_date IS NULL OR d.start_date <= ${param.now})
   AND (d.end_date IS NULL OR d.end_date > ${param.now})
   AND d.pk1 IN (SELECT c.deployment_pk1 FROM deployment_criteria c WHERE c.crsmain_pk1 = ${param.course_id})

-- @name released_deployments_by_course_and_key
SELECT d.pk1, d.name, d.status, d.start_date, d.end_date, d.scheduled_start_date, d.scheduled_end_date,
       d.is_email_deploy, d.dtmodified, d.course_deployment_ind, d.org_deployment_ind, d.user_deployment_ind,
       d.response_count
  FROM deployment_stats_vw d
 WHERE d.collection_key = ${param.collectionKey} AND d.status <> 'CR'
   AND (d.start_date IS NULL OR d.start_date <= ${param.now})
   AND d.pk1 IN (SELECT c.deployment_pk1 FROM deployment_criteria c WHERE c.crsmain_pk1 = ${param.course_id})
