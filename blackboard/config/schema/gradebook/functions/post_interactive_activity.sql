-- Counts one activity (activity_type) of a student (course_user_id) on the course's gradebook item with the given
-- linkrefid, if the item counts activities of that type: on the student's last attempt (a new grade and an attempt in
-- progress when the student has none), or on its group attempt. A graded attempt (7) is in progress again (8). The
-- item's attempts are then evaluated (gb_eval_activity_item); transition_to_needs_grading is Y when this activity
-- brought the attempt to need grading.
CREATE OR REPLACE FUNCTION post_interactive_activity(course_id bigint, linkrefid varchar, course_user_id bigint,
                                                     activity_type varchar, OUT transition_to_needs_grading char)
AS $$
DECLARE
  v_item bigint;
  v_col_def bigint;
  v_grade bigint;
  v_attempt bigint;
  v_group_attempt bigint;
  v_before integer;
  v_after integer;
BEGIN
  transition_to_needs_grading := 'N';
  SELECT gm.pk1 INTO v_item FROM gradebook_main gm
   WHERE gm.crsmain_pk1 = post_interactive_activity.course_id AND gm.linkrefid = post_interactive_activity.linkrefid
   ORDER BY gm.pk1 LIMIT 1;
  IF v_item IS NULL THEN
    RAISE EXCEPTION 'gradebook_main not found';
  END IF;
  SELECT d.pk1 INTO v_col_def FROM interactive_count_col_def d
   WHERE d.gradebook_main_pk1 = v_item AND d.activity_type = post_interactive_activity.activity_type
   ORDER BY d.pk1 LIMIT 1;
  IF v_col_def IS NULL THEN
    RETURN;
  END IF;

  SELECT g.pk1, g.last_attempt_pk1 INTO v_grade, v_attempt FROM gradebook_grade g
   WHERE g.gradebook_main_pk1 = v_item AND g.course_users_pk1 = post_interactive_activity.course_user_id
   ORDER BY g.pk1 LIMIT 1;
  IF v_grade IS NULL THEN
    v_grade := gradebook_grade_cr(gradebook_main_pk1 => v_item, course_users_pk1 => post_interactive_activity.course_user_id,
                                  exempt_attempt_ind => 'N', status => 1, exempt_ind => 'N', excluded_ind => 'N');
  END IF;
  IF v_attempt IS NULL THEN
    v_attempt := attempt_cr(score => 0, status => 3, gradebook_grade_pk1 => v_grade, comment_public_ind => 'Y',
                            attempt_date => clock_timestamp()::timestamp, exempt_ind => 'N', override_ind => 'N');
    PERFORM update_gradebook_grade(v_attempt, v_grade);
  END IF;
  SELECT a.group_attempt_pk1, coalesce(ga.status, a.status) INTO v_group_attempt, v_before
    FROM attempt a LEFT JOIN group_attempt ga ON ga.pk1 = a.group_attempt_pk1 WHERE a.pk1 = v_attempt;

  UPDATE interactive_count c SET count = coalesce(c.count, 0) + 1, date_modified = clock_timestamp()
   WHERE c.col_def_pk1 = v_col_def
     AND ((v_group_attempt IS NULL AND c.attempt_pk1 = v_attempt) OR c.group_attempt_pk1 = v_group_attempt);
  IF NOT FOUND THEN
    INSERT INTO interactive_count (pk1, col_def_pk1, attempt_pk1, group_attempt_pk1, count, date_modified)
    VALUES (nextval('interactive_count_seq'), v_col_def, CASE WHEN v_group_attempt IS NULL THEN v_attempt END,
            v_group_attempt, 1, clock_timestamp());
  END IF;
  IF v_before = 7 THEN
    UPDATE attempt a SET status = 8 WHERE a.pk1 = v_attempt AND v_group_attempt IS NULL;
    UPDATE group_attempt ga SET status = 8 WHERE ga.pk1 = v_group_attempt;
    UPDATE gradebook_grade g SET status = g.status WHERE g.pk1 = v_grade;
  END IF;

  PERFORM gb_eval_activity_item(v_item);
  SELECT coalesce(ga.status, a.status) INTO v_after
    FROM attempt a LEFT JOIN group_attempt ga ON ga.pk1 = a.group_attempt_pk1 WHERE a.pk1 = v_attempt;
  IF v_after IN (6, 9) AND coalesce(v_before, 0) NOT IN (6, 9) THEN
    transition_to_needs_grading := 'Y';
  END IF;
END;
$$ LANGUAGE plpgsql
