-- Named queries of the grade center (blackboard.platform.gradebook2.impl); values are bound parameters.

-- @name gradebook.get_max_item_position
SELECT coalesce(max(m.position), 0) FROM gradebook_main m WHERE m.crsmain_pk1 = ${param.course_id}

-- @name gradebook.get_max_period_position
SELECT coalesce(max(p.position), 0) FROM gradebook_grading_period p WHERE p.crsmain_pk1 = ${param.course_id}

-- @name gradebook.get_schemas_with_inuse
SELECT $map.getColumns("gs"),
       (SELECT count(*) FROM gradebook_main m WHERE m.gradebook_translator_pk1 = gs.pk1 OR m.secondary_translator_pk1 = gs.pk1) AS inuse
  FROM $map.getTable("gs") WHERE gs.crsmain_pk1 = ${param.crsmain_pk1} AND (${param.version} <= 0 OR gs.version > ${param.version}) ORDER BY gs.pk1

-- @name gradebook.get_schemas_names_in_course
SELECT gs.title FROM gradebook_translator gs WHERE gs.crsmain_pk1 = ${param.crsmain_pk1} AND gs.title LIKE ${param.title}

-- @name gradebook.get_custom_view_ids
SELECT v.pk1 FROM gradebook_custom_view v WHERE v.crsmain_pk1 = ${param.course_id}

-- @name gradebook.get_all_grades
SELECT v.pk1, v.gradebook_main_pk1, v.grading_term_pk1, v.course_users_pk1, v.attempt_pk1, v.status, v.attempt_status,
       v.attempt_score, v.attempt_grade, v.last_attempt_date, v.last_graded_date, v.manual_score, v.manual_grade,
       v.last_override_date, coalesce(v.exempt_ind, 'N'), coalesce(v.excluded_ind, 'N'), coalesce(v.exempt_attempt_ind, 'N'),
       CASE WHEN v.num_attempts > 1 THEN 'M' WHEN v.num_attempts = 1 THEN 'S' ELSE 'N' END, v.version, 'Y',
       v.graded_anonymously_ind, v.pending_manual_score, v.pending_manual_grade,
#if( $include_ready_to_post )
       v.ready_to_post_ind,
#end
       v.perf_code_pk1
  FROM gb2_score_and_attempt_vw v
 WHERE v.book_pk1 = ${param.course_id}
#if( $with_grading_period )
   AND v.grading_term_pk1 = ${param.grading_period_id}
#end
 ORDER BY v.gradebook_main_pk1, v.course_users_pk1

-- @name gradebook.get_attempt_status_by_course
SELECT g.pk1, a.status,
       CASE WHEN a.status = 6 AND EXISTS (SELECT 1 FROM attempt_staged_grading s2 WHERE s2.attempt_pk1 = a.pk1)
             AND NOT EXISTS (SELECT 1 FROM attempt_staged_grading s WHERE s.attempt_pk1 = a.pk1 AND coalesce(s.status, 0) <> 7)
            THEN 1 ELSE 0 END AS needs_reconcile
  FROM gradebook_grade g JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1 JOIN attempt a ON a.gradebook_grade_pk1 = g.pk1
 WHERE coalesce(a.exempt_ind, 'N') = 'N'
#if( $forSingleItem )
   AND m.pk1 = ${param.item_id}
#else
   AND m.crsmain_pk1 = ${param.course_id}
#end
#if( $delta )
   AND g.version > ${param.version}
#elseif( $forSingleStudent )
   AND g.course_users_pk1 = ${param.student_id}
#end
 ORDER BY g.pk1, a.attempt_date

-- @name gradebook.get_attempt_staged_grading_by_item
SELECT $map.getColumns("asg") FROM $map.getTable("asg") JOIN attempt a ON a.pk1 = asg.attempt_pk1
  JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.item_id} AND coalesce(asg.pending_anonymous_ind, 'N') = ${param.anonymous}

-- @name gradebook.get_group_attempt_staged_grading_by_item
SELECT $map.getColumns("gasg") FROM $map.getTable("gasg") JOIN group_attempt ga ON ga.pk1 = gasg.group_attempt_pk1
 WHERE ga.gradebook_main_pk1 = ${param.item_id} AND coalesce(gasg.pending_anonymous_ind, 'N') = ${param.anonymous}

-- @name gradebook.load_staged_needs_grading_attempts_by_item_and_grader
SELECT ${staged_table_alias}.pk1 FROM attempt_staged_grading ${staged_table_alias} JOIN attempt a ON a.pk1 = ${staged_table_alias}.attempt_pk1
  JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.item_id} AND ${staged_table_alias}.grader_user_pk1 = ${param.grader_user_id} AND ${staged_table_alias}.status = 6

-- @name gradebook.delete_staged_needs_grading_attempts_by_item_and_grader
DELETE FROM attempt_staged_grading WHERE status = 6 AND grader_user_pk1 = ${param.grader_user_id}
   AND attempt_pk1 IN (SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1 WHERE g.gradebook_main_pk1 = ${param.item_id})

-- @name gradebook.delete_staged_needs_grading_attempts_by_item_grader_and_student
DELETE FROM attempt_staged_grading WHERE status = 6 AND grader_user_pk1 = ${param.grader_user_id}
   AND attempt_pk1 IN (SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
                        WHERE g.gradebook_main_pk1 = ${param.item_id} AND g.course_users_pk1 = ${param.course_user_id})

-- @name gradebook.load_group_staged_needs_grading_attempts_by_item_and_grader
SELECT ${staged_table_alias}.pk1 FROM group_attempt_staged_grading ${staged_table_alias}
  JOIN group_attempt ga ON ga.pk1 = ${staged_table_alias}.group_attempt_pk1
 WHERE ga.gradebook_main_pk1 = ${param.item_id} AND ${staged_table_alias}.grader_user_pk1 = ${param.grader_user_id} AND ${staged_table_alias}.status = 6

