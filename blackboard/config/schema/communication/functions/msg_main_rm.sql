-- Deletes one message (p1), or every message of a forum (forummain_pk1), with its read states,
-- attachments and tags.
CREATE OR REPLACE FUNCTION msg_main_rm(p1 bigint DEFAULT NULL, forummain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
DECLARE
  ids bigint[];
BEGIN
  SELECT array_agg(m.pk1) INTO ids FROM msg_main m WHERE m.pk1 = msg_main_rm.p1 OR m.forummain_pk1 = msg_main_rm.forummain_pk1;
  DELETE FROM user_msg_state s WHERE s.msgmain_pk1 = ANY(ids);
  DELETE FROM msg_attachment a WHERE a.msgmain_pk1 = ANY(ids);
  DELETE FROM msg_tag g WHERE g.msgmain_pk1 = ANY(ids);
  UPDATE msg_main m SET msgmain_pk1 = NULL WHERE m.msgmain_pk1 = ANY(ids);
  DELETE FROM msg_main t WHERE t.pk1 = ANY(ids);
END;
$$ LANGUAGE plpgsql
