-- Inserts a row of design_template (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION design_template_cr(
    "buttonstyles_pk1" bigint DEFAULT NULL,
    "template_name" varchar DEFAULT NULL,
    "template_uid" varchar DEFAULT NULL,
    "property_type" varchar DEFAULT NULL,
    "template_description" varchar DEFAULT NULL,
    "enroll_option" varchar DEFAULT NULL,
    "duration" varchar DEFAULT NULL,
    "pace" varchar DEFAULT NULL,
    "abs_limit" bigint DEFAULT NULL,
    "soft_limit" bigint DEFAULT NULL,
    "upload_limit" bigint DEFAULT NULL,
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "enroll_start_date" timestamp DEFAULT NULL,
    "enroll_end_date" timestamp DEFAULT NULL,
    "days_of_use" integer DEFAULT NULL,
    "max_content_areas" integer DEFAULT NULL,
    "max_toc_areas" integer DEFAULT NULL,
    "fee" float8 DEFAULT NULL,
    "enroll_access_code" varchar DEFAULT NULL,
    "banner_url" varchar DEFAULT NULL,
    "banner_alt" varchar DEFAULT NULL,
    "locale" varchar DEFAULT NULL,
    "is_locale_enforced" varchar DEFAULT NULL,
    "default_content_view" varchar DEFAULT NULL,
    "navigation_style" varchar DEFAULT NULL,
    "textcolor" varchar DEFAULT NULL,
    "background_color" varchar DEFAULT NULL,
    "collapsible_ind" varchar DEFAULT NULL,
    "allow_guest_ind" varchar DEFAULT NULL,
    "catalog_ind" varchar DEFAULT NULL,
    "lockout_ind" varchar DEFAULT NULL,
    "desc_page_ind" varchar DEFAULT NULL,
    "available_ind" varchar DEFAULT NULL,
    "allow_observer_ind" varchar DEFAULT NULL,
    "default_fcopy_option" varchar DEFAULT NULL,
    "default_farchive_option" varchar DEFAULT NULL,
    "allow_external_links" varchar DEFAULT NULL,
    "allow_internal_links" varchar DEFAULT NULL,
    "default_course_view_option" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO design_template ("pk1", "buttonstyles_pk1", "template_name", "template_uid", "property_type", "template_description", "enroll_option", "duration", "pace", "abs_limit", "soft_limit", "upload_limit", "start_date", "end_date", "enroll_start_date", "enroll_end_date", "days_of_use", "max_content_areas", "max_toc_areas", "fee", "enroll_access_code", "banner_url", "banner_alt", "locale", "is_locale_enforced", "default_content_view", "navigation_style", "textcolor", "background_color", "collapsible_ind", "allow_guest_ind", "catalog_ind", "lockout_ind", "desc_page_ind", "available_ind", "allow_observer_ind", "default_fcopy_option", "default_farchive_option", "allow_external_links", "allow_internal_links", "default_course_view_option")
  VALUES (nextval('design_template_seq'), design_template_cr."buttonstyles_pk1", design_template_cr."template_name", design_template_cr."template_uid", design_template_cr."property_type", design_template_cr."template_description", design_template_cr."enroll_option", design_template_cr."duration", design_template_cr."pace", design_template_cr."abs_limit", design_template_cr."soft_limit", design_template_cr."upload_limit", design_template_cr."start_date", design_template_cr."end_date", design_template_cr."enroll_start_date", design_template_cr."enroll_end_date", design_template_cr."days_of_use", design_template_cr."max_content_areas", design_template_cr."max_toc_areas", design_template_cr."fee", design_template_cr."enroll_access_code", design_template_cr."banner_url", design_template_cr."banner_alt", design_template_cr."locale", design_template_cr."is_locale_enforced", design_template_cr."default_content_view", design_template_cr."navigation_style", design_template_cr."textcolor", design_template_cr."background_color", design_template_cr."collapsible_ind", design_template_cr."allow_guest_ind", design_template_cr."catalog_ind", design_template_cr."lockout_ind", design_template_cr."desc_page_ind", design_template_cr."available_ind", design_template_cr."allow_observer_ind", design_template_cr."default_fcopy_option", design_template_cr."default_farchive_option", design_template_cr."allow_external_links", design_template_cr."allow_internal_links", design_template_cr."default_course_view_option")
  RETURNING design_template.pk1 INTO design_template_cr.pk1;
END;
$$ LANGUAGE plpgsql