-- @name gradebook.delete_group_staged_needs_grading_attempts_by_item_and_grader
DELETE FROM group_attempt_staged_grading WHERE status = 6 AND grader_user_pk1 = ${param.grader_user_id}
   AND group_attempt_pk1 IN (SELECT ga.pk1 FROM group_attempt ga WHERE ga.gradebook_main_pk1 = ${param.item_id})

-- @name gradebook.count_not_completed_staged_by_attempt
SELECT count(*) FROM attempt_staged_grading asg WHERE asg.attempt_pk1 = ${param.attempt_id} AND coalesce(asg.status, 0) <> 7

-- @name gradebook.count_not_completed_staged_by_group_attempt
SELECT count(*) FROM group_attempt_staged_grading gasg WHERE gasg.group_attempt_pk1 = ${param.group_attempt_id} AND coalesce(gasg.status, 0) <> 7

-- @name gradebook.delete_staged_attempts_by_item
DELETE FROM attempt_staged_grading WHERE coalesce(pending_anonymous_ind, 'N') = ${param.anonymous}
   AND attempt_pk1 IN (SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1 WHERE g.gradebook_main_pk1 = ${param.item_id})

-- @name gradebook.delete_group_staged_attempts_by_item
DELETE FROM group_attempt_staged_grading WHERE coalesce(pending_anonymous_ind, 'N') = ${param.anonymous}
   AND group_attempt_pk1 IN (SELECT ga.pk1 FROM group_attempt ga WHERE ga.gradebook_main_pk1 = ${param.item_id})

-- @name gradebook.load_staged_needs_grading_item_ids_by_course_and_grader
SELECT DISTINCT m.pk1 FROM attempt_staged_grading asg JOIN attempt a ON a.pk1 = asg.attempt_pk1
  JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1 JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
 WHERE m.crsmain_pk1 = ${param.course_id} AND asg.grader_user_pk1 = ${param.grader_user_id} AND asg.status = 6

-- @name gradebook.load_staged_attempt_lookup_items
SELECT g.course_users_pk1, asg.pk1, asg.status, CASE WHEN asg.grade IS NOT NULL THEN asg.score END FROM attempt_staged_grading asg JOIN attempt a ON a.pk1 = asg.attempt_pk1
  JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.item_id} AND asg.grader_user_pk1 = ${param.grader_user_id}

-- @name gradebook.load_staged_group_attempt_lookup_items
SELECT cu.pk1, gasg.pk1, gasg.status, CASE WHEN gasg.grade IS NOT NULL THEN gasg.score END FROM group_attempt_staged_grading gasg
  JOIN group_attempt ga ON ga.pk1 = gasg.group_attempt_pk1
  JOIN group_users gu ON gu.groups_pk1 = ga.groups_pk1 JOIN course_users cu ON cu.pk1 = gu.course_users_pk1
 WHERE ga.gradebook_main_pk1 = ${param.item_id} AND gasg.grader_user_pk1 = ${param.grader_user_id}

-- @name gradebook.student.information
SELECT cu.pk1, cu.users_pk1, cu.crsmain_pk1, cu.child_crsmain_pk1, u.firstname, u.lastname, u.middlename, u.suffix,
       u.othername, u.title, u.user_id, u.student_id, cu.last_access_date, cu.dtmodified AS memberdtmodified,
       u.dtmodified AS userdtmodified, cu.available_ind, u.available_ind AS u_available_ind, cu.role AS course_rolesname,
       NULL AS org_rolesname, cu.role AS memberrole, coalesce(cu.limited_grader_ind, 'N') AS limited_grader_ind
  FROM course_users cu JOIN users u ON u.pk1 = cu.users_pk1
 WHERE cu.crsmain_pk1 = ${param.course_id} AND cu.role = 'S' AND cu.row_status = 0
 ORDER BY u.lastname, u.firstname, cu.pk1

-- @name gradebook.one.student.information
SELECT cu.pk1, cu.users_pk1, cu.crsmain_pk1, cu.child_crsmain_pk1, u.firstname, u.lastname, u.middlename, u.suffix,
       u.othername, u.title, u.user_id, u.student_id, cu.last_access_date, cu.dtmodified AS memberdtmodified,
       u.dtmodified AS userdtmodified, cu.available_ind, u.available_ind AS u_available_ind, cu.role AS course_rolesname,
       NULL AS org_rolesname, cu.role AS memberrole, coalesce(cu.limited_grader_ind, 'N') AS limited_grader_ind
  FROM course_users cu JOIN users u ON u.pk1 = cu.users_pk1
 WHERE cu.pk1 = ${param.course_user_id}

-- @name gradebook.count_attempts_needing_reconciliation
SELECT count(*) FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.gradableItemId} AND a.status = 6
   AND EXISTS (SELECT 1 FROM attempt_staged_grading s2 WHERE s2.attempt_pk1 = a.pk1)
   AND NOT EXISTS (SELECT 1 FROM attempt_staged_grading s WHERE s.attempt_pk1 = a.pk1 AND coalesce(s.status, 0) <> 7)

-- @name gradebook.count_attempts_needing_reconciliation_anon
SELECT count(*) FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.gradableItemId} AND a.status = 6
   AND EXISTS (SELECT 1 FROM attempt_staged_grading s WHERE s.attempt_pk1 = a.pk1 AND s.pending_anonymous_ind = 'Y')

-- @name gradebook.count_group_attempts_needing_reconciliation
SELECT count(*) FROM group_attempt ga WHERE ga.gradebook_main_pk1 = ${param.gradableItemId} AND ga.status = 6
   AND EXISTS (SELECT 1 FROM group_attempt_staged_grading s2 WHERE s2.group_attempt_pk1 = ga.pk1)
   AND NOT EXISTS (SELECT 1 FROM group_attempt_staged_grading s WHERE s.group_attempt_pk1 = ga.pk1 AND coalesce(s.status, 0) <> 7)

