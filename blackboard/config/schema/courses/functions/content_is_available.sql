-- Availability of a content item to a user: the item must be available and within its dates, and
-- when it has adaptive release rules, the user must pass at least one rule (a rule passes when
-- all its criteria do). Criteria: ACL (listed user, member of a listed group, or a listed
-- institution role), DATE_RANGE; other criteria types are decided by the application.
CREATE OR REPLACE FUNCTION content_is_available(p_content_pk1 bigint, p_users_pk1 bigint, p_available_ind char,
    p_partially_visible_ind char, p_cnthndlr_handle varchar, p_web_url_host varchar,
    p_start_date timestamp, p_end_date timestamp, p_now timestamp) RETURNS char AS $$
BEGIN
  IF COALESCE(p_available_ind, 'N') <> 'Y' THEN
    RETURN 'N';
  END IF;
  IF (p_start_date IS NOT NULL AND p_start_date > p_now) OR (p_end_date IS NOT NULL AND p_end_date < p_now) THEN
    RETURN 'N';
  END IF;
  IF NOT EXISTS (SELECT 1 FROM avl_rule r WHERE r.course_contents_pk1 = p_content_pk1) THEN
    RETURN 'Y';
  END IF;
  IF EXISTS (
      SELECT 1 FROM avl_rule r
       WHERE r.course_contents_pk1 = p_content_pk1
         AND NOT EXISTS (
           SELECT 1 FROM avl_crit c
            WHERE c.avl_rule_pk1 = r.pk1
              AND NOT CASE c.crit_type
                WHEN 'ACL' THEN
                  EXISTS (SELECT 1 FROM avl_acl_user a WHERE a.avl_crit_pk1 = c.pk1 AND a.users_pk1 = p_users_pk1)
                  OR EXISTS (SELECT 1 FROM avl_acl_group a JOIN group_users gu ON gu.groups_pk1 = a.groups_pk1
                               JOIN course_users cu ON cu.pk1 = gu.course_users_pk1
                              WHERE a.avl_crit_pk1 = c.pk1 AND cu.users_pk1 = p_users_pk1)
                  OR EXISTS (SELECT 1 FROM avl_acl_role a JOIN users u ON u.institution_roles_pk1 = a.institution_roles_pk1
                              WHERE a.avl_crit_pk1 = c.pk1 AND u.pk1 = p_users_pk1)
                WHEN 'DATE_RANGE' THEN
                  (c.start_date IS NULL OR c.start_date <= p_now) AND (c.end_date IS NULL OR c.end_date >= p_now)
                ELSE true
              END)) THEN
    RETURN 'Y';
  END IF;
  RETURN 'N';
END;
$$ LANGUAGE plpgsql STABLE
