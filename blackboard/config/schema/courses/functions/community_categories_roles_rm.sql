-- Deletes a row of community_categories_roles by its key (DeleteProcedureQuery calls <table>_rm(p1 := id)).
CREATE OR REPLACE FUNCTION community_categories_roles_rm(p1 bigint) RETURNS void AS $$
BEGIN
  DELETE FROM community_categories_roles t WHERE t.pk1 = community_categories_roles_rm.p1;
END;
$$ LANGUAGE plpgsql
