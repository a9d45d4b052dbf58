-- Inserts a row of user_msg_state (insert procedure of its DbMap: one parameter per INPUT column, the new pk1 returned).
CREATE OR REPLACE FUNCTION user_msg_state_cr(msgmain_pk1 bigint, users_pk1 bigint, important_ind varchar, msg_read_count bigint, rating bigint, subscribed_ind varchar, read_state_ind varchar, OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO user_msg_state (pk1, msgmain_pk1, users_pk1, important_ind, msg_read_count, rating, subscribed_ind, read_state_ind)
  VALUES (nextval('user_msg_state_seq'), user_msg_state_cr.msgmain_pk1, user_msg_state_cr.users_pk1, user_msg_state_cr.important_ind, user_msg_state_cr.msg_read_count, user_msg_state_cr.rating, user_msg_state_cr.subscribed_ind, user_msg_state_cr.read_state_ind)
  RETURNING user_msg_state.pk1 INTO user_msg_state_cr.pk1;
END;
$$ LANGUAGE plpgsql
