-- The threads before and after a thread in a forum, in the order the forum lists its threads to a
-- user (by creation): published, hidden and unavailable threads, and the user's own drafts and
-- rejected threads. NULL where there is none.
CREATE OR REPLACE FUNCTION get_prev_nxt_threads_in_forum(forum_pk1 bigint, thread_pk1 bigint, users_pk1 bigint,
  OUT previous_pk1 bigint, OUT next_pk1 bigint)
AS $$
BEGIN
  SELECT t.prev_pk1, t.next_pk1 INTO previous_pk1, next_pk1
    FROM (SELECT m.pk1, lag(m.pk1) OVER (ORDER BY m.dtcreated, m.pk1) AS prev_pk1,
                 lead(m.pk1) OVER (ORDER BY m.dtcreated, m.pk1) AS next_pk1
            FROM msg_main m
           WHERE m.forummain_pk1 = get_prev_nxt_threads_in_forum.forum_pk1 AND m.msgmain_pk1 IS NULL
             AND (m.lifecycle IN ('PUBLISHED', 'HIDDEN', 'UNAVAILABLE')
                  OR (m.lifecycle IN ('DRAFT', 'REJECTED') AND m.users_pk1 = get_prev_nxt_threads_in_forum.users_pk1))) t
   WHERE t.pk1 = get_prev_nxt_threads_in_forum.thread_pk1;
END;
$$ LANGUAGE plpgsql
