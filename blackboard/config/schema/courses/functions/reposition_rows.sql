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
