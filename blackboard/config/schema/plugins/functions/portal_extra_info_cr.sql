-- Inserts a row of portal_extra_info (insert procedure of its map: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION portal_extra_info_cr(portal_viewer_pk1 bigint, module_pk1 bigint, folder_name varchar, extra_info text, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO portal_extra_info (pk1, portal_viewer_pk1, module_pk1, folder_name, extra_info)
  VALUES (nextval('portal_extra_info_seq'), portal_extra_info_cr.portal_viewer_pk1, portal_extra_info_cr.module_pk1, portal_extra_info_cr.folder_name, portal_extra_info_cr.extra_info)
  RETURNING portal_extra_info.pk1 INTO portal_extra_info_cr.pk1;
END;
$$ LANGUAGE plpgsql
