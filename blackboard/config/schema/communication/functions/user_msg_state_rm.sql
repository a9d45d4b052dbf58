CREATE OR REPLACE FUNCTION user_msg_state_rm(p1 bigint DEFAULT NULL, users_pk1 bigint DEFAULT NULL, msgmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM user_msg_state t WHERE t.pk1 = user_msg_state_rm.p1 OR t.users_pk1 = user_msg_state_rm.users_pk1
     OR t.msgmain_pk1 = user_msg_state_rm.msgmain_pk1;
END;
$$ LANGUAGE plpgsql
