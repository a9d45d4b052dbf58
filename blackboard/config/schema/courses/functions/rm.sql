-- Deletes of one row (DeleteProcedureQuery calls <table>_rm(p1 := id)); dependent rows go first.
-- Deletes a row of course_main by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION course_main_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_users WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM group_users gu USING groups g WHERE gu.groups_pk1 = g.pk1 AND g.crsmain_pk1 = course_main_rm.p1;
  DELETE FROM groups WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_contents_files ccf USING course_contents c WHERE ccf.course_contents_pk1 = c.pk1 AND c.crsmain_pk1 = course_main_rm.p1;
  DELETE FROM link l USING course_contents c WHERE l.course_contents_pk1 = c.pk1 AND c.crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_contents WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_toc WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_application WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_navigation_item WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_course WHERE crsmain_pk1 = course_main_rm.p1 OR crsmain_parent_pk1 = course_main_rm.p1;
  DELETE FROM course_term WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM gateway_course_categories WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM community_course_categories WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM staffinformation WHERE crsmain_pk1 = course_main_rm.p1;
  DELETE FROM course_main t WHERE t.pk1 = course_main_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_course by its key.
CREATE OR REPLACE FUNCTION course_course_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_course t WHERE t.pk1 = course_course_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_users by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION course_users_rm(p1 bigint, modifier_pk1 bigint DEFAULT NULL, modifier_ip text DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM group_users WHERE course_users_pk1 = course_users_rm.p1;
  DELETE FROM course_users_uid WHERE course_users_pk1 = course_users_rm.p1;
  DELETE FROM course_content_users WHERE course_users_pk1 = course_users_rm.p1;
  DELETE FROM course_users t WHERE t.pk1 = course_users_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_users_uid by its key.
CREATE OR REPLACE FUNCTION course_users_uid_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_users_uid t WHERE t.pk1 = course_users_uid_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of enroll_request by its key.
CREATE OR REPLACE FUNCTION enroll_request_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM enroll_request t WHERE t.pk1 = enroll_request_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of groups by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION groups_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_users WHERE groups_pk1 = groups_rm.p1;
  DELETE FROM group_tool WHERE groups_pk1 = groups_rm.p1;
  DELETE FROM group_signup_sheet WHERE groups_pk1 = groups_rm.p1;
  DELETE FROM course_content_group WHERE groups_pk1 = groups_rm.p1;
  DELETE FROM groups t WHERE t.pk1 = groups_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of group_users by its key.
CREATE OR REPLACE FUNCTION group_users_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_users t WHERE t.pk1 = group_users_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of group_tool by its key.
CREATE OR REPLACE FUNCTION group_tool_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_tool t WHERE t.pk1 = group_tool_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of group_signup_sheet by its key.
CREATE OR REPLACE FUNCTION group_signup_sheet_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM group_signup_sheet t WHERE t.pk1 = group_signup_sheet_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_contents by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION course_contents_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_contents_files WHERE course_contents_pk1 = course_contents_rm.p1;
  DELETE FROM link WHERE course_contents_pk1 = course_contents_rm.p1;
  DELETE FROM avl_acl_user a USING avl_crit c, avl_rule r WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = r.pk1 AND r.course_contents_pk1 = course_contents_rm.p1;
  DELETE FROM avl_acl_group a USING avl_crit c, avl_rule r WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = r.pk1 AND r.course_contents_pk1 = course_contents_rm.p1;
  DELETE FROM avl_acl_role a USING avl_crit c, avl_rule r WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = r.pk1 AND r.course_contents_pk1 = course_contents_rm.p1;
  DELETE FROM avl_crit c USING avl_rule r WHERE c.avl_rule_pk1 = r.pk1 AND r.course_contents_pk1 = course_contents_rm.p1;
  DELETE FROM avl_rule WHERE course_contents_pk1 = course_contents_rm.p1;
  DELETE FROM course_content_users WHERE content_pk1 = course_contents_rm.p1;
  DELETE FROM course_content_group WHERE course_contents_pk1 = course_contents_rm.p1;
  PERFORM course_contents_rm(c.pk1) FROM course_contents c WHERE c.parent_pk1 = course_contents_rm.p1;
  DELETE FROM course_contents t WHERE t.pk1 = course_contents_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of files by its key.
CREATE OR REPLACE FUNCTION files_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM files t WHERE t.pk1 = files_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Detaches files from content: one file by its id, or every file of a content item; the file rows go too.
CREATE OR REPLACE FUNCTION course_contents_files_rm(files_pk1 bigint DEFAULT NULL, course_contents_pk1 bigint DEFAULT NULL) RETURNS void AS $$
DECLARE
  v_files bigint[];
BEGIN
  SELECT array_agg(j.files_pk1) INTO v_files FROM course_contents_files j
   WHERE j.files_pk1 = course_contents_files_rm.files_pk1 OR j.course_contents_pk1 = course_contents_files_rm.course_contents_pk1;
  DELETE FROM course_contents_files j WHERE j.files_pk1 = ANY(v_files);
  DELETE FROM files f WHERE f.pk1 = ANY(v_files);
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of link by its key.
CREATE OR REPLACE FUNCTION link_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM link t WHERE t.pk1 = link_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of staffinformation by its key.
CREATE OR REPLACE FUNCTION staffinformation_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM staffinformation t WHERE t.pk1 = staffinformation_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_content_users by its key.
CREATE OR REPLACE FUNCTION course_content_users_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_content_users t WHERE t.pk1 = course_content_users_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_content_group by its key.
CREATE OR REPLACE FUNCTION course_content_group_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_content_group t WHERE t.pk1 = course_content_group_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of avl_rule by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION avl_rule_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_user a USING avl_crit c WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = avl_rule_rm.p1;
  DELETE FROM avl_acl_group a USING avl_crit c WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = avl_rule_rm.p1;
  DELETE FROM avl_acl_role a USING avl_crit c WHERE a.avl_crit_pk1 = c.pk1 AND c.avl_rule_pk1 = avl_rule_rm.p1;
  DELETE FROM avl_crit WHERE avl_rule_pk1 = avl_rule_rm.p1;
  DELETE FROM avl_rule t WHERE t.pk1 = avl_rule_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of avl_crit by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION avl_crit_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_user WHERE avl_crit_pk1 = avl_crit_rm.p1;
  DELETE FROM avl_acl_group WHERE avl_crit_pk1 = avl_crit_rm.p1;
  DELETE FROM avl_acl_role WHERE avl_crit_pk1 = avl_crit_rm.p1;
  DELETE FROM avl_crit t WHERE t.pk1 = avl_crit_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of avl_acl_user by its key.
CREATE OR REPLACE FUNCTION avl_acl_user_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_user t WHERE t.pk1 = avl_acl_user_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of avl_acl_group by its key.
CREATE OR REPLACE FUNCTION avl_acl_group_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_group t WHERE t.pk1 = avl_acl_group_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of avl_acl_role by its key.
CREATE OR REPLACE FUNCTION avl_acl_role_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM avl_acl_role t WHERE t.pk1 = avl_acl_role_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_toc by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION course_toc_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM link WHERE course_toc_pk1 = course_toc_rm.p1;
  DELETE FROM course_toc t WHERE t.pk1 = course_toc_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of navigation_item by its key.
CREATE OR REPLACE FUNCTION navigation_item_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM navigation_item t WHERE t.pk1 = navigation_item_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of application by its key.
CREATE OR REPLACE FUNCTION application_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM application t WHERE t.pk1 = application_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_application by its key.
CREATE OR REPLACE FUNCTION course_application_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_application t WHERE t.pk1 = course_application_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of tab by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION tab_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_tab_group WHERE tab_pk1 = tab_rm.p1;
  DELETE FROM tab_institution_roles WHERE tab_pk1 = tab_rm.p1;
  DELETE FROM tab t WHERE t.pk1 = tab_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of tab_group by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION tab_group_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_tab_group WHERE tab_group_pk1 = tab_group_rm.p1;
  DELETE FROM tab_group_inst_roles WHERE tab_group_pk1 = tab_group_rm.p1;
  DELETE FROM tab_group t WHERE t.pk1 = tab_group_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of tab_tab_group by its key.
CREATE OR REPLACE FUNCTION tab_tab_group_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_tab_group t WHERE t.pk1 = tab_tab_group_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of term by its key, with the rows that depend on it.
CREATE OR REPLACE FUNCTION term_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_term WHERE term_pk1 = term_rm.p1;
  DELETE FROM term t WHERE t.pk1 = term_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_term by its key.
CREATE OR REPLACE FUNCTION course_term_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_term t WHERE t.pk1 = course_term_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of gateway_categories by its key.
CREATE OR REPLACE FUNCTION gateway_categories_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM gateway_categories t WHERE t.pk1 = gateway_categories_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of gateway_course_categories by its key.
CREATE OR REPLACE FUNCTION gateway_course_categories_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM gateway_course_categories t WHERE t.pk1 = gateway_course_categories_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of gateway_course_categories_uid by its key.
CREATE OR REPLACE FUNCTION gateway_course_categories_uid_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM gateway_course_categories_uid t WHERE t.pk1 = gateway_course_categories_uid_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of community_categories by its key.
CREATE OR REPLACE FUNCTION community_categories_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM community_categories t WHERE t.pk1 = community_categories_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of community_course_categories by its key.
CREATE OR REPLACE FUNCTION community_course_categories_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM community_course_categories t WHERE t.pk1 = community_course_categories_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of community_course_categories_uid by its key.
CREATE OR REPLACE FUNCTION community_course_categories_uid_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM community_course_categories_uid t WHERE t.pk1 = community_course_categories_uid_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of attribute_definition by its key.
CREATE OR REPLACE FUNCTION attribute_definition_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM attribute_definition t WHERE t.pk1 = attribute_definition_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_size by its key.
CREATE OR REPLACE FUNCTION course_size_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_size t WHERE t.pk1 = course_size_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_theme by its key.
CREATE OR REPLACE FUNCTION course_theme_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_theme t WHERE t.pk1 = course_theme_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of tab_group_inst_roles by its key.
CREATE OR REPLACE FUNCTION tab_group_inst_roles_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_group_inst_roles t WHERE t.pk1 = tab_group_inst_roles_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of tab_institution_roles by its key.
CREATE OR REPLACE FUNCTION tab_institution_roles_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tab_institution_roles t WHERE t.pk1 = tab_institution_roles_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of course_navigation_item by its key.
CREATE OR REPLACE FUNCTION course_navigation_item_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_navigation_item t WHERE t.pk1 = course_navigation_item_rm.p1;
END;
$$ LANGUAGE plpgsql
/
-- Deletes a row of user_column_access by its key.
CREATE OR REPLACE FUNCTION user_column_access_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_column_access t WHERE t.pk1 = user_column_access_rm.p1;
END;
$$ LANGUAGE plpgsql
/