-- @name gradebook.count_group_attempts_needing_reconciliation_anon
SELECT count(*) FROM group_attempt ga WHERE ga.gradebook_main_pk1 = ${param.gradableItemId} AND ga.status = 6
   AND EXISTS (SELECT 1 FROM group_attempt_staged_grading s WHERE s.group_attempt_pk1 = ga.pk1 AND s.pending_anonymous_ind = 'Y')

-- @name gradebook.get_anonymous_releasable_items
SELECT m.pk1 FROM gradebook_main m
 WHERE m.anonymous_grading_ind = 'Y' AND coalesce(m.deleted_ind, 'N') = 'N'
   AND m.anon_grading_release_date IS NOT NULL AND m.anon_grading_release_date <= ${param.now}
#if( $checkParticularItem )
   AND m.pk1 = ${param.itemId}
#end

-- @name gradebook.get_gradebook_formula_by_gradebook_type
SELECT $map.getColumns("f") FROM $map.getTable("f")
 WHERE f.pk1 IN (SELECT a.gradebook_formula_pk1 FROM gradebook_formula_alias a WHERE a.gradebook_type_pk1 = ${param.gb_type_id})

-- @name gradebook.get_gradebook_formula_by_grading_period
SELECT $map.getColumns("f") FROM $map.getTable("f")
 WHERE f.pk1 IN (SELECT a.gradebook_formula_pk1 FROM gradebook_formula_alias a WHERE a.gradebook_grading_period_pk1 = ${param.grading_period_id})

-- @name gradebook.get_grade_id
SELECT g.pk1 FROM gradebook_grade g WHERE g.gradebook_main_pk1 = ${param.item_id} AND g.course_users_pk1 = ${param.course_user_id}

-- @name gradebook.getLastGradedDate
SELECT m.crsmain_pk1, max(a.last_graded_date) FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
  JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1 JOIN course_users cu ON cu.pk1 = g.course_users_pk1
 WHERE cu.users_pk1 = ${param.user_id} AND a.last_graded_date IS NOT NULL
 GROUP BY m.crsmain_pk1

-- @name gradebook.get_log_history_with_item_title_no_cap
SELECT $map.getColumns("gl"), gm.title AS item_title, gm.display_title AS item_display_title,
       (SELECT g.pk1 FROM gradebook_grade g JOIN course_users cu ON cu.pk1 = g.course_users_pk1
         WHERE g.gradebook_main_pk1 = gl.gradebook_main_pk1 AND cu.users_pk1 = gl.user_pk1 LIMIT 1) AS grade_id,
       gm.anonymous_grading_ind AS item_anonymous_grading_ind
  FROM $map.getTable("gl") JOIN gradebook_main gm ON gm.pk1 = gl.gradebook_main_pk1
 WHERE gm.crsmain_pk1 = ${param.course_id} AND gl.date_logged >= ${param.since_date}
#if( $forSingleItem )
   AND gl.gradebook_main_pk1 = ${param.item_id}
#end
#if( $forGraderUser )
   AND (NOT EXISTS (SELECT 1 FROM course_users gc WHERE gc.crsmain_pk1 = gm.crsmain_pk1 AND gc.users_pk1 = ${param.graderUserId}
                       AND gc.limited_grader_ind = 'Y')
        OR EXISTS (SELECT 1 FROM limited_grader lg JOIN course_users gc ON gc.pk1 = lg.grader_course_user_pk1
                     JOIN course_users sc ON sc.pk1 = lg.student_course_user_pk1
                    WHERE gc.users_pk1 = ${param.graderUserId} AND sc.users_pk1 = gl.user_pk1 AND sc.crsmain_pk1 = gm.crsmain_pk1))
#end
 ORDER BY gl.date_logged DESC, gl.pk1 DESC

-- @name gradebook.get_num_log_history_by_course
SELECT count(*)
  FROM gradebook_log gl JOIN gradebook_main gm ON gm.pk1 = gl.gradebook_main_pk1
 WHERE gm.crsmain_pk1 = ${param.course_id}
#if( $forGraderUser )
   AND (NOT EXISTS (SELECT 1 FROM course_users gc WHERE gc.crsmain_pk1 = gm.crsmain_pk1 AND gc.users_pk1 = ${param.graderUserId}
                       AND gc.limited_grader_ind = 'Y')
        OR EXISTS (SELECT 1 FROM limited_grader lg JOIN course_users gc ON gc.pk1 = lg.grader_course_user_pk1
                     JOIN course_users sc ON sc.pk1 = lg.student_course_user_pk1
                    WHERE gc.users_pk1 = ${param.graderUserId} AND sc.users_pk1 = gl.user_pk1 AND sc.crsmain_pk1 = gm.crsmain_pk1))
#end

-- @name gradebook.count_attempts_posted_for_grade
SELECT count(*) FROM attempt a
 WHERE a.gradebook_grade_pk1 = ${param.gradeId} AND a.status = 7 AND coalesce(a.ready_to_post_ind, 'N') = 'N'

-- @name gradebook.load_attempts_to_post_for_grade
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.gradebook_grade_pk1 = ${param.gradeId} AND a.ready_to_post_ind = 'Y'
 ORDER BY a.attempt_date, a.pk1

-- @name gradebook.load_attempts_to_post_for_item
SELECT $map.getColumns("a") FROM $map.getTable("a") JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.itemId} AND a.ready_to_post_ind = 'Y'
 ORDER BY a.attempt_date, a.pk1

-- @name gradebook.load_attempts_to_post_for_grade_by_studentmemberships_and_columns
SELECT $map.getColumns("a") FROM $map.getTable("a") JOIN gradebook_grade gg ON gg.pk1 = a.gradebook_grade_pk1
 WHERE a.ready_to_post_ind = 'Y' AND $column_ids AND $studentmembership_ids
 ORDER BY a.attempt_date, a.pk1

