-- Sets the lifecycle and lock of a message and of the replies below it.
CREATE OR REPLACE FUNCTION msg_update_status(p1 bigint, lifecycle varchar, thread_locked char) RETURNS void AS $$
BEGIN
  UPDATE msg_main m SET lifecycle = msg_update_status.lifecycle, thread_locked = msg_update_status.thread_locked,
                        dtmodified = clock_timestamp()
   WHERE m.pk1 = msg_update_status.p1 OR m.thread_pk1 = msg_update_status.p1;
END;
$$ LANGUAGE plpgsql
