-- Named queries of observers (parent accounts); values are bound parameters.

-- @name observer.courses_for_tool_and_user
-- Courses of the observee that let observers in, with the tool's observer mask and the service
-- level (C course, O organization); the caller checks the mask against the service level.
SELECT cm.pk1, a.allow_observer_mask, cm.service_level
  FROM course_users cu
  JOIN course_main cm ON cm.pk1 = cu.crsmain_pk1
  JOIN application a ON a.application = ${param.application}
 WHERE cu.users_pk1 = ${param.observee_id}
   AND cu.row_status = 0
   AND cm.allow_observer_ind = 'Y'
