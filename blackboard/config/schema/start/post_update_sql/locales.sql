-- The shipped locales: en_US (the default) and fr_FR.
INSERT INTO locales (pk1, locale, name, alias, is_enabled_course, is_enabled_organization, is_enabled_user, is_enabled,
                     is_default, is_editable, is_ultra_compat, is_left_to_right, bb_version, version_major, version_minor,
                     version_patch, calendar_type)
SELECT nextval('locales_seq'), 'en_US', 'locale.en_US.name', 'en_US', 'Y', 'Y', 'Y', 'Y', 'Y', 'N', 'Y', 'Y', '1.0.0', 1, 0, 0, 'GG'
WHERE NOT EXISTS (SELECT 1 FROM locales WHERE locale = 'en_US')
/
INSERT INTO locales (pk1, locale, name, alias, is_enabled_course, is_enabled_organization, is_enabled_user, is_enabled,
                     is_default, is_editable, is_ultra_compat, is_left_to_right, bb_version, version_major, version_minor,
                     version_patch, calendar_type)
SELECT nextval('locales_seq'), 'fr_FR', 'locale.fr_FR.name', 'fr_FR', 'Y', 'Y', 'Y', 'Y', 'N', 'N', 'Y', 'Y', '1.0.0', 1, 0, 0, 'GG'
WHERE NOT EXISTS (SELECT 1 FROM locales WHERE locale = 'fr_FR')
/
