-- Named queries of terms (blackboard.platform.term.impl.TermDAO, CourseTermDAO, blackboard.persist.term.TermSearch).

-- @name term.load_terms_with_course_counts
SELECT t.pk1, t.available_ind, t.data_src_pk1, t.description, t.description_format_type, t.duration, t.start_date,
       t.end_date, t.name, t.row_status, t.sourcedid_source, t.sourcedid_id, t.days_of_use, t.dtmodified,
       (SELECT count(1) FROM course_term ct WHERE ct.term_pk1 = t.pk1) AS courses_per_term
  FROM term t
 WHERE t.row_status = 0
#if($onlyAvailable) AND t.available_ind = 'Y' #end
#if($onlyNotAvailable) AND t.available_ind = 'N' #end
 ORDER BY t.name, t.pk1

-- @name term.load_course_terms_for_user
SELECT $map.getColumns("ct") FROM course_term ct
  JOIN course_users cu ON cu.crsmain_pk1 = ct.crsmain_pk1
 WHERE cu.users_pk1 = ${param.users_pk1} AND cu.row_status = 0

-- @name term.load_course_terms_with_user_and_term
SELECT count(1) FROM course_term ct
  JOIN course_users cu ON cu.crsmain_pk1 = ct.crsmain_pk1
 WHERE cu.users_pk1 = ${param.users_pk1} AND ct.term_pk1 = ${param.term_pk1} AND cu.row_status = 0
