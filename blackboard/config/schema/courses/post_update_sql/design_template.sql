-- The default course and organisation design templates (DesignTemplate.TemplateUid COURSE_DEFAULT and
-- ORGANIZATION_DEFAULT), which keep, among others, the global IP filters of courses and organisations.
INSERT INTO design_template (pk1, template_uid, template_name)
SELECT nextval('design_template_seq'), t.uid, t.name
FROM (VALUES ('COURSE_DEFAULT', 'Course default'), ('ORGANIZATION_DEFAULT', 'Organization default')) AS t(uid, name)
WHERE NOT EXISTS (SELECT 1 FROM design_template d WHERE d.template_uid = t.uid)
/
