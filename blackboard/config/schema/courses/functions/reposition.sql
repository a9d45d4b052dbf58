-- Repositioning: moves one row to a new position among its siblings and renumbers them 1, 2, 3, ...
-- Generic helper: the row moves to new_position (1-based) among the rows of the table matching
-- the condition, the others keep their order.
CREATE OR REPLACE FUNCTION reposition_rows(p_table text, p_condition text, p_pk1 bigint, p_new_position int) RETURNS void AS $$
BEGIN
  EXECUTE format('UPDATE %I t SET "position" = o.rn FROM (SELECT s.pk1, row_number() OVER (ORDER BY s."position", s.pk1)
                    + CASE WHEN row_number() OVER (ORDER BY s."position", s.pk1) >= $2 THEN 1 ELSE 0 END AS rn
                    FROM %I s WHERE (%s) AND s.pk1 <> $1) o WHERE t.pk1 = o.pk1', p_table, p_table, p_condition)
    USING p_pk1, p_new_position;
  EXECUTE format('UPDATE %I t SET "position" = $2 WHERE t.pk1 = $1', p_table) USING p_pk1, p_new_position;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION reposition_course_contents(course_contents_pk1 bigint, new_position int) RETURNS void AS $$
DECLARE
  v_parent bigint;
  v_course bigint;
BEGIN
  SELECT c.parent_pk1, c.crsmain_pk1 INTO v_parent, v_course FROM course_contents c WHERE c.pk1 = reposition_course_contents.course_contents_pk1;
  PERFORM reposition_rows('course_contents', 'crsmain_pk1 = ' || v_course || ' AND parent_pk1 ' ||
          CASE WHEN v_parent IS NULL THEN 'IS NULL' ELSE '= ' || v_parent END, reposition_course_contents.course_contents_pk1, reposition_course_contents.new_position);
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION reposition_course_toc(course_toc_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('course_toc', 'crsmain_pk1 = ' || t.crsmain_pk1, reposition_course_toc.course_toc_pk1, reposition_course_toc.new_position)
     FROM course_toc t WHERE t.pk1 = reposition_course_toc.course_toc_pk1;
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION reposition_tab(tab_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('tab', 'true', reposition_tab.tab_pk1, reposition_tab.new_position);
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION reposition_tab_group(tab_group_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('tab_group', 'true', reposition_tab_group.tab_group_pk1, reposition_tab_group.new_position);
END;
$$ LANGUAGE plpgsql
/
CREATE OR REPLACE FUNCTION reposition_tab_tab_group(tab_tab_group_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('tab_tab_group', 'tab_group_pk1 = ' || t.tab_group_pk1, reposition_tab_tab_group.tab_tab_group_pk1, reposition_tab_tab_group.new_position)
     FROM tab_tab_group t WHERE t.pk1 = reposition_tab_tab_group.tab_tab_group_pk1;
END;
$$ LANGUAGE plpgsql
/
