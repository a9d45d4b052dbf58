CREATE OR REPLACE FUNCTION reposition_tab_group(tab_group_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('tab_group', 'true', reposition_tab_group.tab_group_pk1, reposition_tab_group.new_position);
END;
$$ LANGUAGE plpgsql
