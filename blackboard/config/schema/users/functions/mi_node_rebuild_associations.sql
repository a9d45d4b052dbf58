-- Rebuilds the indirect hierarchy associations (NodeManagerEx.rebuildIndirectAssociations), e.g. after a node moved:
-- an object's direct association with a node (domain_pk1 = parent_domain_pk1) is inherited by each ancestor of the
-- node below the root, as a row of the ancestor's domain whose parent domain is the node's, with the direct row's data
-- source; the indirect rows there were before are removed.
CREATE OR REPLACE FUNCTION mi_node_rebuild_associations() RETURNS void AS $$
DECLARE
  v_coll record;
BEGIN
  FOR v_coll IN SELECT * FROM (VALUES ('domain_course_coll', 'course_main_pk1'), ('domain_organization_coll', 'course_main_pk1'),
                                      ('domain_user_coll', 'user_pk1'), ('domain_tab_coll', 'tab_pk1'),
                                      ('domain_module_coll', 'module_pk1'), ('domain_tabgroup_coll', 'tabgroup_pk1'))
                              AS c(coll_table, object_column) LOOP
    EXECUTE format('DELETE FROM %I WHERE domain_pk1 <> parent_domain_pk1', v_coll.coll_table);
    EXECUTE format(
      'WITH RECURSIVE anc(node_domain_pk1, ancestor_pk1) AS (
         SELECT n.domain_pk1, n.parent_pk1 FROM mi_node n WHERE n.domain_pk1 IS NOT NULL AND n.parent_pk1 IS NOT NULL
         UNION ALL
         SELECT a.node_domain_pk1, p.parent_pk1 FROM anc a JOIN mi_node p ON p.pk1 = a.ancestor_pk1 WHERE p.parent_pk1 IS NOT NULL)
       INSERT INTO %1$I (domain_pk1, %2$I, parent_domain_pk1, data_src_pk1)
       SELECT DISTINCT p.domain_pk1, c.%2$I, c.domain_pk1, c.data_src_pk1
         FROM %1$I c
         JOIN anc a ON a.node_domain_pk1 = c.domain_pk1
         JOIN mi_node p ON p.pk1 = a.ancestor_pk1
        WHERE c.domain_pk1 = c.parent_domain_pk1 AND p.parent_pk1 IS NOT NULL AND p.domain_pk1 IS NOT NULL',
      v_coll.coll_table, v_coll.object_column);
  END LOOP;
END;
$$ LANGUAGE plpgsql
