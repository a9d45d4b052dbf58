-- The course content area (CourseNavigationApplicationType.CONTENT_AREA, application "content"), a built-in tool of
-- courses and organizations that is always on (enabled mask: course 2, organization 4); content notifications check it.
INSERT INTO application (pk1, application, name, label, enabled_mask, system_tool_ind, course_tool_ind, org_tool_ind,
  group_tool_ind, course_enabled_state, org_enabled_state, can_allow_guest_ind, can_allow_observer_ind, can_relabel_ind,
  can_configure_ind, relabel_ind)
SELECT nextval('application_seq'), 'content', 'Content', 'Content', 6, 'N', 'Y', 'Y', 'N', 'A', 'A', 'Y', 'Y', 'N', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM application WHERE application = 'content')
/
-- The students' grades (CourseNavigationApplicationType.STUDENT_GRADEBOOK, application "student_gradebook", My Grades),
-- on in courses and organizations alike; grade notifications check it.
INSERT INTO application (pk1, application, name, label, enabled_mask, system_tool_ind, course_tool_ind, org_tool_ind,
  group_tool_ind, course_enabled_state, org_enabled_state, can_allow_guest_ind, can_allow_observer_ind, can_relabel_ind,
  can_configure_ind, relabel_ind)
SELECT nextval('application_seq'), 'student_gradebook', 'My Grades', 'My Grades', 6, 'N', 'Y', 'Y', 'N', 'A', 'A', 'N', 'Y', 'N', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM application WHERE application = 'student_gradebook')
/
-- The course announcements (CourseNavigationApplicationType.ANNNOUNCEMENTS, application "announcements"), on in
-- courses and organizations alike; announcement notifications check it.
INSERT INTO application (pk1, application, name, label, enabled_mask, system_tool_ind, course_tool_ind, org_tool_ind,
  group_tool_ind, course_enabled_state, org_enabled_state, can_allow_guest_ind, can_allow_observer_ind, can_relabel_ind,
  can_configure_ind, relabel_ind)
SELECT nextval('application_seq'), 'announcements', 'Announcements', 'Announcements', 6, 'N', 'Y', 'Y', 'N', 'A', 'A', 'Y', 'Y', 'N', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM application WHERE application = 'announcements')
/
-- The course messages (CourseNavigationApplicationType.MESSAGES, application "messages"), on in courses and
-- organizations alike; course message notifications check it.
INSERT INTO application (pk1, application, name, label, enabled_mask, system_tool_ind, course_tool_ind, org_tool_ind,
  group_tool_ind, course_enabled_state, org_enabled_state, can_allow_guest_ind, can_allow_observer_ind, can_relabel_ind,
  can_configure_ind, relabel_ind)
SELECT nextval('application_seq'), 'messages', 'Course Messages', 'Course Messages', 6, 'N', 'Y', 'Y', 'N', 'A', 'A', 'N', 'Y', 'N', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM application WHERE application = 'messages')
/
-- The discussion board (CourseNavigationApplicationType.DISCUSSION_BOARD, application "discussion_board"), on in
-- courses and organizations alike; forum and thread notifications check it.
INSERT INTO application (pk1, application, name, label, enabled_mask, system_tool_ind, course_tool_ind, org_tool_ind,
  group_tool_ind, course_enabled_state, org_enabled_state, can_allow_guest_ind, can_allow_observer_ind, can_relabel_ind,
  can_configure_ind, relabel_ind)
SELECT nextval('application_seq'), 'discussion_board', 'Discussion Board', 'Discussion Board', 6, 'N', 'Y', 'Y', 'N', 'A', 'A', 'Y', 'Y', 'N', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM application WHERE application = 'discussion_board')
/
-- Adaptive release (CourseNavigationApplicationType.ADAPTIVE_RELEASE, application "avl_rule"), on by default in courses
-- and organizations and to be turned off in one; the content loader asks it whether an item's rules count.
INSERT INTO application (pk1, application, name, label, enabled_mask, system_tool_ind, course_tool_ind, org_tool_ind,
  group_tool_ind, course_enabled_state, org_enabled_state, can_allow_guest_ind, can_allow_observer_ind, can_relabel_ind,
  can_configure_ind, relabel_ind)
SELECT nextval('application_seq'), 'avl_rule', 'Adaptive Release', 'Adaptive Release', 6, 'N', 'Y', 'Y', 'N', 'O', 'O', 'N', 'N', 'N', 'N', 'N'
WHERE NOT EXISTS (SELECT 1 FROM application WHERE application = 'avl_rule')
/