-- @name gradebook.load_submitted_attempts_for_grade_by_studentmemberships_and_columns
SELECT $map.getColumns("a") FROM $map.getTable("a") JOIN gradebook_grade gg ON gg.pk1 = a.gradebook_grade_pk1
 WHERE a.status IN (6, 7, 8, 9) AND $column_ids AND $studentmembership_ids
 ORDER BY a.attempt_date, a.pk1

-- @name gradebook.get_attempt_id_by_student_and_colum
SELECT a.pk1 FROM attempt a JOIN gradebook_grade gg ON gg.pk1 = a.gradebook_grade_pk1
 WHERE gg.gradebook_main_pk1 = ${param.columnId}
#if( $needGradingOnly )
   AND a.status IN (6, 9)
#end
   AND $studentcmIds
 ORDER BY a.pk1

-- @name gradebook.get_attempt_with_counts_toward_grade
SELECT $map.getColumns("a"),
       CASE WHEN a.pk1 IN (g.first_attempt_pk1, g.last_attempt_pk1, g.highest_attempt_pk1, g.lowest_attempt_pk1,
                           g.first_graded_attempt_pk1, g.last_graded_attempt_pk1) THEN 'Y' ELSE 'N' END AS counts_toward_grade
  FROM $map.getTable("a") JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE a.pk1 = ${param.attemptId}

-- @name gradebook.load_non_group_attempts_for_group
SELECT $map.getColumns("a") FROM $map.getTable("a") JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
  JOIN group_users gu ON gu.course_users_pk1 = g.course_users_pk1
 WHERE g.gradebook_main_pk1 = ${param.item_id} AND gu.groups_pk1 = ${param.group_id} AND a.group_attempt_pk1 IS NULL
 ORDER BY a.attempt_date, a.pk1

-- @name gradebook.count_attempts_needing_delegated_user
SELECT count(*) FROM attempt_staged_grading asg JOIN attempt a ON a.pk1 = asg.attempt_pk1
  JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.gradableItemId} AND asg.grader_user_pk1 = ${param.graderUserId}
   AND asg.status IN (6, 9)

-- @name gradebook.count_group_attempts_needing_delegated_user
SELECT count(*) FROM group_attempt_staged_grading gasg JOIN group_attempt ga ON ga.pk1 = gasg.group_attempt_pk1
 WHERE ga.gradebook_main_pk1 = ${param.gradableItemId} AND gasg.grader_user_pk1 = ${param.graderUserId}
   AND gasg.status IN (6, 9)

-- @name gradebook.get_modified_grades
SELECT $map.getColumns("v"),
       CASE WHEN EXISTS (SELECT 1 FROM course_users gc WHERE gc.crsmain_pk1 = v.book_pk1 AND gc.users_pk1 = ${param.grader_user_id}
                            AND gc.limited_grader_ind = 'Y')
             AND NOT EXISTS (SELECT 1 FROM limited_grader lg JOIN course_users gc ON gc.pk1 = lg.grader_course_user_pk1
                              WHERE gc.users_pk1 = ${param.grader_user_id} AND lg.student_course_user_pk1 = v.course_users_pk1)
            THEN 'N' ELSE 'Y' END AS can_grade
  FROM $map.getTable("v")
 WHERE v.book_pk1 = ${param.course_id} AND v.version > ${param.version}
 ORDER BY v.gradebook_main_pk1, v.course_users_pk1

-- @name gradebook.getFullStudentGrades
SELECT $map.getColumns("v"),
       CASE WHEN EXISTS (SELECT 1 FROM course_users gc WHERE gc.crsmain_pk1 = v.book_pk1 AND gc.users_pk1 = ${param.grader_user_id}
                            AND gc.limited_grader_ind = 'Y')
             AND NOT EXISTS (SELECT 1 FROM limited_grader lg JOIN course_users gc ON gc.pk1 = lg.grader_course_user_pk1
                              WHERE gc.users_pk1 = ${param.grader_user_id} AND lg.student_course_user_pk1 = v.course_users_pk1)
            THEN 'N' ELSE 'Y' END AS can_grade,
       m.anonymous_grading_ind
  FROM $map.getTable("v") JOIN gradebook_main m ON m.pk1 = v.gradebook_main_pk1
 WHERE v.course_users_pk1 = ${param.course_user_id} AND coalesce(m.deleted_ind, 'N') = 'N'
 ORDER BY m.position, m.pk1

-- @name gradebook.getStudentGrades
SELECT v.pk1, v.gradebook_main_pk1, v.course_users_pk1, v.attempt_grade, v.last_graded_date, v.manual_grade,
       m.crsmain_pk1, m.title, m.display_title, v.last_override_date, v.attempt_pk1, v.attempt_grade, v.attempt_score,
       m.possible, m.gradebook_translator_pk1, v.attempt_status, v.manual_score
#if( $getFeedback )
       , v.attempt_feedback
#end
  FROM gb2_score_and_attempt_vw v JOIN gradebook_main m ON m.pk1 = v.gradebook_main_pk1
  JOIN course_users cu ON cu.pk1 = v.course_users_pk1
 WHERE cu.users_pk1 = ${param.user_id} AND coalesce(m.deleted_ind, 'N') = 'N' AND coalesce(m.visible_ind, 'Y') = 'Y'
#if( $checkLastGradedDate )
   AND (v.last_graded_date > ${param.lastGradedDate} OR v.last_override_date > ${param.lastGradedDate})
#end
 ORDER BY m.crsmain_pk1, m.position

-- @name gradebook.get_grades_attempt_count
SELECT gradebook_grade_pk1, count(*) FROM attempt WHERE $grade_ids GROUP BY gradebook_grade_pk1

-- @name gradebook.get_grades_needs_grading_attempt_count
SELECT gradebook_grade_pk1, count(*) FROM attempt WHERE status IN (6, 9) AND $grade_ids GROUP BY gradebook_grade_pk1

