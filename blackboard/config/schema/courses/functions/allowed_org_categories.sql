-- The organization categories a user may see, read as a table by the category loaders: those active
-- and available, and either not restricted or opened to one of the user's institution roles (primary
-- or secondary).
CREATE OR REPLACE FUNCTION allowed_org_categories(p_users_pk1 bigint)
  RETURNS TABLE (pk1 bigint) AS $$
  SELECT cc.pk1 FROM community_categories cc
   WHERE cc.row_status = 0 AND cc.available_ind = 'Y'
     AND (cc.restrict_ind = 'N'
          OR EXISTS (SELECT 1 FROM community_categories_roles ccr
                      WHERE ccr.community_categories_pk1 = cc.pk1
                        AND ccr.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = p_users_pk1
                                                          UNION
                                                          SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = p_users_pk1)))
$$ LANGUAGE sql STABLE
