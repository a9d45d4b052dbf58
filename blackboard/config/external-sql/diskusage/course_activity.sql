-- Courses by recent activity of their members (blackboard.platform.course.DiskUsageTask): the
-- course ids of courses whose members accessed them within the last N days, or not.

-- @name diskusage.course_active_within_N_days
SELECT c.course_id FROM course_main c
 WHERE EXISTS (SELECT 1 FROM course_users cu WHERE cu.crsmain_pk1 = c.pk1
                  AND cu.last_access_date >= localtimestamp - (${param.num_of_days} * INTERVAL '1 day'))
 ORDER BY c.course_id

-- @name diskusage.course_inactive_within_N_days
SELECT c.course_id FROM course_main c
 WHERE NOT EXISTS (SELECT 1 FROM course_users cu WHERE cu.crsmain_pk1 = c.pk1
                      AND cu.last_access_date >= localtimestamp - (${param.num_of_days} * INTERVAL '1 day'))
 ORDER BY c.course_id