-- @name gradebook.get_grades_last_attempt_date
SELECT gradebook_grade_pk1, max(attempt_date) FROM attempt WHERE $grade_ids GROUP BY gradebook_grade_pk1

-- @name gradebook.get_item_attempt_ids
SELECT a.pk1, a.status FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.item_id}
 ORDER BY a.pk1

-- @name gradebook.get_item_attempt_ids_between_dates
SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
 WHERE g.gradebook_main_pk1 = ${param.item_id} AND a.attempt_date >= ${param.start_date} AND a.attempt_date <= ${param.end_date}
 ORDER BY a.pk1

-- @name gradebook.get_grade_attempt_ids
SELECT g.first_attempt_pk1, g.last_attempt_pk1, g.highest_attempt_pk1, g.lowest_attempt_pk1
  FROM gradebook_grade g WHERE g.gradebook_main_pk1 = ${param.item_id}
 ORDER BY g.pk1

-- @name gradebook.get_student_item_attempt_ids
SELECT a.pk1, CASE WHEN a.pk1 = f.min_pk1 THEN g.first_attempt_pk1 END AS first_attempt_pk1,
       CASE WHEN a.pk1 = f.min_pk1 THEN g.last_attempt_pk1 END AS last_attempt_pk1,
       CASE WHEN a.pk1 = f.min_pk1 THEN g.highest_attempt_pk1 END AS highest_attempt_pk1,
       CASE WHEN a.pk1 = f.min_pk1 THEN g.lowest_attempt_pk1 END AS lowest_attempt_pk1
  FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1 JOIN course_users cu ON cu.pk1 = g.course_users_pk1
  JOIN (SELECT gradebook_grade_pk1, min(pk1) AS min_pk1 FROM attempt GROUP BY gradebook_grade_pk1) f
    ON f.gradebook_grade_pk1 = g.pk1
 WHERE g.gradebook_main_pk1 = ${param.item_id} AND cu.crsmain_pk1 = ${param.course_id} AND cu.role = 'S'
 ORDER BY a.pk1

-- @name gradebook.student.information.by.membershipIds
SELECT m.pk1, m.users_pk1, m.crsmain_pk1, m.child_crsmain_pk1, u.firstname, u.lastname, u.middlename, u.suffix,
       u.othername, u.title, u.user_id, u.student_id, m.last_access_date, m.dtmodified AS memberdtmodified,
       u.dtmodified AS userdtmodified, m.available_ind, u.available_ind AS u_available_ind, m.role AS course_rolesname,
       NULL AS org_rolesname, m.role AS memberrole, coalesce(m.limited_grader_ind, 'N') AS limited_grader_ind
  FROM course_users m JOIN users u ON u.pk1 = m.users_pk1
 WHERE m.crsmain_pk1 = ${param.course_id} AND m.role = 'S' AND m.row_status = 0 AND $studentmembership_ids
 ORDER BY u.lastname, u.firstname, m.pk1

-- @name gradebook.student.by.grader.information
SELECT m.pk1, m.users_pk1, m.crsmain_pk1, m.child_crsmain_pk1, u.firstname, u.lastname, u.middlename, u.suffix,
       u.othername, u.title, u.user_id, u.student_id, m.last_access_date, m.dtmodified AS memberdtmodified,
       u.dtmodified AS userdtmodified, m.available_ind, u.available_ind AS u_available_ind, m.role AS course_rolesname,
       NULL AS org_rolesname, m.role AS memberrole, coalesce(m.limited_grader_ind, 'N') AS limited_grader_ind
  FROM course_users m JOIN users u ON u.pk1 = m.users_pk1
  JOIN limited_grader lg ON lg.student_course_user_pk1 = m.pk1
 WHERE lg.grader_course_user_pk1 = ${param.grader_id} AND m.role = 'S' AND m.row_status = 0
 ORDER BY u.lastname, u.firstname, m.pk1

-- @name gradebook.student.by.grader.information.by.membershipIds
SELECT m.pk1, m.users_pk1, m.crsmain_pk1, m.child_crsmain_pk1, u.firstname, u.lastname, u.middlename, u.suffix,
       u.othername, u.title, u.user_id, u.student_id, m.last_access_date, m.dtmodified AS memberdtmodified,
       u.dtmodified AS userdtmodified, m.available_ind, u.available_ind AS u_available_ind, m.role AS course_rolesname,
       NULL AS org_rolesname, m.role AS memberrole, coalesce(m.limited_grader_ind, 'N') AS limited_grader_ind
  FROM course_users m JOIN users u ON u.pk1 = m.users_pk1
  JOIN limited_grader lg ON lg.student_course_user_pk1 = m.pk1
 WHERE lg.grader_course_user_pk1 = ${param.grader_id} AND m.role = 'S' AND m.row_status = 0 AND $studentmembership_ids
 ORDER BY u.lastname, u.firstname, m.pk1

-- @name gradebook.teachingrole.information
SELECT m.pk1, m.users_pk1, m.crsmain_pk1, m.child_crsmain_pk1, u.firstname, u.lastname, u.middlename, u.suffix,
       u.othername, u.title, u.user_id, u.student_id, m.last_access_date, m.dtmodified AS memberdtmodified,
       u.dtmodified AS userdtmodified, m.available_ind, u.available_ind AS u_available_ind, m.role AS course_rolesname,
       NULL AS org_rolesname, m.role AS memberrole, coalesce(m.limited_grader_ind, 'N') AS limited_grader_ind
  FROM course_users m JOIN users u ON u.pk1 = m.users_pk1
 WHERE m.crsmain_pk1 = ${param.course_id} AND m.role IN ('P', 'T', 'G') AND m.row_status = 0
 ORDER BY u.lastname, u.firstname, m.pk1

