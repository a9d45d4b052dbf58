-- Named queries of the announcement managers; values are bound parameters.
-- An announcement is shown while now lies between its start and end dates (each may be open).
-- A user sees the announcements of the courses he is an active member of, and the system
-- announcements shown in courses; an observer sees the same.

-- @name announcement.get_announcement_list_for_course
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.crsmain_pk1 = ${param.course_id}
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
 ORDER BY a.order_num, a.pk1 DESC

-- @name announcement.get_announcement_list_for_course_all
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE (a.crsmain_pk1 = ${param.course_id} OR (a.announcement_type = 'S' AND a.show_on_courses = 'Y'))
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
 ORDER BY a.announcement_type DESC, a.order_num, a.pk1 DESC

-- @name announcement.get_announcement_list_for_course_all_with_unavailable
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.crsmain_pk1 = ${param.course_id} OR (a.announcement_type = 'S' AND a.show_on_courses = 'Y')
 ORDER BY a.announcement_type DESC, a.order_num, a.pk1 DESC

-- @name announcement.get_announcement_list_for_course_since
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.crsmain_pk1 = ${param.course_id}
   AND COALESCE(a.start_date, a.dtcreated) >= ${param.since_date}
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
 ORDER BY a.order_num, a.pk1 DESC

-- @name announcement.get_announcement_list_all
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE (a.crsmain_pk1 IN (SELECT cu.crsmain_pk1 FROM course_users cu WHERE cu.users_pk1 = ${param.user_id} AND cu.row_status = 0)
        OR (a.announcement_type = 'S' AND a.show_on_courses = 'Y'))
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
 ORDER BY a.announcement_type DESC, a.order_num, a.pk1 DESC

-- @name announcement.get_announcement_list_since
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE (a.crsmain_pk1 IN (SELECT cu.crsmain_pk1 FROM course_users cu WHERE cu.users_pk1 = ${param.user_id} AND cu.row_status = 0)
        OR (a.announcement_type = 'S' AND a.show_on_courses = 'Y'))
   AND COALESCE(a.start_date, a.dtcreated) >= ${param.since_date}
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
 ORDER BY a.announcement_type DESC, a.order_num, a.pk1 DESC

-- @name announcement.get_announcement_list_for_announce_type
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.announcement_type = ${param.announce_type}
   AND (a.announcement_type = 'S' OR a.crsmain_pk1 IN (SELECT cu.crsmain_pk1 FROM course_users cu WHERE cu.users_pk1 = ${param.user_id} AND cu.row_status = 0))
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
 ORDER BY a.order_num, a.pk1 DESC

-- @name announcement.get_announcement_list_for_announce_type_since
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.announcement_type = ${param.announce_type}
   AND (a.announcement_type = 'S' OR a.crsmain_pk1 IN (SELECT cu.crsmain_pk1 FROM course_users cu WHERE cu.users_pk1 = ${param.user_id} AND cu.row_status = 0))
   AND COALESCE(a.start_date, a.dtcreated) >= ${param.since_date}
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
 ORDER BY a.order_num, a.pk1 DESC

-- @name announcement.get_announcement_list_exclude_hidden
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.announcement_type = 'S'
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
   AND NOT EXISTS (SELECT 1 FROM announcement_status s WHERE s.announcements_pk1 = a.pk1 AND s.users_pk1 = ${param.user_id} AND s.hidden = 'Y')
 ORDER BY a.order_num, a.pk1 DESC

-- @name announcement.load_system_announcements_on_login_page
SELECT $map.getColumns("a") FROM $map.getTable("a")
 WHERE a.announcement_type = 'S' AND a.show_on_login = 'Y'
   AND (a.start_date IS NULL OR a.start_date <= current_timestamp) AND (a.end_date IS NULL OR a.end_date >= current_timestamp)
 ORDER BY a.order_num, a.pk1 DESC
#if($numOfAnnouncements) LIMIT $numOfAnnouncements #end
