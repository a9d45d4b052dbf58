-- A message (p1), or the replies below a message (pid) in thread order, each with its distance
-- from that message (Ancestor_Distance: 0 for the message itself), its position among the replies
-- to its parent (Parent_Position, 0..n, by creation) and, for a user (users_pk1), whether the user
-- read it and flagged it important, and whether it has attachments. Replies are those a user sees
-- in a thread: published, hidden and unavailable ones, and the user's own drafts and rejected ones;
-- returned as a cursor.
CREATE OR REPLACE FUNCTION get_parent_msg_by_pid(p1 bigint DEFAULT NULL, users_pk1 bigint DEFAULT NULL,
  pid bigint DEFAULT NULL, OUT msg_cursor refcursor)
AS $$
BEGIN
  OPEN msg_cursor FOR
    WITH RECURSIVE visible(pk1, parent_pk1, position) AS (
      SELECT m.pk1, m.msgmain_pk1, row_number() OVER (PARTITION BY m.msgmain_pk1 ORDER BY m.dtcreated, m.pk1) - 1
        FROM msg_main m
       WHERE m.forummain_pk1 = (SELECT p.forummain_pk1 FROM msg_main p WHERE p.pk1 = get_parent_msg_by_pid.pid)
         AND (m.lifecycle IN ('PUBLISHED', 'HIDDEN', 'UNAVAILABLE')
              OR (m.lifecycle IN ('DRAFT', 'REJECTED') AND m.users_pk1 = get_parent_msg_by_pid.users_pk1))),
    tree(pk1, ancestor_distance, parent_position, path) AS (
      SELECT m.pk1, 0, 0::bigint, ARRAY[]::bigint[] FROM msg_main m WHERE m.pk1 = get_parent_msg_by_pid.p1
      UNION ALL
      SELECT v.pk1, 1, v.position, ARRAY[v.position] FROM visible v WHERE v.parent_pk1 = get_parent_msg_by_pid.pid
      UNION ALL
      SELECT v.pk1, t.ancestor_distance + 1, v.position, t.path || v.position
        FROM tree t JOIN visible v ON v.parent_pk1 = t.pk1
       WHERE t.ancestor_distance > 0)
    SELECT m.*, t.ancestor_distance AS "Ancestor_Distance", t.parent_position AS "Parent_Position",
           COALESCE(s.read_state_ind, 'N') AS "Read_Ind", COALESCE(s.important_ind, 'N') AS "Important_Ind",
           CASE WHEN EXISTS (SELECT 1 FROM msg_attachment a WHERE a.msgmain_pk1 = m.pk1) THEN 'Y' ELSE 'N' END AS "Attachment_Ind"
      FROM tree t JOIN msg_main m ON m.pk1 = t.pk1
      LEFT JOIN user_msg_state s ON s.msgmain_pk1 = m.pk1 AND s.users_pk1 = get_parent_msg_by_pid.users_pk1
     ORDER BY t.path;
END;
$$ LANGUAGE plpgsql