-- @name gradebook.poteniallimitedgraders.information
SELECT m.pk1, m.users_pk1, m.crsmain_pk1, m.child_crsmain_pk1, u.firstname, u.lastname, u.middlename, u.suffix,
       u.othername, u.title, u.user_id, u.student_id, m.last_access_date, m.dtmodified AS memberdtmodified,
       u.dtmodified AS userdtmodified, m.available_ind, u.available_ind AS u_available_ind, m.role AS course_rolesname,
       NULL AS org_rolesname, m.role AS memberrole, coalesce(m.limited_grader_ind, 'N') AS limited_grader_ind
  FROM course_users m JOIN users u ON u.pk1 = m.users_pk1
 WHERE m.crsmain_pk1 = ${param.course_id} AND m.role IN ('T', 'G') AND m.row_status = 0
 ORDER BY u.lastname, u.firstname, m.pk1

-- @name gradebook.load_students_by_limited_grader
SELECT lg.pk1, lg.grader_course_user_pk1 AS grader_pk1, lg.student_course_user_pk1 AS student_pk1, u.user_id AS student_user_id,
       u.firstname, u.middlename, u.lastname, u.title, u.othername, u.suffix, sc.child_crsmain_pk1
  FROM limited_grader lg JOIN course_users sc ON sc.pk1 = lg.student_course_user_pk1 JOIN users u ON u.pk1 = sc.users_pk1
 WHERE lg.grader_course_user_pk1 = ${param.grader_id}
 ORDER BY u.lastname, u.firstname, lg.pk1

-- @name gradebook.load_limited_grader_student_by_course
SELECT lg.pk1, lg.grader_course_user_pk1 AS grader_pk1, lg.student_course_user_pk1 AS student_pk1, u.user_id AS student_user_id,
       u.firstname, u.middlename, u.lastname, u.title, u.othername, u.suffix, sc.child_crsmain_pk1
  FROM limited_grader lg JOIN course_users sc ON sc.pk1 = lg.student_course_user_pk1 JOIN users u ON u.pk1 = sc.users_pk1
  JOIN course_users gc ON gc.pk1 = lg.grader_course_user_pk1
 WHERE gc.crsmain_pk1 = ${param.course_id}
 ORDER BY lg.grader_course_user_pk1, u.lastname, u.firstname, lg.pk1

-- @name gradebook.get_num_nonsubmitters
SELECT count(*) FROM course_users cu JOIN gradebook_main m ON m.crsmain_pk1 = cu.crsmain_pk1
 WHERE m.pk1 = ${param.columnId} AND cu.role = 'S' AND cu.row_status = 0
   AND NOT EXISTS (SELECT 1 FROM gradebook_grade g JOIN attempt a ON a.gradebook_grade_pk1 = g.pk1
                    WHERE g.gradebook_main_pk1 = m.pk1 AND g.course_users_pk1 = cu.pk1)

-- @name gradebook.get_nonsubmitters
SELECT $map.getColumns("u") FROM $map.getTable("u") JOIN course_users cu ON cu.users_pk1 = u.pk1
  JOIN gradebook_main m ON m.crsmain_pk1 = cu.crsmain_pk1
 WHERE m.pk1 = ${param.columnId} AND cu.role = 'S' AND cu.row_status = 0
   AND NOT EXISTS (SELECT 1 FROM gradebook_grade g JOIN attempt a ON a.gradebook_grade_pk1 = g.pk1
                    WHERE g.gradebook_main_pk1 = m.pk1 AND g.course_users_pk1 = cu.pk1)
 ORDER BY u.lastname, u.firstname

-- @name gradebook.removeExclusion
UPDATE gradebook_grade SET excluded_ind = 'N'
 WHERE gradebook_main_pk1 = ${param.item_id}
   AND course_users_pk1 IN (SELECT gu.course_users_pk1 FROM group_users gu WHERE gu.groups_pk1 = ${param.group_id})

-- @name gradebook.excludeNullGradeNotFromGroup
UPDATE gradebook_grade SET excluded_ind = 'Y'
 WHERE gradebook_main_pk1 = ${param.item_id} AND manual_score IS NULL AND manual_grade IS NULL
   AND pending_manual_score IS NULL AND last_attempt_pk1 IS NULL
#if( $singleGroup )
   AND course_users_pk1 NOT IN (SELECT gu.course_users_pk1 FROM group_users gu WHERE gu.groups_pk1 = ${param.group_id})
#end

-- @name gradebook.get_group_attempt_with_counts_toward_grade
SELECT $map.getColumns("ga"),
       CASE WHEN EXISTS (SELECT 1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
                          WHERE a.group_attempt_pk1 = ga.pk1
                            AND a.pk1 IN (g.first_attempt_pk1, g.last_attempt_pk1, g.highest_attempt_pk1, g.lowest_attempt_pk1,
                                          g.first_graded_attempt_pk1, g.last_graded_attempt_pk1))
            THEN 'Y' ELSE 'N' END AS counts_toward_grade
  FROM $map.getTable("ga")
 WHERE ga.pk1 = ${param.groupAttemptId}

-- @name gradebook.get_group_attempt_id_by_group_and_colum
SELECT $map.getColumns("ga") FROM $map.getTable("ga")
 WHERE ga.gradebook_main_pk1 = ${param.columnId}
#if( $needGradingOnly )
   AND ga.status IN (6, 9)
#end
   AND $groupids
 ORDER BY ga.pk1

-- @name gradebook.nonStudentAttemptsForColumn
SELECT a.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
  JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1 JOIN course_users cu ON cu.pk1 = g.course_users_pk1
 WHERE cu.role <> 'S'
#if( $usingItemPk1 )
   AND m.pk1 = ${param.column_id}
#elseif( $usingQtiAsiDataPk1 )
   AND m.qti_asi_data_pk1 = ${param.column_id}
#else
   AND m.course_contents_pk1 = ${param.column_id}
#end
 ORDER BY a.pk1

