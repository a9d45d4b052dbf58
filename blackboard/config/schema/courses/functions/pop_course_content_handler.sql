-- Adds the course_content_handlers rows a course is missing, one for each content handler, available as
-- the handler's setting at the given node says (its own context there, or the context that locks it), or,
-- when the node is null or has no setting for it, when the handler is available and not off by default.
CREATE OR REPLACE FUNCTION pop_course_content_handler(p_crsmain_pk1 bigint, p_node_id bigint) RETURNS void AS $$
BEGIN
  INSERT INTO course_content_handlers (pk1, content_handlers_pk1, crsmain_pk1, available_ind)
  SELECT nextval('course_content_handlers_seq'), ch.pk1, p_crsmain_pk1,
         COALESCE((SELECT s.available_ind FROM mi_affiliate_context x
                     JOIN content_handler_setting s ON s.mi_affiliate_context_pk1 = COALESCE(x.node_lock_override_pk1, x.pk1)
                    WHERE x.mi_node_pk1 = p_node_id AND x.affiliate_id = ch.handle AND s.handle = ch.handle),
                  CASE WHEN ch.available_ind = 'Y' AND ch.enabled_state IS DISTINCT FROM 'F' THEN 'Y' ELSE 'N' END)
    FROM content_handlers ch
   WHERE NOT EXISTS (SELECT 1 FROM course_content_handlers cch
                      WHERE cch.crsmain_pk1 = p_crsmain_pk1 AND cch.content_handlers_pk1 = ch.pk1);
END;
$$ LANGUAGE plpgsql
