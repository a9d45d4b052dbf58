-- The course categories a user may see, read as a table by the category loaders: those active and
-- available, and either not restricted or opened to one of the user's institution roles (primary or
-- secondary).
CREATE OR REPLACE FUNCTION allowed_course_categories(p_users_pk1 bigint)
  RETURNS TABLE (pk1 bigint) AS $$
  SELECT gc.pk1 FROM gateway_categories gc
   WHERE gc.row_status = 0 AND gc.available_ind = 'Y'
     AND (gc.restrict_ind = 'N'
          OR EXISTS (SELECT 1 FROM gateway_categories_roles gcr
                      WHERE gcr.gateway_categories_pk1 = gc.pk1
                        AND gcr.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = p_users_pk1
                                                          UNION
                                                          SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = p_users_pk1)))
$$ LANGUAGE sql STABLE
