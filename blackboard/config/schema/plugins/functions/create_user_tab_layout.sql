-- Gives a user a layout of their own for a tab: a copy of the tab's default layout holding the
-- module placements of the default layout that the user may see (as get_default_module_layouts).
-- A user who already has a layout for the tab keeps it.
CREATE OR REPLACE FUNCTION create_user_tab_layout(users_pk1 bigint, tab_pk1 bigint)
RETURNS void AS $$
DECLARE
  def layout%ROWTYPE;
  new_pk1 bigint;
BEGIN
  IF EXISTS (SELECT 1 FROM layout l JOIN layout_family lf ON lf.pk1 = l.layout_family_pk1
              WHERE lf.tab_pk1 = create_user_tab_layout.tab_pk1 AND l.users_pk1 = create_user_tab_layout.users_pk1) THEN
    RETURN;
  END IF;
  SELECT l.* INTO def FROM layout l JOIN layout_family lf ON lf.pk1 = l.layout_family_pk1
   WHERE lf.tab_pk1 = create_user_tab_layout.tab_pk1 AND l.users_pk1 IS NULL AND l.default_ind = 'Y';
  IF NOT FOUND THEN
    RAISE EXCEPTION 'No default layout for tab %', create_user_tab_layout.tab_pk1;
  END IF;
  INSERT INTO layout (pk1, layout_family_pk1, crsmain_pk1, users_pk1, default_ind, layout_ui_style, menu_layout_ui_style,
                      menu_column_width, content_column_1, content_column_2, content_column_3, layout_type, menu_column_width_type)
  VALUES (nextval('layout_seq'), def.layout_family_pk1, def.crsmain_pk1, create_user_tab_layout.users_pk1, 'N',
          def.layout_ui_style, def.menu_layout_ui_style, def.menu_column_width, def.content_column_1, def.content_column_2,
          def.content_column_3, def.layout_type, def.menu_column_width_type)
  RETURNING pk1 INTO new_pk1;
  INSERT INTO module_layout (pk1, module_pk1, layout_pk1, column_number, "position", manually_added_ind, minimized_ind)
  SELECT nextval('module_layout_seq'), ml.module_pk1, new_pk1, ml.column_number, ml."position", ml.manually_added_ind, ml.minimized_ind
    FROM module_layout ml
   WHERE ml.layout_pk1 = def.pk1
     AND EXISTS (SELECT 1 FROM module_module_group mmg JOIN module_group mg ON mg.pk1 = mmg.module_group_pk1
                  WHERE mmg.module_pk1 = ml.module_pk1
                    AND (mg.module_group_type = 'E'
                         OR (mg.module_group_type = 'R'
                             AND (mg.institution_roles_pk1 IN (SELECT u.institution_roles_pk1 FROM users u WHERE u.pk1 = create_user_tab_layout.users_pk1)
                                  OR mg.institution_roles_pk1 IN (SELECT ur.institution_roles_pk1 FROM user_roles ur WHERE ur.users_pk1 = create_user_tab_layout.users_pk1)))));
END;
$$ LANGUAGE plpgsql
