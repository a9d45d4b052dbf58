-- Marks a thread (its top message and replies), or only the posts of one author in it, read or
-- unread for a user.
CREATE OR REPLACE FUNCTION thread_update_read_state(msg_pk1 bigint, usr_pk1 bigint, author_pk1 bigint, read_state char) RETURNS void AS $$
BEGIN
  WITH RECURSIVE thread(pk1) AS (
    SELECT msg_pk1 UNION ALL SELECT c.pk1 FROM msg_main c JOIN thread t ON c.msgmain_pk1 = t.pk1)
  UPDATE user_msg_state s SET read_state_ind = read_state
    FROM msg_main m
   WHERE s.msgmain_pk1 = m.pk1 AND s.users_pk1 = usr_pk1
     AND m.pk1 IN (SELECT pk1 FROM thread)
     AND (author_pk1 IS NULL OR m.users_pk1 = author_pk1);
  WITH RECURSIVE thread(pk1) AS (
    SELECT msg_pk1 UNION ALL SELECT c.pk1 FROM msg_main c JOIN thread t ON c.msgmain_pk1 = t.pk1)
  INSERT INTO user_msg_state (pk1, msgmain_pk1, users_pk1, read_state_ind, msg_read_count)
  SELECT nextval('user_msg_state_seq'), m.pk1, usr_pk1, read_state, 0
    FROM msg_main m
   WHERE m.pk1 IN (SELECT pk1 FROM thread)
     AND (author_pk1 IS NULL OR m.users_pk1 = author_pk1)
     AND NOT EXISTS (SELECT 1 FROM user_msg_state s WHERE s.msgmain_pk1 = m.pk1 AND s.users_pk1 = usr_pk1);
END;
$$ LANGUAGE plpgsql
