-- Deletes a hierarchy node that has no children, with its domain, affiliate contexts and their settings.
CREATE OR REPLACE FUNCTION mi_node_rm(p1 bigint) RETURNS void AS $$
DECLARE
  v_domain bigint;
BEGIN
  SELECT n.domain_pk1 INTO v_domain FROM mi_node n WHERE n.pk1 = mi_node_rm.p1;
  DELETE FROM content_handler_setting s WHERE s.mi_affiliate_context_pk1 IN
    (SELECT c.pk1 FROM mi_affiliate_context c WHERE c.mi_node_pk1 = mi_node_rm.p1);
  DELETE FROM application_setting s WHERE s.mi_affiliate_context_pk1 IN
    (SELECT c.pk1 FROM mi_affiliate_context c WHERE c.mi_node_pk1 = mi_node_rm.p1);
  DELETE FROM mi_affiliate_context c WHERE c.mi_node_pk1 = mi_node_rm.p1;
  DELETE FROM mi_node n WHERE n.pk1 = mi_node_rm.p1;
  IF v_domain IS NOT NULL THEN
    PERFORM domain_rm(v_domain);
  END IF;
END;
$$ LANGUAGE plpgsql
