-- Tracking events are queued (TrackingManagerTask inserts through activity_accumulator_cr) and
-- moved into activity_accumulator by activity_accumulator_update (ActivityQueueUpdateTask); a
-- queued event keeps its pk1 when it moves.
CREATE OR REPLACE FUNCTION activity_accumulator_cr(
    "content_pk1" bigint DEFAULT NULL,
    "course_pk1" bigint DEFAULT NULL,
    "user_pk1" bigint DEFAULT NULL,
    "forum_pk1" bigint DEFAULT NULL,
    "group_pk1" bigint DEFAULT NULL,
    "data" text DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "status" int DEFAULT NULL,
    "session_id" bigint DEFAULT NULL,
    "timestamp" timestamp DEFAULT NULL,
    "event_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO activity_accumulator_queue ("pk1", "content_pk1", "course_pk1", "user_pk1", "forum_pk1", "group_pk1", "data",
      "internal_handle", "status", "session_id", "timestamp", "event_type")
  VALUES (nextval('activity_accumulator_seq'), activity_accumulator_cr."content_pk1", activity_accumulator_cr."course_pk1",
      activity_accumulator_cr."user_pk1", activity_accumulator_cr."forum_pk1", activity_accumulator_cr."group_pk1",
      activity_accumulator_cr."data", activity_accumulator_cr."internal_handle", activity_accumulator_cr."status",
      activity_accumulator_cr."session_id", COALESCE(activity_accumulator_cr."timestamp", now()), activity_accumulator_cr."event_type")
  RETURNING activity_accumulator_queue.pk1 INTO activity_accumulator_cr.pk1;
END;
$$ LANGUAGE plpgsql
