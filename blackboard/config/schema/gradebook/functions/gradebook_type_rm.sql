-- Deletes a grade category (p1) or every grade category of a course (crsmain_pk1), with the aliases that name them;
-- the columns of a deleted category keep no category.
CREATE OR REPLACE FUNCTION gradebook_type_rm(p1 bigint DEFAULT NULL, crsmain_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM gb_custom_view_alias a WHERE a.gradebook_type_pk1 IN
    (SELECT t.pk1 FROM gradebook_type t WHERE t.pk1 = gradebook_type_rm.p1 OR t.crsmain_pk1 = gradebook_type_rm.crsmain_pk1);
  DELETE FROM gradebook_formula_alias a WHERE a.gradebook_type_pk1 IN
    (SELECT t.pk1 FROM gradebook_type t WHERE t.pk1 = gradebook_type_rm.p1 OR t.crsmain_pk1 = gradebook_type_rm.crsmain_pk1);
  DELETE FROM gradebook_type t WHERE t.pk1 = gradebook_type_rm.p1 OR t.crsmain_pk1 = gradebook_type_rm.crsmain_pk1;
END;
$$ LANGUAGE plpgsql
