-- Inserts an administrative domain (DomainDbMap and its lightweight map).
CREATE OR REPLACE FUNCTION domain_cr(
    name text DEFAULT NULL,
    batch_uid text DEFAULT NULL,
    description text DEFAULT NULL,
    default_ind text DEFAULT NULL,
    manual_ind text DEFAULT NULL,
    crs_include_crit text DEFAULT NULL,
    crs_check_availability_ind text DEFAULT NULL,
    crs_check_availability_val text DEFAULT NULL,
    crs_check_list_ind text DEFAULT NULL,
    crs_check_row_status_ind text DEFAULT NULL,
    crs_check_row_status_val int DEFAULT NULL,
    crs_check_data_source_ind text DEFAULT NULL,
    crs_check_enrollment_ind text DEFAULT NULL,
    crs_check_enrollment_val text DEFAULT NULL,
    crs_check_categories_ind text DEFAULT NULL,
    org_include_crit text DEFAULT NULL,
    org_check_availability_ind text DEFAULT NULL,
    org_check_availability_val text DEFAULT NULL,
    org_check_list_ind text DEFAULT NULL,
    org_check_row_status_ind text DEFAULT NULL,
    org_check_row_status_val int DEFAULT NULL,
    org_check_data_source_ind text DEFAULT NULL,
    org_check_enrollment_ind text DEFAULT NULL,
    org_check_enrollment_val text DEFAULT NULL,
    org_check_categories_ind text DEFAULT NULL,
    usr_include_crit text DEFAULT NULL,
    usr_check_availability_ind text DEFAULT NULL,
    usr_check_availability_val text DEFAULT NULL,
    usr_check_list_ind text DEFAULT NULL,
    usr_check_row_status_ind text DEFAULT NULL,
    usr_check_row_status_val int DEFAULT NULL,
    usr_check_data_source_ind text DEFAULT NULL,
    usr_check_privacy_ind text DEFAULT NULL,
    usr_check_privacy_val text DEFAULT NULL,
    usr_check_department_ind text DEFAULT NULL,
    usr_check_sys_role_ind text DEFAULT NULL,
    usr_check_inst_role_ind text DEFAULT NULL,
    tab_include_crit text DEFAULT NULL,
    tab_check_availability_ind text DEFAULT NULL,
    tab_check_availability_val text DEFAULT NULL,
    tab_check_list_ind text DEFAULT NULL,
    mod_include_crit text DEFAULT NULL,
    mod_check_availability_ind text DEFAULT NULL,
    mod_check_availability_val text DEFAULT NULL,
    mod_check_list_ind text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO domain (pk1, name, batch_uid, description, default_ind, manual_ind, crs_include_crit, crs_check_availability_ind, crs_check_availability_val, crs_check_list_ind, crs_check_row_status_ind, crs_check_row_status_val, crs_check_data_source_ind, crs_check_enrollment_ind, crs_check_enrollment_val, crs_check_categories_ind, org_include_crit, org_check_availability_ind, org_check_availability_val, org_check_list_ind, org_check_row_status_ind, org_check_row_status_val, org_check_data_source_ind, org_check_enrollment_ind, org_check_enrollment_val, org_check_categories_ind, usr_include_crit, usr_check_availability_ind, usr_check_availability_val, usr_check_list_ind, usr_check_row_status_ind, usr_check_row_status_val, usr_check_data_source_ind, usr_check_privacy_ind, usr_check_privacy_val, usr_check_department_ind, usr_check_sys_role_ind, usr_check_inst_role_ind, tab_include_crit, tab_check_availability_ind, tab_check_availability_val, tab_check_list_ind, mod_include_crit, mod_check_availability_ind, mod_check_availability_val, mod_check_list_ind, dtcreated, dtmodified)
  VALUES (nextval('domain_seq'), domain_cr.name, domain_cr.batch_uid, domain_cr.description, COALESCE(domain_cr.default_ind, 'N'), COALESCE(domain_cr.manual_ind, 'N'), domain_cr.crs_include_crit, domain_cr.crs_check_availability_ind, domain_cr.crs_check_availability_val, domain_cr.crs_check_list_ind, domain_cr.crs_check_row_status_ind, domain_cr.crs_check_row_status_val, domain_cr.crs_check_data_source_ind, domain_cr.crs_check_enrollment_ind, domain_cr.crs_check_enrollment_val, domain_cr.crs_check_categories_ind, domain_cr.org_include_crit, domain_cr.org_check_availability_ind, domain_cr.org_check_availability_val, domain_cr.org_check_list_ind, domain_cr.org_check_row_status_ind, domain_cr.org_check_row_status_val, domain_cr.org_check_data_source_ind, domain_cr.org_check_enrollment_ind, domain_cr.org_check_enrollment_val, domain_cr.org_check_categories_ind, domain_cr.usr_include_crit, domain_cr.usr_check_availability_ind, domain_cr.usr_check_availability_val, domain_cr.usr_check_list_ind, domain_cr.usr_check_row_status_ind, domain_cr.usr_check_row_status_val, domain_cr.usr_check_data_source_ind, domain_cr.usr_check_privacy_ind, domain_cr.usr_check_privacy_val, domain_cr.usr_check_department_ind, domain_cr.usr_check_sys_role_ind, domain_cr.usr_check_inst_role_ind, domain_cr.tab_include_crit, domain_cr.tab_check_availability_ind, domain_cr.tab_check_availability_val, domain_cr.tab_check_list_ind, domain_cr.mod_include_crit, domain_cr.mod_check_availability_ind, domain_cr.mod_check_availability_val, domain_cr.mod_check_list_ind, clock_timestamp(), clock_timestamp())
  RETURNING domain.pk1 INTO domain_cr.pk1;
END;
$$ LANGUAGE plpgsql
/
