-- Deletes a domain with its administrators and collections (delete procedure of DomainDbMap).
CREATE OR REPLACE FUNCTION domain_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM domain_admin a WHERE a.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_user_coll c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_user d WHERE d.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_course_coll c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_organization_coll c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_tab_coll c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_module_coll c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_tabgroup_coll c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_tab c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_course c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_organization c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_course_categories c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_org_categories c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_module c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_system_role c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain_institution_role c WHERE c.domain_pk1 = domain_rm.p1;
  DELETE FROM domain d WHERE d.pk1 = domain_rm.p1;
END;
$$ LANGUAGE plpgsql
