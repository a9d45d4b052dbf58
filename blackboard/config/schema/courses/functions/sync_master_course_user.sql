-- Memberships of cross-listed courses: a member of a child course is also kept, as a cached row
-- (child_crsmain_pk1 set), in the master course.
CREATE OR REPLACE FUNCTION sync_master_course_user(p_course_users_pk1 bigint, p_child_crsmain_pk1 bigint, p_master_crsmain_pk1 bigint) RETURNS void AS $$
DECLARE
  v_cu course_users%ROWTYPE;
  v_master bigint;
BEGIN
  SELECT * INTO v_cu FROM course_users cu WHERE cu.pk1 = p_course_users_pk1;
  IF NOT FOUND THEN
    RETURN;
  END IF;
  v_master := COALESCE(p_master_crsmain_pk1,
    (SELECT cc.crsmain_parent_pk1 FROM course_course cc WHERE cc.crsmain_pk1 = COALESCE(p_child_crsmain_pk1, v_cu.crsmain_pk1)));
  IF v_master IS NULL THEN
    RETURN;
  END IF;
  UPDATE course_users m SET role = v_cu.role, available_ind = v_cu.available_ind, row_status = v_cu.row_status,
         child_crsmain_pk1 = v_cu.crsmain_pk1, dtmodified = clock_timestamp()
   WHERE m.crsmain_pk1 = v_master AND m.users_pk1 = v_cu.users_pk1;
  IF NOT FOUND THEN
    INSERT INTO course_users (pk1, crsmain_pk1, users_pk1, role, available_ind, row_status, row_status_cache,
                              child_crsmain_pk1, enrollment_date, dtmodified, data_src_pk1, receive_email_ind, roster_ind)
    VALUES (nextval('course_users_seq'), v_master, v_cu.users_pk1, v_cu.role, v_cu.available_ind, v_cu.row_status, 0,
            v_cu.crsmain_pk1, v_cu.enrollment_date, clock_timestamp(), v_cu.data_src_pk1, v_cu.receive_email_ind, v_cu.roster_ind);
  END IF;
END;
$$ LANGUAGE plpgsql
