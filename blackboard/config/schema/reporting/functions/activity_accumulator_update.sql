-- Moves the queued events into activity_accumulator.
CREATE OR REPLACE FUNCTION activity_accumulator_update() RETURNS void AS $$
BEGIN
  WITH moved AS (DELETE FROM activity_accumulator_queue RETURNING *)
  INSERT INTO activity_accumulator ("pk1", "content_pk1", "course_pk1", "user_pk1", "forum_pk1", "group_pk1", "data",
      "internal_handle", "status", "session_id", "timestamp", "event_type")
  SELECT "pk1", "content_pk1", "course_pk1", "user_pk1", "forum_pk1", "group_pk1", "data",
      "internal_handle", "status", "session_id", "timestamp", "event_type" FROM moved;
END;
$$ LANGUAGE plpgsql
