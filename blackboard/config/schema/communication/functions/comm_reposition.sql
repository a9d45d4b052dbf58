-- Moves one row to new_position (0-based) among the rows with the same parent, and renumbers
-- their order_num 0..n-1.
CREATE OR REPLACE FUNCTION comm_reposition(tbl text, parent_col text, row_id bigint, new_position int) RETURNS void AS $$
DECLARE
  parent bigint;
  ids bigint[];
  pos int;
BEGIN
  EXECUTE format('SELECT %I FROM %I WHERE pk1 = $1', parent_col, tbl) INTO parent USING row_id;
  EXECUTE format('SELECT array_agg(pk1 ORDER BY order_num, pk1) FROM %I WHERE %I IS NOT DISTINCT FROM $1 AND pk1 <> $2',
                 tbl, parent_col) INTO ids USING parent, row_id;
  ids := COALESCE(ids, '{}'::bigint[]);
  pos := GREATEST(0, LEAST(new_position, COALESCE(array_length(ids, 1), 0)));
  ids := ids[1:pos] || row_id || ids[pos + 1:];
  FOR i IN 1 .. array_length(ids, 1) LOOP
    EXECUTE format('UPDATE %I SET order_num = $1 WHERE pk1 = $2', tbl) USING i - 1, ids[i];
  END LOOP;
END;
$$ LANGUAGE plpgsql
