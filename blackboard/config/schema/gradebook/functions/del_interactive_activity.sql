-- Takes back one counted activity (activity_type) of a student (course_user_id) on the course's gradebook item with
-- the given linkrefid, from the student's last attempt or its group attempt, and evaluates the item's attempts again
-- (gb_eval_activity_item); transition_fr_needs_grading is Y when the attempt needed grading and no longer does. A
-- missing item, grade, attempt or counted activity raises an error naming it.
CREATE OR REPLACE FUNCTION del_interactive_activity(course_id bigint, linkrefid varchar, course_user_id bigint,
                                                    activity_type varchar, OUT transition_fr_needs_grading char)
AS $$
DECLARE
  v_item bigint;
  v_grade bigint;
  v_attempt bigint;
  v_group_attempt bigint;
  v_before integer;
  v_after integer;
BEGIN
  transition_fr_needs_grading := 'N';
  SELECT gm.pk1 INTO v_item FROM gradebook_main gm
   WHERE gm.crsmain_pk1 = del_interactive_activity.course_id AND gm.linkrefid = del_interactive_activity.linkrefid
   ORDER BY gm.pk1 LIMIT 1;
  IF v_item IS NULL THEN
    RAISE EXCEPTION 'gradebook_main not found';
  END IF;
  SELECT g.pk1, g.last_attempt_pk1 INTO v_grade, v_attempt FROM gradebook_grade g
   WHERE g.gradebook_main_pk1 = v_item AND g.course_users_pk1 = del_interactive_activity.course_user_id
   ORDER BY g.pk1 LIMIT 1;
  IF v_grade IS NULL THEN
    RAISE EXCEPTION 'gradebook_grade not found';
  END IF;
  IF v_attempt IS NULL THEN
    RAISE EXCEPTION 'attempt not found';
  END IF;
  SELECT a.group_attempt_pk1, coalesce(ga.status, a.status) INTO v_group_attempt, v_before
    FROM attempt a LEFT JOIN group_attempt ga ON ga.pk1 = a.group_attempt_pk1 WHERE a.pk1 = v_attempt;

  UPDATE interactive_count c SET count = c.count - 1, date_modified = clock_timestamp()
    FROM interactive_count_col_def d
   WHERE d.pk1 = c.col_def_pk1 AND d.gradebook_main_pk1 = v_item AND d.activity_type = del_interactive_activity.activity_type
     AND ((v_group_attempt IS NULL AND c.attempt_pk1 = v_attempt) OR c.group_attempt_pk1 = v_group_attempt)
     AND c.count > 0;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'activity counter not found';
  END IF;

  PERFORM gb_eval_activity_item(v_item);
  SELECT coalesce(ga.status, a.status) INTO v_after
    FROM attempt a LEFT JOIN group_attempt ga ON ga.pk1 = a.group_attempt_pk1 WHERE a.pk1 = v_attempt;
  IF v_before IN (6, 9) AND coalesce(v_after, 0) NOT IN (6, 9) THEN
    transition_fr_needs_grading := 'Y';
  END IF;
END;
$$ LANGUAGE plpgsql
