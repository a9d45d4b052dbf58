CREATE OR REPLACE FUNCTION reposition_tab(tab_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('tab', 'true', reposition_tab.tab_pk1, reposition_tab.new_position);
END;
$$ LANGUAGE plpgsql
