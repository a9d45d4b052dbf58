-- Inserts a row of course_main (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
-- The course's discussion board (its conference_main row without a group) is created with it. Given a hierarchy node
-- (nodeid), the new course (or organization) is associated with it as its primary node and with the node's ancestors
-- below the root, as NodeAssociationManager.associateToNode associates one.
CREATE OR REPLACE FUNCTION course_main_cr(
    "buttonstyles_pk1" bigint DEFAULT NULL,
    "cartridge_pk1" bigint DEFAULT NULL,
    "classifications_pk1" bigint DEFAULT NULL,
    "data_src_pk1" bigint DEFAULT NULL,
    "course_name" varchar DEFAULT NULL,
    "course_id" varchar DEFAULT NULL,
    "course_desc" text DEFAULT NULL,
    "row_status" integer DEFAULT NULL,
    "batch_uid" varchar DEFAULT NULL,
    "enroll_option" varchar DEFAULT NULL,
    "duration" varchar DEFAULT NULL,
    "pace" varchar DEFAULT NULL,
    "service_level" varchar DEFAULT NULL,
    "abs_limit" bigint DEFAULT NULL,
    "soft_limit" bigint DEFAULT NULL,
    "upload_limit" bigint DEFAULT NULL,
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "enroll_start_date" timestamp DEFAULT NULL,
    "enroll_end_date" timestamp DEFAULT NULL,
    "days_of_use" integer DEFAULT NULL,
    "fee" float8 DEFAULT NULL,
    "enroll_access_code" varchar DEFAULT NULL,
    "banner_url" text DEFAULT NULL,
    "banner_alt" varchar DEFAULT NULL,
    "institution_name" varchar DEFAULT NULL,
    "locale" varchar DEFAULT NULL,
    "is_locale_enforced" varchar DEFAULT NULL,
    "navigation_style" varchar DEFAULT NULL,
    "textcolor" text DEFAULT NULL,
    "background_color" varchar DEFAULT NULL,
    "collapsible_ind" varchar DEFAULT NULL,
    "allow_guest_ind" varchar DEFAULT NULL,
    "catalog_ind" varchar DEFAULT NULL,
    "lockout_ind" varchar DEFAULT NULL,
    "desc_page_ind" varchar DEFAULT NULL,
    "available_ind" varchar DEFAULT NULL,
    "allow_observer_ind" varchar DEFAULT NULL,
    "default_content_view" varchar DEFAULT NULL,
    "asmt_upgrade_version" bigint DEFAULT NULL,
    "asmt_upgrade_flags" bigint DEFAULT NULL,
    "honor_term_avail_ind" varchar DEFAULT NULL,
    "course_theme_pk1" bigint DEFAULT NULL,
    "import_task_pk1" bigint DEFAULT NULL,
    "convert_task_pk1" bigint DEFAULT NULL,
    "uuid" varchar DEFAULT NULL,
    "copy_from_uuid" varchar DEFAULT NULL,
    "course_view_option" varchar DEFAULT NULL,
    "ultra_status" varchar DEFAULT NULL,
    "is_closed_ind" varchar DEFAULT NULL,
    "modifier_user_pk1" bigint DEFAULT NULL,
    "nodeid" bigint DEFAULT NULL,
    OUT pk1 bigint)
AS $$
DECLARE
  v_node_domain bigint;
  v_domain bigint;
BEGIN
  INSERT INTO course_main ("pk1", "buttonstyles_pk1", "cartridge_pk1", "classifications_pk1", "data_src_pk1", "course_name", "course_id", "course_desc", "row_status", "batch_uid", "enroll_option", "duration", "pace", "service_level", "abs_limit", "soft_limit", "upload_limit", "start_date", "end_date", "enroll_start_date", "enroll_end_date", "days_of_use", "fee", "enroll_access_code", "banner_url", "banner_alt", "institution_name", "locale", "is_locale_enforced", "navigation_style", "textcolor", "background_color", "collapsible_ind", "allow_guest_ind", "catalog_ind", "lockout_ind", "desc_page_ind", "available_ind", "allow_observer_ind", "default_content_view", "asmt_upgrade_version", "asmt_upgrade_flags", "honor_term_avail_ind", "course_theme_pk1", "import_task_pk1", "convert_task_pk1", "uuid", "copy_from_uuid", "course_view_option", "ultra_status", "is_closed_ind", "modifier_user_pk1")
  VALUES (nextval('course_main_seq'), course_main_cr."buttonstyles_pk1", course_main_cr."cartridge_pk1", course_main_cr."classifications_pk1", course_main_cr."data_src_pk1", course_main_cr."course_name", course_main_cr."course_id", course_main_cr."course_desc", COALESCE(course_main_cr."row_status", 0), course_main_cr."batch_uid", COALESCE(course_main_cr."enroll_option", 'I'), COALESCE(course_main_cr."duration", 'C'), COALESCE(course_main_cr."pace", 'I'), COALESCE(course_main_cr."service_level", 'F'), course_main_cr."abs_limit", course_main_cr."soft_limit", course_main_cr."upload_limit", course_main_cr."start_date", course_main_cr."end_date", course_main_cr."enroll_start_date", course_main_cr."enroll_end_date", course_main_cr."days_of_use", course_main_cr."fee", course_main_cr."enroll_access_code", course_main_cr."banner_url", course_main_cr."banner_alt", course_main_cr."institution_name", course_main_cr."locale", course_main_cr."is_locale_enforced", COALESCE(course_main_cr."navigation_style", 'TEXT'), course_main_cr."textcolor", course_main_cr."background_color", course_main_cr."collapsible_ind", course_main_cr."allow_guest_ind", course_main_cr."catalog_ind", course_main_cr."lockout_ind", course_main_cr."desc_page_ind", COALESCE(course_main_cr."available_ind", 'Y'), course_main_cr."allow_observer_ind", COALESCE(course_main_cr."default_content_view", 'X'), course_main_cr."asmt_upgrade_version", course_main_cr."asmt_upgrade_flags", course_main_cr."honor_term_avail_ind", course_main_cr."course_theme_pk1", course_main_cr."import_task_pk1", course_main_cr."convert_task_pk1", course_main_cr."uuid", course_main_cr."copy_from_uuid", course_main_cr."course_view_option", course_main_cr."ultra_status", course_main_cr."is_closed_ind", course_main_cr."modifier_user_pk1")
  RETURNING course_main.pk1 INTO course_main_cr.pk1;
  INSERT INTO conference_main (pk1, dtcreated, dtmodified, crsmain_pk1, available_ind, name)
  VALUES (nextval('conference_main_seq'), clock_timestamp(), clock_timestamp(), course_main_cr.pk1, 'Y', course_main_cr."course_name");
  IF course_main_cr."nodeid" IS NOT NULL THEN
    SELECT n.domain_pk1 INTO v_node_domain FROM mi_node n WHERE n.pk1 = course_main_cr."nodeid";
    FOR v_domain IN
      WITH RECURSIVE anc(node_pk1) AS (
        SELECT course_main_cr."nodeid"
        UNION ALL
        SELECT p.parent_pk1 FROM anc a JOIN mi_node p ON p.pk1 = a.node_pk1 WHERE p.parent_pk1 IS NOT NULL)
      SELECT n.domain_pk1 FROM anc a JOIN mi_node n ON n.pk1 = a.node_pk1
       WHERE n.pk1 = course_main_cr."nodeid" OR n.parent_pk1 IS NOT NULL
    LOOP
      IF COALESCE(course_main_cr."service_level", 'F') = 'C' THEN
        INSERT INTO domain_organization_coll (domain_pk1, course_main_pk1, parent_domain_pk1, primary_ind)
        VALUES (v_domain, course_main_cr.pk1, v_node_domain, CASE WHEN v_domain = v_node_domain THEN 'Y' END);
      ELSE
        INSERT INTO domain_course_coll (domain_pk1, course_main_pk1, parent_domain_pk1, primary_ind)
        VALUES (v_domain, course_main_cr.pk1, v_node_domain, CASE WHEN v_domain = v_node_domain THEN 'Y' END);
      END IF;
    END LOOP;
  END IF;
END;
$$ LANGUAGE plpgsql
