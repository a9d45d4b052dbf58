-- Inserts a row of conference_main (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION conference_main_cr(crsmain_pk1 bigint, groups_pk1 bigint, available_ind varchar, order_num bigint, name varchar, icon varchar, description text, text_format_type varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO conference_main (pk1, dtcreated, dtmodified, crsmain_pk1, groups_pk1, available_ind, order_num, name, icon, description, text_format_type)
  VALUES (nextval('conference_main_seq'), clock_timestamp(), clock_timestamp(), conference_main_cr.crsmain_pk1, conference_main_cr.groups_pk1, conference_main_cr.available_ind, conference_main_cr.order_num, conference_main_cr.name, conference_main_cr.icon, conference_main_cr.description, conference_main_cr.text_format_type)
  RETURNING conference_main.pk1 INTO conference_main_cr.pk1;
END;
$$ LANGUAGE plpgsql
