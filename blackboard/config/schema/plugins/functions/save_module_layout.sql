-- Places a module on a layout at a column and position: the module's row on the layout is moved
-- there, or a new row is added when the layout does not hold the module yet.
CREATE OR REPLACE FUNCTION save_module_layout(layout_pk1 bigint, module_pk1 bigint, column_number integer, "position" integer)
RETURNS void AS $$
BEGIN
  UPDATE module_layout ml SET column_number = save_module_layout.column_number, "position" = save_module_layout."position"
   WHERE ml.layout_pk1 = save_module_layout.layout_pk1 AND ml.module_pk1 = save_module_layout.module_pk1;
  IF NOT FOUND THEN
    INSERT INTO module_layout (pk1, module_pk1, layout_pk1, column_number, "position", manually_added_ind, minimized_ind)
    VALUES (nextval('module_layout_seq'), save_module_layout.module_pk1, save_module_layout.layout_pk1,
            save_module_layout.column_number, save_module_layout."position", 'N', 'N');
  END IF;
END;
$$ LANGUAGE plpgsql
