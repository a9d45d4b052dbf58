-- The module placements of a layout that a user may see (a module group of the module is the
-- "everyone" group, type E, or belongs to one of the user's institution roles, primary or
-- secondary), with is_required the layout family's required-module row (-1 when not required),
-- ordered by column and position; returned as a cursor.
CREATE OR REPLACE FUNCTION get_default_module_layouts(p_users_pk1 bigint, p_layout_pk1 bigint, OUT p_recordset refcursor)
AS $$
BEGIN
  OPEN p_recordset FOR
    SELECT COALESCE(lfrm.pk1, -1) is_required, ml.pk1, ml.module_pk1, ml.layout_pk1, ml.column_number, ml."position",
           ml.manually_added_ind, ml.minimized_ind
      FROM module_layout ml
      JOIN layout l ON l.pk1 = ml.layout_pk1
      LEFT JOIN layout_family_req_module lfrm ON lfrm.module_pk1 = ml.module_pk1 AND lfrm.layout_family_pk1 = l.layout_family_pk1
     WHERE ml.layout_pk1 = p_layout_pk1
       AND EXISTS (SELECT 1 FROM module_module_group mmg JOIN module_group mg ON mg.pk1 = mmg.module_group_pk1
                    WHERE mmg.module_pk1 = ml.module_pk1
                      AND (mg.module_group_type = 'E'
                           OR (mg.module_group_type = 'R'
                               AND (mg.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = p_users_pk1)
                                    OR mg.institution_roles_pk1 IN (SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = p_users_pk1)))))
     ORDER BY ml.column_number, ml."position";
END;
$$ LANGUAGE plpgsql
