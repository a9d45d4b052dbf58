-- Inserts a row of forum_main (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION forum_main_cr(confmain_pk1 bigint, order_num bigint, name varchar, description text, text_format_type varchar, available_ind varchar, post_first varchar, start_date timestamp, end_date timestamp, uuid varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO forum_main (pk1, dtcreated, dtmodified, confmain_pk1, order_num, name, description, text_format_type, available_ind, post_first, start_date, end_date, uuid)
  VALUES (nextval('forum_main_seq'), clock_timestamp(), clock_timestamp(), forum_main_cr.confmain_pk1, forum_main_cr.order_num, forum_main_cr.name, forum_main_cr.description, forum_main_cr.text_format_type, forum_main_cr.available_ind, forum_main_cr.post_first, forum_main_cr.start_date, forum_main_cr.end_date, forum_main_cr.uuid)
  RETURNING forum_main.pk1 INTO forum_main_cr.pk1;
END;
$$ LANGUAGE plpgsql
