-- The courses whose members responded to a deployment, one row per deployment and course (its id is
-- the first response's).
CREATE OR REPLACE VIEW deployment_response_crs_vw AS
SELECT r.deployment_pk1, cm.course_name, cm.course_id, cm.batch_uid, cm.pk1 AS crsmain_pk1, cm.service_level, min(r.pk1) AS pk1
  FROM deployment_response r
  JOIN course_main cm ON cm.pk1 = r.crsmain_pk1
 GROUP BY r.deployment_pk1, cm.pk1, cm.course_name, cm.course_id, cm.batch_uid, cm.service_level
