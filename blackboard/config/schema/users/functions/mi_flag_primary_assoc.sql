-- Flags one direct node association of a course ('C') or organization ('O') as its primary one,
-- unless it has one already (NodeDAO.autoAssignPrimaryAssociation).
CREATE OR REPLACE FUNCTION mi_flag_primary_assoc(objectid bigint, objecttype varchar) RETURNS void AS $$
BEGIN
  IF mi_flag_primary_assoc.objecttype = 'C' THEN
    UPDATE domain_course_coll c SET primary_ind = 'Y'
    WHERE c.course_main_pk1 = mi_flag_primary_assoc.objectid AND c.domain_pk1 = c.parent_domain_pk1
      AND c.domain_pk1 = (SELECT min(x.domain_pk1) FROM domain_course_coll x
                          WHERE x.course_main_pk1 = mi_flag_primary_assoc.objectid AND x.domain_pk1 = x.parent_domain_pk1)
      AND NOT EXISTS (SELECT 1 FROM domain_course_coll y
                      WHERE y.course_main_pk1 = mi_flag_primary_assoc.objectid AND y.primary_ind = 'Y');
  ELSIF mi_flag_primary_assoc.objecttype = 'O' THEN
    UPDATE domain_organization_coll c SET primary_ind = 'Y'
    WHERE c.course_main_pk1 = mi_flag_primary_assoc.objectid AND c.domain_pk1 = c.parent_domain_pk1
      AND c.domain_pk1 = (SELECT min(x.domain_pk1) FROM domain_organization_coll x
                          WHERE x.course_main_pk1 = mi_flag_primary_assoc.objectid AND x.domain_pk1 = x.parent_domain_pk1)
      AND NOT EXISTS (SELECT 1 FROM domain_organization_coll y
                      WHERE y.course_main_pk1 = mi_flag_primary_assoc.objectid AND y.primary_ind = 'Y');
  END IF;
END;
$$ LANGUAGE plpgsql
