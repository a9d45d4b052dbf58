-- Deletes one forum (p1), or every forum of a conference (confmain_pk1), with its messages and settings.
CREATE OR REPLACE FUNCTION forum_main_rm(p1 bigint DEFAULT NULL, confmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
DECLARE
  ids bigint[];
BEGIN
  SELECT array_agg(f.pk1) INTO ids FROM forum_main f WHERE f.pk1 = forum_main_rm.p1 OR f.confmain_pk1 = forum_main_rm.confmain_pk1;
  DELETE FROM user_msg_state s USING msg_main m WHERE s.msgmain_pk1 = m.pk1 AND m.forummain_pk1 = ANY(ids);
  DELETE FROM msg_attachment a USING msg_main m WHERE a.msgmain_pk1 = m.pk1 AND m.forummain_pk1 = ANY(ids);
  DELETE FROM msg_tag g USING msg_main m WHERE g.msgmain_pk1 = m.pk1 AND m.forummain_pk1 = ANY(ids);
  DELETE FROM msg_main m WHERE m.forummain_pk1 = ANY(ids);
  DELETE FROM user_forum_settings u WHERE u.forummain_pk1 = ANY(ids);
  DELETE FROM forum_registry r WHERE r.forummain_pk1 = ANY(ids);
  DELETE FROM forum_main t WHERE t.pk1 = ANY(ids);
END;
$$ LANGUAGE plpgsql
