-- Inserts a row of application (application).
CREATE OR REPLACE FUNCTION application_cr(
    "plugins_pk1" bigint DEFAULT NULL,
    "proxy_tools_pk1" bigint DEFAULT NULL,
    "blti_placement_pk1" bigint DEFAULT NULL,
    "allow_guest_mask" int DEFAULT NULL,
    "allow_observer_mask" int DEFAULT NULL,
    "application" text DEFAULT NULL,
    "can_allow_guest_ind" text DEFAULT NULL,
    "can_allow_observer_ind" text DEFAULT NULL,
    "can_relabel_ind" text DEFAULT NULL,
    "can_configure_ind" text DEFAULT NULL,
    "configure_url" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "enabled_mask" int DEFAULT NULL,
    "relabel_ind" text DEFAULT NULL,
    "label" text DEFAULT NULL,
    "large_icon" text DEFAULT NULL,
    "name" text DEFAULT NULL,
    "small_icon" text DEFAULT NULL,
    "tree_icon" text DEFAULT NULL,
    "system_tool_ind" text DEFAULT NULL,
    "course_tool_ind" text DEFAULT NULL,
    "org_tool_ind" text DEFAULT NULL,
    "group_tool_ind" text DEFAULT NULL,
    "course_enabled_state" text DEFAULT NULL,
    "org_enabled_state" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO application ("pk1", "plugins_pk1", "proxy_tools_pk1", "blti_placement_pk1", "allow_guest_mask", "allow_observer_mask", "application", "can_allow_guest_ind", "can_allow_observer_ind", "can_relabel_ind", "can_configure_ind", "configure_url", "description", "enabled_mask", "relabel_ind", "label", "large_icon", "name", "small_icon", "tree_icon", "system_tool_ind", "course_tool_ind", "org_tool_ind", "group_tool_ind", "course_enabled_state", "org_enabled_state")
  VALUES (nextval('application_seq'), application_cr."plugins_pk1", application_cr."proxy_tools_pk1", application_cr."blti_placement_pk1", application_cr."allow_guest_mask", application_cr."allow_observer_mask", application_cr."application", application_cr."can_allow_guest_ind", application_cr."can_allow_observer_ind", application_cr."can_relabel_ind", application_cr."can_configure_ind", application_cr."configure_url", application_cr."description", application_cr."enabled_mask", application_cr."relabel_ind", application_cr."label", application_cr."large_icon", application_cr."name", application_cr."small_icon", application_cr."tree_icon", application_cr."system_tool_ind", application_cr."course_tool_ind", application_cr."org_tool_ind", application_cr."group_tool_ind", application_cr."course_enabled_state", application_cr."org_enabled_state")
  RETURNING application.pk1 INTO application_cr.pk1;
END;
$$ LANGUAGE plpgsql
