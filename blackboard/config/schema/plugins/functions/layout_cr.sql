-- Inserts a row of layout (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION layout_cr(layout_family_pk1 bigint, crsmain_pk1 bigint, users_pk1 bigint, default_ind varchar, layout_ui_style varchar, menu_layout_ui_style varchar, menu_column_width integer, content_column_1 integer, content_column_2 integer, content_column_3 integer, layout_type varchar, menu_column_width_type varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO layout (pk1, layout_family_pk1, crsmain_pk1, users_pk1, default_ind, layout_ui_style, menu_layout_ui_style, menu_column_width, content_column_1, content_column_2, content_column_3, layout_type, menu_column_width_type)
  VALUES (nextval('layout_seq'), layout_cr.layout_family_pk1, layout_cr.crsmain_pk1, layout_cr.users_pk1, layout_cr.default_ind, layout_cr.layout_ui_style, layout_cr.menu_layout_ui_style, layout_cr.menu_column_width, layout_cr.content_column_1, layout_cr.content_column_2, layout_cr.content_column_3, layout_cr.layout_type, layout_cr.menu_column_width_type)
  RETURNING layout.pk1 INTO layout_cr.pk1;
END;
$$ LANGUAGE plpgsql
