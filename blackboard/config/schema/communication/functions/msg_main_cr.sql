-- Inserts a row of msg_main (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION msg_main_cr(posted_date timestamp, last_edit_date timestamp, users_pk1 bigint, forummain_pk1 bigint, msgmain_pk1 bigint, thread_pk1 bigint, cartrg_flag varchar, post_as_annon_ind varchar, thread_locked varchar, hit_count bigint, posted_name varchar, subject varchar, body_length bigint, msg_text text, text_format_type varchar, linkrefid varchar, post_first_ind varchar, deanonymize_ind varchar, last_update_users_pk1 bigint, lifecycle varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO msg_main (pk1, dtcreated, dtmodified, posted_date, last_edit_date, users_pk1, forummain_pk1, msgmain_pk1, thread_pk1, cartrg_flag, post_as_annon_ind, thread_locked, hit_count, posted_name, subject, body_length, msg_text, text_format_type, linkrefid, post_first_ind, deanonymize_ind, last_update_users_pk1, lifecycle)
  VALUES (nextval('msg_main_seq'), clock_timestamp(), clock_timestamp(), msg_main_cr.posted_date, msg_main_cr.last_edit_date, msg_main_cr.users_pk1, msg_main_cr.forummain_pk1, msg_main_cr.msgmain_pk1, msg_main_cr.thread_pk1, msg_main_cr.cartrg_flag, msg_main_cr.post_as_annon_ind, msg_main_cr.thread_locked, msg_main_cr.hit_count, msg_main_cr.posted_name, msg_main_cr.subject, msg_main_cr.body_length, msg_main_cr.msg_text, msg_main_cr.text_format_type, msg_main_cr.linkrefid, msg_main_cr.post_first_ind, msg_main_cr.deanonymize_ind, msg_main_cr.last_update_users_pk1, msg_main_cr.lifecycle)
  RETURNING msg_main.pk1 INTO msg_main_cr.pk1;
END;
$$ LANGUAGE plpgsql
