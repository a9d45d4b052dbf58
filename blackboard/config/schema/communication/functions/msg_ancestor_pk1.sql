-- The top message (thread) of a message: follows msgmain_pk1 up to the message without a parent.
CREATE OR REPLACE FUNCTION msg_ancestor_pk1(p1 bigint) RETURNS bigint AS $$
  WITH RECURSIVE up(pk1, parent) AS (
    SELECT m.pk1, m.msgmain_pk1 FROM msg_main m WHERE m.pk1 = msg_ancestor_pk1.p1
    UNION ALL
    SELECT m.pk1, m.msgmain_pk1 FROM msg_main m JOIN up ON m.pk1 = up.parent
  )
  SELECT up.pk1 FROM up WHERE up.parent IS NULL
$$ LANGUAGE sql STABLE
