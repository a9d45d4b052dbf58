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
