-- Copies a forum (p_src_forum_pk1) into a conference (p_dst_conf_pk1), last in its order, named
-- p_dst_forum_name (the source's name when NULL), with its settings (forum_registry); unless
-- p_settings_only is 'Y', also its threads with their replies (drafts left out), attachments and
-- tags, each copied post keeping its author, dates and place in its thread. A grade column belongs
-- to one forum or thread: the grade handles of the settings and the posts' link ids (linkrefid) are
-- not copied. The new forum's pk1 is returned. This schema keeps no alignments of forums nor copy
-- sessions, so p_copy_alignments and p_session_id change nothing.
CREATE OR REPLACE FUNCTION forum_single_cp(p_src_forum_pk1 bigint, p_dst_conf_pk1 bigint, p_settings_only varchar,
  p_copy_alignments varchar, p_session_id varchar, p_dst_forum_name varchar, OUT pk1 bigint)
AS $$
DECLARE
  old_ids bigint[];
  new_ids bigint[];
BEGIN
  INSERT INTO forum_main (pk1, dtcreated, dtmodified, confmain_pk1, order_num, name, description, text_format_type,
                          available_ind, post_first, start_date, end_date)
  SELECT nextval('forum_main_seq'), clock_timestamp(), clock_timestamp(), p_dst_conf_pk1,
         (SELECT COALESCE(max(d.order_num) + 1, 0) FROM forum_main d WHERE d.confmain_pk1 = p_dst_conf_pk1),
         COALESCE(p_dst_forum_name, f.name), f.description, f.text_format_type, f.available_ind, f.post_first,
         f.start_date, f.end_date
    FROM forum_main f WHERE f.pk1 = p_src_forum_pk1
  RETURNING forum_main.pk1 INTO forum_single_cp.pk1;

  INSERT INTO forum_registry (pk1, registry_key, registry_value, forummain_pk1)
  SELECT nextval('forum_registry_seq'), r.registry_key, r.registry_value, forum_single_cp.pk1
    FROM forum_registry r
   WHERE r.forummain_pk1 = p_src_forum_pk1 AND r.registry_key NOT IN ('FORUM_GRADE_HANDLE', 'THREAD_GRADE_HANDLE');

  IF p_settings_only = 'Y' THEN
    RETURN;
  END IF;

  WITH RECURSIVE posts(pk1) AS (
    SELECT m.pk1 FROM msg_main m
     WHERE m.forummain_pk1 = p_src_forum_pk1 AND m.msgmain_pk1 IS NULL AND m.lifecycle <> 'DRAFT'
    UNION ALL
    SELECT m.pk1 FROM msg_main m JOIN posts p ON m.msgmain_pk1 = p.pk1 WHERE m.lifecycle <> 'DRAFT')
  SELECT array_agg(p.pk1), array_agg(nextval('msg_main_seq')) INTO old_ids, new_ids FROM posts p;

  INSERT INTO msg_main (pk1, dtcreated, dtmodified, posted_date, last_edit_date, users_pk1, forummain_pk1, msgmain_pk1,
                        thread_pk1, cartrg_flag, post_as_annon_ind, thread_locked, hit_count, posted_name, subject,
                        body_length, msg_text, text_format_type, linkrefid, post_first_ind, deanonymize_ind,
                        last_update_users_pk1, lifecycle)
  SELECT n.new_pk1, m.dtcreated, m.dtmodified, m.posted_date, m.last_edit_date, m.users_pk1, forum_single_cp.pk1,
         parent.new_pk1, thread.new_pk1, m.cartrg_flag, m.post_as_annon_ind, m.thread_locked, m.hit_count,
         m.posted_name, m.subject, m.body_length, m.msg_text, m.text_format_type, NULL, m.post_first_ind,
         m.deanonymize_ind, m.last_update_users_pk1, m.lifecycle
    FROM unnest(old_ids, new_ids) AS n(old_pk1, new_pk1)
    JOIN msg_main m ON m.pk1 = n.old_pk1
    LEFT JOIN unnest(old_ids, new_ids) AS parent(old_pk1, new_pk1) ON parent.old_pk1 = m.msgmain_pk1
    LEFT JOIN unnest(old_ids, new_ids) AS thread(old_pk1, new_pk1) ON thread.old_pk1 = m.thread_pk1;

  INSERT INTO msg_attachment (pk1, dtcreated, msgmain_pk1, attachment, m_size, link_name, msg_has_embeds)
  SELECT nextval('msg_attachment_seq'), clock_timestamp(), n.new_pk1, a.attachment, a.m_size, a.link_name, a.msg_has_embeds
    FROM unnest(old_ids, new_ids) AS n(old_pk1, new_pk1) JOIN msg_attachment a ON a.msgmain_pk1 = n.old_pk1;

  INSERT INTO msg_tag (pk1, msgmain_pk1, tag_pk1)
  SELECT nextval('msg_tag_seq'), n.new_pk1, g.tag_pk1
    FROM unnest(old_ids, new_ids) AS n(old_pk1, new_pk1) JOIN msg_tag g ON g.msgmain_pk1 = n.old_pk1;
END;
$$ LANGUAGE plpgsql
