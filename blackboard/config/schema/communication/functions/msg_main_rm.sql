CREATE OR REPLACE FUNCTION msg_main_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_msg_state s WHERE s.msgmain_pk1 = msg_main_rm.pk1;
  DELETE FROM msg_attachment a WHERE a.msgmain_pk1 = msg_main_rm.pk1;
  DELETE FROM msg_tag g WHERE g.msgmain_pk1 = msg_main_rm.pk1;
  UPDATE msg_main m SET msgmain_pk1 = NULL WHERE m.msgmain_pk1 = msg_main_rm.pk1;
  DELETE FROM msg_main t WHERE t.pk1 = msg_main_rm.pk1;
END;
$$ LANGUAGE plpgsql