-- @name gradebook.get_delegated_graders_for_column_user
SELECT dg.users_pk1 FROM delegated_grader dg
 WHERE dg.gradebook_main_pk1 = ${param.item_id}
   AND (dg.type = 'A'
        OR (dg.type IN ('R', 'G') AND EXISTS (SELECT 1 FROM delegated_grader_user dgu
                                               WHERE dgu.delegated_grader_pk1 = dg.pk1 AND dgu.course_users_pk1 = ${param.course_user_id}))
        OR (dg.type = 'G' AND EXISTS (SELECT 1 FROM delegated_grader_group dgg JOIN group_users gu ON gu.groups_pk1 = dgg.groups_pk1
                                       WHERE dgg.delegated_grader_pk1 = dg.pk1 AND gu.course_users_pk1 = ${param.course_user_id})))

-- @name gradebook.get_delegated_graders_for_column_group
SELECT dg.users_pk1 FROM delegated_grader dg
 WHERE dg.gradebook_main_pk1 = ${param.item_id}
   AND (dg.type = 'A'
        OR (dg.type = 'G' AND EXISTS (SELECT 1 FROM delegated_grader_group dgg
                                       WHERE dgg.delegated_grader_pk1 = dg.pk1 AND dgg.groups_pk1 = ${param.group_id})))

-- @name gradebook.get_student_id_by_delegated_grader
SELECT cu.pk1 FROM course_users cu
 WHERE cu.crsmain_pk1 = ${param.courseId} AND cu.role = 'S' AND cu.row_status = 0
#if( "$delegatedType" != "ALL" )
   AND EXISTS (SELECT 1 FROM delegated_grader dg
                WHERE dg.gradebook_main_pk1 = ${param.columnId} AND dg.users_pk1 = ${param.userId}
                  AND (EXISTS (SELECT 1 FROM delegated_grader_user dgu WHERE dgu.delegated_grader_pk1 = dg.pk1 AND dgu.course_users_pk1 = cu.pk1)
#if( "$delegatedType" == "GROUPS" )
                       OR EXISTS (SELECT 1 FROM delegated_grader_group dgg JOIN group_users gu ON gu.groups_pk1 = dgg.groups_pk1
                                   WHERE dgg.delegated_grader_pk1 = dg.pk1 AND gu.course_users_pk1 = cu.pk1)
#end
                      ))
#end
 ORDER BY cu.pk1

-- @name gradebook.get_all_graded_delegated_attempts
-- Attempts of the course (attempt id, grade id) that every delegated grader has finished grading and that wait to
-- be reconciled.
SELECT a.pk1, g.pk1 FROM attempt a JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
  JOIN gradebook_main m ON m.pk1 = g.gradebook_main_pk1
 WHERE m.crsmain_pk1 = ${param.course_id} AND a.status = 6
   AND EXISTS (SELECT 1 FROM attempt_staged_grading s2 WHERE s2.attempt_pk1 = a.pk1)
   AND NOT EXISTS (SELECT 1 FROM attempt_staged_grading s WHERE s.attempt_pk1 = a.pk1 AND coalesce(s.status, 0) <> 7)
 ORDER BY a.pk1

-- @name gradebook.get_modified_grades_from_students_columns
-- Grades of the chosen students in the chosen columns changed after the book version, from the posted or the
-- unposted grade view ($gradeTableName); the id lists are bound after the values, and without both nothing is chosen.
SELECT $map.getColumns("v"),
       CASE WHEN EXISTS (SELECT 1 FROM course_users gc WHERE gc.crsmain_pk1 = v.book_pk1 AND gc.users_pk1 = ${param.grader_user_id}
                            AND gc.limited_grader_ind = 'Y')
             AND NOT EXISTS (SELECT 1 FROM limited_grader lg JOIN course_users gc ON gc.pk1 = lg.grader_course_user_pk1
                              WHERE gc.users_pk1 = ${param.grader_user_id} AND lg.student_course_user_pk1 = v.course_users_pk1)
            THEN 'N' ELSE 'Y' END AS can_grade
  FROM $gradeTableName v JOIN gradebook_main gm ON gm.pk1 = v.gradebook_main_pk1
 WHERE v.version > ${param.version}
#if( $studentmembership_ids && $column_ids )
   AND $studentmembership_ids AND $column_ids
#else
   AND 1 = 0
#end
 ORDER BY v.gradebook_main_pk1, v.course_users_pk1

-- @name gradebook.get_all_grades_from_students
-- All grades of the chosen students, from the posted or the unposted grade view ($gradeTableName); the id list
-- (written without a table alias) is bound after the values, and without it nothing is chosen.
SELECT $map.getColumns("v"),
       CASE WHEN EXISTS (SELECT 1 FROM course_users gc WHERE gc.crsmain_pk1 = v.book_pk1 AND gc.users_pk1 = ${param.grader_user_id}
                            AND gc.limited_grader_ind = 'Y')
             AND NOT EXISTS (SELECT 1 FROM limited_grader lg JOIN course_users gc ON gc.pk1 = lg.grader_course_user_pk1
                              WHERE gc.users_pk1 = ${param.grader_user_id} AND lg.student_course_user_pk1 = v.course_users_pk1)
            THEN 'N' ELSE 'Y' END AS can_grade
  FROM $gradeTableName v
#if( $studentmembership_ids )
 WHERE $studentmembership_ids
#else
 WHERE 1 = 0
#end
 ORDER BY v.gradebook_main_pk1, v.course_users_pk1

