CREATE OR REPLACE FUNCTION reposition_tab_tab_group(tab_tab_group_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('tab_tab_group', 'tab_group_pk1 = ' || t.tab_group_pk1, reposition_tab_tab_group.tab_tab_group_pk1, reposition_tab_tab_group.new_position)
     FROM tab_tab_group t WHERE t.pk1 = reposition_tab_tab_group.tab_tab_group_pk1;
END;
$$ LANGUAGE plpgsql
