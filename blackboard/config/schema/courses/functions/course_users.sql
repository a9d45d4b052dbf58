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
/
-- Sets the row status (and its cached copy) of a membership, given by id or by user and course.
CREATE OR REPLACE FUNCTION course_user_cache(p_course_users_pk1 bigint, p_users_pk1 bigint, p_crsmain_pk1 bigint, p_row_status int, p_row_status_cache int) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status = COALESCE(p_row_status, cu.row_status), row_status_cache = p_row_status_cache
   WHERE cu.pk1 = p_course_users_pk1 OR (cu.users_pk1 = p_users_pk1 AND cu.crsmain_pk1 = p_crsmain_pk1);
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION course_user_uncache(p_users_pk1 bigint, p_crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status_cache = 0 WHERE cu.users_pk1 = p_users_pk1 AND cu.crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION course_users_cache_all(p_crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status_cache = cu.row_status WHERE cu.crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION course_users_uncache_all(p_crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status_cache = 0 WHERE cu.crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql
/
-- A disabled course disables its memberships (row_status_crs_disable 2), enabling it clears that.
CREATE OR REPLACE FUNCTION course_users_crs_disabled(p_crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status_crs_disable = 2 WHERE cu.crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION course_users_crs_enabled(p_crsmain_pk1 bigint) RETURNS void AS $$
BEGIN
  UPDATE course_users cu SET row_status_crs_disable = 0 WHERE cu.crsmain_pk1 = p_crsmain_pk1;
END;
$$ LANGUAGE plpgsql
/
-- Moves a membership in the order of its user's course list (display_order).
CREATE OR REPLACE FUNCTION reposition_course_memberships(course_users_pk1 bigint, new_position int) RETURNS void AS $$
DECLARE
  v_user bigint;
BEGIN
  SELECT cu.users_pk1 INTO v_user FROM course_users cu WHERE cu.pk1 = reposition_course_memberships.course_users_pk1;
  UPDATE course_users t SET display_order = o.rn
    FROM (SELECT s.pk1, row_number() OVER (ORDER BY s.display_order, s.pk1)
                 + CASE WHEN row_number() OVER (ORDER BY s.display_order, s.pk1) >= reposition_course_memberships.new_position THEN 1 ELSE 0 END AS rn
            FROM course_users s WHERE s.users_pk1 = v_user AND s.pk1 <> reposition_course_memberships.course_users_pk1) o
   WHERE t.pk1 = o.pk1;
  UPDATE course_users t SET display_order = reposition_course_memberships.new_position WHERE t.pk1 = reposition_course_memberships.course_users_pk1;
END;
$$ LANGUAGE plpgsql
/