-- @name gradebook.get_all_staged_data_for_item
-- One row per delegated grader's staged grading of the item's attempts and group attempts, with the attempt's
-- reconciled values and its student or group.
SELECT a.pk1 AS attempt_id, NULL AS group_attempt_id, a.reconciliation_mode, a.score AS reconciled_score,
       a.status AS reconciled_status, a.override_ind AS reconciled_override_ind, s.score AS staged_score,
       s.status AS staged_status, g.course_users_pk1 AS student_course_users_id, cu.users_pk1 AS student_users_id,
       NULL AS group_id, s.grader_user_pk1, s.override_ind,
       CASE WHEN s.instructor_comments IS NOT NULL AND s.instructor_comments <> '' THEN 'Y' ELSE 'N' END AS has_feedback,
       CASE WHEN s.instructor_notes IS NOT NULL AND s.instructor_notes <> '' THEN 'Y' ELSE 'N' END AS has_notes,
       s.pending_anonymous_ind, s.reconciliation_mode AS pending_reconciliation_mode, a.attempt_date, s.pk1 AS staged_pk1
  FROM attempt_staged_grading s JOIN attempt a ON a.pk1 = s.attempt_pk1
  JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1 JOIN course_users cu ON cu.pk1 = g.course_users_pk1
 WHERE g.gradebook_main_pk1 = ${param.gradableItemId}
UNION ALL
SELECT NULL, ga.pk1, ga.reconciliation_mode, ga.score, ga.status, 'N', s.score, s.status, NULL, NULL, ga.groups_pk1,
       s.grader_user_pk1, 'N',
       CASE WHEN s.instructor_comments IS NOT NULL AND s.instructor_comments <> '' THEN 'Y' ELSE 'N' END,
       CASE WHEN s.instructor_notes IS NOT NULL AND s.instructor_notes <> '' THEN 'Y' ELSE 'N' END,
       s.pending_anonymous_ind, s.reconciliation_mode, ga.attempt_date, s.pk1
  FROM group_attempt_staged_grading s JOIN group_attempt ga ON ga.pk1 = s.group_attempt_pk1
 WHERE ga.gradebook_main_pk1 = ${param.gradableItemId}
 ORDER BY attempt_date, attempt_id, group_attempt_id, staged_pk1

-- @name gradebook.getAttemptsForGrader
-- The attempts of a grade as the delegated grader graded them: the attempt with the grader's staged grade,
-- feedback, notes, dates and status.
SELECT a.pk1, a.gradebook_grade_pk1, a.comment_public_ind, a.attempt_date, a.exempt_ind, a.group_attempt_pk1,
       a.student_comments, s.override_ind, a.student_submission, a.text_format_type, a.show_staged_feedback, s.grade,
       s.score, s.instructor_notes, s.notes_format_type, s.instructor_comments, s.feedback_format_type, s.date_added,
       s.date_modified, s.first_graded_date, s.last_graded_date, s.status, s.graded_anonymously_ind,
       s.reconciliation_mode, a.expected_end_date
  FROM attempt a JOIN attempt_staged_grading s ON s.attempt_pk1 = a.pk1
 WHERE a.gradebook_grade_pk1 = ${param.gradeId} AND s.grader_user_pk1 = ${param.grader_user_id}

-- @name gradebook.load_students_with_no_staged_attempts
-- The students of a delegated grader (id, course user, grader, fixed flag) for whom the grader has no staged
-- grading of the item's attempts.
SELECT dgu.pk1, dgu.course_users_pk1, dgu.delegated_grader_pk1, dgu.fixed_user_ind
  FROM delegated_grader_user dgu
 WHERE dgu.delegated_grader_pk1 = ${param.delegated_grader_id}
   AND NOT EXISTS (SELECT 1 FROM attempt_staged_grading s JOIN attempt a ON a.pk1 = s.attempt_pk1
                     JOIN gradebook_grade g ON g.pk1 = a.gradebook_grade_pk1
                    WHERE g.gradebook_main_pk1 = ${param.item_id} AND g.course_users_pk1 = dgu.course_users_pk1
                      AND s.grader_user_pk1 = ${param.grader_user_id})
 ORDER BY dgu.pk1

-- @name gradebook.delete_rubrics_link_gradebook_log
-- The rubric links of the evaluations kept with the grade history of the course's items.
DELETE FROM rubric_link
 WHERE eval_entity_pk1 IN (SELECT ee.pk1 FROM evaluation_entity ee JOIN gradebook_log gl ON gl.pk1 = ee.gradebook_log_pk1
                             JOIN gradebook_main m ON m.pk1 = gl.gradebook_main_pk1
                            WHERE m.crsmain_pk1 = ${param.courseId})

-- @name gradebook.delete_evaluation_entity_gradebook_log
-- The evaluations kept with the grade history of the course's items.
DELETE FROM evaluation_entity
 WHERE gradebook_log_pk1 IN (SELECT gl.pk1 FROM gradebook_log gl JOIN gradebook_main m ON m.pk1 = gl.gradebook_main_pk1
                              WHERE m.crsmain_pk1 = ${param.courseId})

-- @name gradebook.get_outstanding_notifications_for_item_and_grader
-- The live receivers of the notification whom the delegated grader grades on the item: all the students, or the ones
-- given to the grader, or the members of the grader's groups.
SELECT r.pk1 FROM eud_item_recipient r
  JOIN gradebook_main m ON m.pk1 = ${param.gradable_item_id}
  JOIN course_users cu ON cu.crsmain_pk1 = m.crsmain_pk1 AND cu.users_pk1 = r.user_pk1
  JOIN delegated_grader dg ON dg.gradebook_main_pk1 = m.pk1 AND dg.users_pk1 = ${param.grader_id}
 WHERE r.eud_item_pk1 = ${param.eud_item_id} AND r.type = 'R' AND r.status <> 'D'
   AND (dg.type = 'A'
        OR (dg.type IN ('R', 'G') AND EXISTS (SELECT 1 FROM delegated_grader_user dgu
                                               WHERE dgu.delegated_grader_pk1 = dg.pk1 AND dgu.course_users_pk1 = cu.pk1))
        OR (dg.type = 'G' AND EXISTS (SELECT 1 FROM delegated_grader_group dgg JOIN group_users gu ON gu.groups_pk1 = dgg.groups_pk1
                                       WHERE dgg.delegated_grader_pk1 = dg.pk1 AND gu.course_users_pk1 = cu.pk1)))
 ORDER BY r.pk1
