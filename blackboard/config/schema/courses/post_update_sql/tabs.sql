-- The built-in Courses and Community tabs (Tab.TabType courses and community), found by their navigation item
-- handle: the course link of a notification mail (NautilusUtils.getCourseHomeUrl, CourseXO.getTabTabGroupStr) opens
-- a course under the Courses tab and an organization under the Community tab, through the tab's link to its tab
-- group. Enabled system tabs of Tab's default type HREF, which TabManager.getAvailableTabs does not check against a
-- navigation item.
INSERT INTO tab (pk1, label, internal_handle, ext_ref, type, tab_scope, enabled_ind, position)
SELECT nextval('tab_seq'), t.label, t.handle, t.ext_ref, 'HREF', 'S', 'Y', t.position
FROM (VALUES ('Courses', 'lf_courses', 'courses', 1), ('Community', 'lf_community', 'community', 2))
     AS t(label, handle, ext_ref, position)
WHERE NOT EXISTS (SELECT 1 FROM tab x WHERE x.internal_handle = t.handle)
/
-- The default tab group, enabled for everyone, holding both tabs.
INSERT INTO tab_group (pk1, ext_ref, label, enabled_ind, position)
SELECT nextval('tab_group_seq'), 'default', 'Default', 'Y', 1
WHERE NOT EXISTS (SELECT 1 FROM tab_group WHERE ext_ref = 'default')
/
INSERT INTO tab_tab_group (pk1, tab_pk1, position, tab_group_pk1)
SELECT nextval('tab_tab_group_seq'), t.pk1, t.position, g.pk1
FROM tab t, tab_group g
WHERE t.internal_handle IN ('lf_courses', 'lf_community')
  AND g.ext_ref = 'default'
  AND NOT EXISTS (SELECT 1 FROM tab_tab_group x WHERE x.tab_pk1 = t.pk1 AND x.tab_group_pk1 = g.pk1)
/
