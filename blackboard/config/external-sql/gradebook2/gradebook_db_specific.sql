-- Named queries of the grade center that differ by database (here PostgreSQL); values are bound parameters.

-- @name gradebook.get_log_history_with_item_title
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
 LIMIT 10000

-- @name gradebook.addAllAsAttendee
INSERT INTO gradebook_grade (pk1, gradebook_main_pk1, course_users_pk1, excluded_ind, exempt_ind)
SELECT nextval('gradebook_grade_seq'), m.pk1, gu.course_users_pk1, 'N', 'N'
  FROM gradebook_main m JOIN group_users gu ON gu.groups_pk1 = ${param.group_id}
 WHERE m.pk1 = ${param.item_id}
   AND NOT EXISTS (SELECT 1 FROM gradebook_grade g WHERE g.gradebook_main_pk1 = m.pk1 AND g.course_users_pk1 = gu.course_users_pk1)
