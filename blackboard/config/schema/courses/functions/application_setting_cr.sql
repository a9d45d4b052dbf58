-- Inserts a row of application_setting (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION application_setting_cr(
    "mi_affiliate_context_pk1" bigint DEFAULT NULL,
    "application" varchar DEFAULT NULL,
    "enabled_ind" varchar DEFAULT NULL,
    "setting_type" varchar DEFAULT NULL,
    "is_course_setting_ind" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO application_setting ("pk1", "mi_affiliate_context_pk1", "application", "enabled_ind", "setting_type", "is_course_setting_ind")
  VALUES (nextval('application_setting_seq'), application_setting_cr."mi_affiliate_context_pk1", application_setting_cr."application", application_setting_cr."enabled_ind", application_setting_cr."setting_type", application_setting_cr."is_course_setting_ind")
  RETURNING application_setting.pk1 INTO application_setting_cr.pk1;
END;
$$ LANGUAGE plpgsql
