-- The built-in course tools (CourseNavigationApplicationType), tools of courses and organizations alike (enabled
-- mask: course 2, organization 4), each given by its application, name, enabled state in courses and organizations,
-- and whether guests and observers may be allowed:
-- - the course content area ("content"), always on; content notifications check it;
-- - the students' grades ("student_gradebook", My Grades), on; grade notifications check it;
-- - the course announcements ("announcements"), on; announcement notifications check it;
-- - the course messages ("messages"), on; course message notifications check it;
-- - the discussion board ("discussion_board"), on; forum and thread notifications check it;
-- - adaptive release ("avl_rule"), on by default and to be turned off in one course or organization; the content
--   loader asks it whether an item's rules count.
INSERT INTO application (pk1, application, name, label, enabled_mask, system_tool_ind, course_tool_ind, org_tool_ind,
  group_tool_ind, course_enabled_state, org_enabled_state, can_allow_guest_ind, can_allow_observer_ind, can_relabel_ind,
  can_configure_ind, relabel_ind)
SELECT nextval('application_seq'), t.application, t.name, t.name, 6, 'N', 'Y', 'Y', 'N', t.enabled_state, t.enabled_state,
       t.guest_ind, t.observer_ind, 'N', 'N', 'N'
FROM (VALUES ('content', 'Content', 'A', 'Y', 'Y'),
             ('student_gradebook', 'My Grades', 'A', 'N', 'Y'),
             ('announcements', 'Announcements', 'A', 'Y', 'Y'),
             ('messages', 'Course Messages', 'A', 'N', 'Y'),
             ('discussion_board', 'Discussion Board', 'A', 'Y', 'Y'),
             ('avl_rule', 'Adaptive Release', 'O', 'N', 'N'))
     AS t(application, name, enabled_state, guest_ind, observer_ind)
WHERE NOT EXISTS (SELECT 1 FROM application a WHERE a.application = t.application)
/
