-- Deletes a row of course_roles_entitlement by its key.
CREATE OR REPLACE FUNCTION course_roles_entitlement_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM course_roles_entitlement t WHERE t.pk1 = course_roles_entitlement_rm.p1;
END;
$$ LANGUAGE plpgsql
