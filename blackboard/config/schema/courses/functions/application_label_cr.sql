-- Inserts a row of application_label (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION application_label_cr(
    "application" varchar DEFAULT NULL,
    "label" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO application_label ("pk1", "application", "label")
  VALUES (nextval('application_label_seq'), application_label_cr."application", application_label_cr."label")
  RETURNING application_label.pk1 INTO application_label_cr.pk1;
END;
$$ LANGUAGE plpgsql
