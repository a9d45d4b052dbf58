CREATE OR REPLACE FUNCTION user_msg_state_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_msg_state t WHERE t.pk1 = user_msg_state_rm.pk1;
END;
$$ LANGUAGE plpgsql
