-- The course SYSTEM (CourseDbLoader.loadSystemCourse) that system announcements without a course are kept in.
INSERT INTO course_main (pk1, dtcreated, dtmodified, data_src_pk1, course_name, course_id, lower_course_id, batch_uid,
                         row_status, service_level, available_ind)
SELECT nextval('course_main_seq'), clock_timestamp(), clock_timestamp(), 2, 'SYSTEM', 'SYSTEM', 'system', 'SYSTEM',
       0, 'S', 'Y'
WHERE NOT EXISTS (SELECT 1 FROM course_main WHERE course_id = 'SYSTEM')
/
