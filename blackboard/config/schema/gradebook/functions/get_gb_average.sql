-- The class average of a grade center column (gradebook_main pk1): the mean score of its students' grades that
-- have one, a manual grade (override) taking the place of the counted attempt's score as in the grade center;
-- exempt grades are left out.
CREATE OR REPLACE FUNCTION get_gb_average(item_pk1 bigint) RETURNS float AS $$
BEGIN
  RETURN (SELECT avg(CASE WHEN v.manual_grade IS NOT NULL THEN v.manual_score ELSE v.attempt_score END)
            FROM gb2_score_and_attempt_vw v JOIN course_users cu ON cu.pk1 = v.course_users_pk1
           WHERE v.gradebook_main_pk1 = item_pk1 AND cu.role = 'S' AND coalesce(v.exempt_ind, 'N') = 'N');
END;
$$ LANGUAGE plpgsql STABLE
