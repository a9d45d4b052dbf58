-- The course attributes every course must have (core, system-required, deployed), which a new form
-- for courses (FormManager.populateDefaultForm) gets a field for. Enum columns hold the ordinals of
-- their Java enums: attribute_def_type Core = 0, status Deployed = 1, value_type ShortString = 13,
-- MediumString = 14.
INSERT INTO attribute_definition (pk1, name, description, label, table_name, column_name, attribute_def_type, is_external,
                                  is_secure, is_securable, user_visible_ind, writable_ind, is_system_required,
                                  entity_datatype, value_type, status)
SELECT nextval('attribute_definition_seq'), a.name, a.label, a.label, 'course_main', a.col, '0', 'N', 'N', 'N', 'Y', 'Y', 'Y',
       'course', a.value_type, '1'
FROM (VALUES ('CourseId', 'Course ID', 'course_id', '13'),
             ('Title', 'Course Name', 'course_name', '14')) AS a(name, label, col, value_type)
WHERE NOT EXISTS (SELECT 1 FROM attribute_definition x WHERE x.entity_datatype = 'course' AND x.name = a.name)
