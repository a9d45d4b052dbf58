-- Copies the activity of each whole day of activity_accumulator that system_tracking has no row for yet
-- into one system_tracking row of that day (the first step of the purge task, PurgeAccumulatorUtil): the
-- day's sessions, page views (all and of courses), successful and failed log-ins, active users, courses,
-- organizations and course users, with the users (by system role and by institution role pk1 1 to 20),
-- courses, organizations, course users (by role), cartridges and plug-ins as they stand.
CREATE OR REPLACE FUNCTION daily_system_tracking() RETURNS void AS $$
BEGIN
  INSERT INTO system_tracking ("timestamp", sessions, page_views, course_page_views, login_attempts_success,
      login_attempts_failure, activeusers, activecourses, activeorganizations, active_course_users, users, available_users, users_a,
      users_c, users_h, users_n, users_o, users_r, users_u, users_z, inst_users_1, inst_users_2, inst_users_3,
      inst_users_4, inst_users_5, inst_users_6, inst_users_7, inst_users_8, inst_users_9, inst_users_10,
      inst_users_11, inst_users_12, inst_users_13, inst_users_14, inst_users_15, inst_users_16, inst_users_17,
      inst_users_18, inst_users_19, inst_users_20, courses, organizations, course_users_b, course_users_g,
      course_users_p, course_users_s, course_users_t, course_users_u, cartridges, systemextensions)
  SELECT a.*, u.*, c.*, cu.*, (SELECT count(*) FROM cartridge), (SELECT count(*) FROM plugins)
  FROM (SELECT date_trunc('day', aa."timestamp"), count(DISTINCT aa.session_id),
               count(*) FILTER (WHERE aa.event_type LIKE '%\_ACCESS'),
               count(*) FILTER (WHERE aa.event_type LIKE '%\_ACCESS' AND aa.course_pk1 IS NOT NULL),
               count(*) FILTER (WHERE aa.event_type = 'LOGIN_ATTEMPT' AND aa.status = 1),
               count(*) FILTER (WHERE aa.event_type = 'LOGIN_ATTEMPT' AND aa.status = 0),
               count(DISTINCT aa.user_pk1),
               count(DISTINCT aa.course_pk1) FILTER (WHERE cm.service_level <> 'C'),
               count(DISTINCT aa.course_pk1) FILTER (WHERE cm.service_level = 'C'),
               count(DISTINCT aa.user_pk1) FILTER (WHERE aa.course_pk1 IS NOT NULL)
        FROM activity_accumulator aa LEFT JOIN course_main cm ON cm.pk1 = aa.course_pk1
        WHERE aa."timestamp" < date_trunc('day', now())
          AND NOT EXISTS (SELECT 1 FROM system_tracking s
                          WHERE date_trunc('day', s."timestamp") = date_trunc('day', aa."timestamp"))
        GROUP BY 1) a,
       (SELECT count(*), count(*) FILTER (WHERE u.available_ind = 'Y'),
               count(*) FILTER (WHERE u.system_role = 'A'), count(*) FILTER (WHERE u.system_role = 'C'),
               count(*) FILTER (WHERE u.system_role = 'H'), count(*) FILTER (WHERE u.system_role = 'N'),
               count(*) FILTER (WHERE u.system_role = 'O'), count(*) FILTER (WHERE u.system_role = 'R'),
               count(*) FILTER (WHERE u.system_role = 'U'), count(*) FILTER (WHERE u.system_role = 'Z'),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 1), count(*) FILTER (WHERE u.institution_roles_pk1 = 2),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 3), count(*) FILTER (WHERE u.institution_roles_pk1 = 4),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 5), count(*) FILTER (WHERE u.institution_roles_pk1 = 6),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 7), count(*) FILTER (WHERE u.institution_roles_pk1 = 8),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 9), count(*) FILTER (WHERE u.institution_roles_pk1 = 10),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 11), count(*) FILTER (WHERE u.institution_roles_pk1 = 12),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 13), count(*) FILTER (WHERE u.institution_roles_pk1 = 14),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 15), count(*) FILTER (WHERE u.institution_roles_pk1 = 16),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 17), count(*) FILTER (WHERE u.institution_roles_pk1 = 18),
               count(*) FILTER (WHERE u.institution_roles_pk1 = 19), count(*) FILTER (WHERE u.institution_roles_pk1 = 20)
        FROM users u) u,
       (SELECT count(*) FILTER (WHERE c.service_level <> 'C'), count(*) FILTER (WHERE c.service_level = 'C') FROM course_main c) c,
       (SELECT count(*) FILTER (WHERE cu.role = 'B'), count(*) FILTER (WHERE cu.role = 'G'),
               count(*) FILTER (WHERE cu.role = 'P'), count(*) FILTER (WHERE cu.role = 'S'),
               count(*) FILTER (WHERE cu.role = 'T'), count(*) FILTER (WHERE cu.role = 'U')
        FROM course_users cu) cu;
END;
$$ LANGUAGE plpgsql
