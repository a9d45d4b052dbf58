-- Deletes a row of course_users by its key, or a course's rows (crsmain_pk1), only the user's one if users_pk1 is
-- given, with the rows that depend on them.
CREATE OR REPLACE FUNCTION course_users_rm(p1 bigint DEFAULT NULL, modifier_pk1 bigint DEFAULT NULL, modifier_ip text DEFAULT NULL,
                                           crsmain_pk1 bigint DEFAULT NULL, users_pk1 bigint DEFAULT NULL) RETURNS void AS $$
DECLARE
  v_ids bigint[];
BEGIN
  SELECT array_agg(t.pk1) INTO v_ids FROM course_users t
   WHERE t.pk1 = course_users_rm.p1
      OR (t.crsmain_pk1 = course_users_rm.crsmain_pk1 AND (course_users_rm.users_pk1 IS NULL OR t.users_pk1 = course_users_rm.users_pk1));
  DELETE FROM group_users WHERE course_users_pk1 = ANY(v_ids);
  DELETE FROM course_users_uid WHERE course_users_pk1 = ANY(v_ids);
  DELETE FROM course_content_users WHERE course_users_pk1 = ANY(v_ids);
  DELETE FROM course_users t WHERE t.pk1 = ANY(v_ids);
END;
$$ LANGUAGE plpgsql
