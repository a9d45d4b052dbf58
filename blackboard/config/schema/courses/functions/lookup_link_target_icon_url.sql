-- The list icon of the content a course link points to, following links to links; the length is
-- the number of links followed.
CREATE OR REPLACE FUNCTION lookup_link_target_icon_url(p_content_pk1 bigint, OUT p_icon_url varchar, OUT p_link_length int) AS $$
DECLARE
  v_content bigint := p_content_pk1;
  v_target bigint;
BEGIN
  p_link_length := 0;
  LOOP
    SELECT l.link_source_pk1 INTO v_target FROM link l
     WHERE l.course_contents_pk1 = v_content AND l.link_source_table = 'COURSE_CONTENTS';
    EXIT WHEN v_target IS NULL OR p_link_length >= 10;
    p_link_length := p_link_length + 1;
    v_content := v_target;
    v_target := NULL;
  END LOOP;
  SELECT h.icon_list INTO p_icon_url FROM course_contents c JOIN content_handlers h ON h.handle = c.cnthndlr_handle
   WHERE c.pk1 = v_content AND p_link_length > 0;
END;
$$ LANGUAGE plpgsql
