-- Sets the lifecycle and lock of a message and of the replies below it.
CREATE OR REPLACE FUNCTION msg_update_status(p1 bigint, lifecycle varchar, thread_locked char) RETURNS void AS $$
BEGIN
  WITH RECURSIVE below(pk1) AS (
    SELECT msg_update_status.p1 UNION ALL SELECT c.pk1 FROM msg_main c JOIN below b ON c.msgmain_pk1 = b.pk1)
  UPDATE msg_main m SET lifecycle = msg_update_status.lifecycle, thread_locked = msg_update_status.thread_locked,
                        dtmodified = clock_timestamp()
   WHERE m.pk1 IN (SELECT pk1 FROM below);
END;
$$ LANGUAGE plpgsql
