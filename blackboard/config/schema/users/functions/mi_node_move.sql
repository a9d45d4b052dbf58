-- Moves a hierarchy node (with its branch) under another node; a node cannot move into its own branch.
CREATE OR REPLACE FUNCTION mi_node_move(sourcenodeid bigint, targetnodeid bigint) RETURNS void AS $$
BEGIN
  IF EXISTS (WITH RECURSIVE branch(pk1) AS (
               SELECT mi_node_move.sourcenodeid
               UNION ALL SELECT n.pk1 FROM mi_node n JOIN branch b ON n.parent_pk1 = b.pk1)
             SELECT 1 FROM branch WHERE pk1 = mi_node_move.targetnodeid) THEN
    RAISE EXCEPTION 'Node % cannot be moved into its own branch', mi_node_move.sourcenodeid;
  END IF;
  UPDATE mi_node n SET parent_pk1 = mi_node_move.targetnodeid WHERE n.pk1 = mi_node_move.sourcenodeid;
END;
$$ LANGUAGE plpgsql
