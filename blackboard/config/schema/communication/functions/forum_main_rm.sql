CREATE OR REPLACE FUNCTION forum_main_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_msg_state s USING msg_main m WHERE s.msgmain_pk1 = m.pk1 AND m.forummain_pk1 = forum_main_rm.pk1;
  DELETE FROM msg_attachment a USING msg_main m WHERE a.msgmain_pk1 = m.pk1 AND m.forummain_pk1 = forum_main_rm.pk1;
  DELETE FROM msg_main m WHERE m.forummain_pk1 = forum_main_rm.pk1;
  DELETE FROM user_forum_settings u WHERE u.forummain_pk1 = forum_main_rm.pk1;
  DELETE FROM forum_registry r WHERE r.forummain_pk1 = forum_main_rm.pk1;
  DELETE FROM forum_main t WHERE t.pk1 = forum_main_rm.pk1;
END;
$$ LANGUAGE plpgsql
