-- Named queries run when a course is restored (DeploymentManagerImpl.mapCriteriaToCourse): course
-- criteria that name the course by its batch uid point at the restored course again.

-- @name restore.criteria
UPDATE deployment_criteria SET crsmain_pk1 = ${param.course_pk1}
 WHERE ref_type = 'Course' AND ref_uid = (SELECT batch_uid FROM course_main WHERE pk1 = ${param.course_pk1})
