-- Deletes of one row by pk1 (DeleteProcedureQuery calls <table>_rm); dependent rows go first.
CREATE OR REPLACE FUNCTION conference_main_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM forum_main f WHERE f.confmain_pk1 = conference_main_rm.pk1;
  DELETE FROM conference_main t WHERE t.pk1 = conference_main_rm.pk1;
END;
$$ LANGUAGE plpgsql
/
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
/
CREATE OR REPLACE FUNCTION msg_main_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_msg_state s WHERE s.msgmain_pk1 = msg_main_rm.pk1;
  DELETE FROM msg_attachment a WHERE a.msgmain_pk1 = msg_main_rm.pk1;
  DELETE FROM msg_tag g WHERE g.msgmain_pk1 = msg_main_rm.pk1;
  UPDATE msg_main m SET msgmain_pk1 = NULL WHERE m.msgmain_pk1 = msg_main_rm.pk1;
  DELETE FROM msg_main t WHERE t.pk1 = msg_main_rm.pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION msg_attachment_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM msg_attachment t WHERE t.pk1 = msg_attachment_rm.pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION user_msg_state_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_msg_state t WHERE t.pk1 = user_msg_state_rm.pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION user_forum_settings_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM user_forum_settings t WHERE t.pk1 = user_forum_settings_rm.pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION announcements_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM announcements t WHERE t.pk1 = announcements_rm.pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION calendar_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM calendar t WHERE t.pk1 = calendar_rm.pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION tasks_rm(pk1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM tasks_users u WHERE u.tasks_pk1 = tasks_rm.pk1;
  DELETE FROM tasks t WHERE t.pk1 = tasks_rm.pk1;
END;
$$ LANGUAGE plpgsql
/
