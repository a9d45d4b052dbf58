-- The system theme (SystemThemes.LEARN_2012, the theme that brands of a deleted theme fall back to)
-- and the default brand, for every host and role without a brand of its own, in that theme.
INSERT INTO theme (pk1, name, ext_ref, default_ind, description, tabstyle, tabalignment, framesize, iconset, coursenameusage, dtmodified)
SELECT nextval('theme_seq'), 'Learn 2012', 'learn_2012', 'Y', 'The system theme', 'roundCorners', 'left', 'large', '0', 'N', now()
WHERE NOT EXISTS (SELECT 1 FROM theme WHERE ext_ref = 'learn_2012')
/
INSERT INTO virtual_hosts (pk1, dtmodified, vhost, name, page_title, standard_support_link_ind, default_ind, theme_pk1, coursenameusage)
SELECT nextval('virtual_hosts_seq'), now(), 'DEFAULT', 'Default', 'Default', 'Y', 'Y', t.pk1, 'N'
FROM theme t
WHERE t.ext_ref = 'learn_2012'
  AND NOT EXISTS (SELECT 1 FROM virtual_hosts WHERE default_ind = 'Y')
/
INSERT INTO brands (pk1, virtual_hosts_pk1, hostname, available_ind)
SELECT nextval('brands_seq'), v.pk1, 'DEFAULT', 'Y'
FROM virtual_hosts v
WHERE v.default_ind = 'Y'
  AND NOT EXISTS (SELECT 1 FROM brands b WHERE b.virtual_hosts_pk1 = v.pk1)
