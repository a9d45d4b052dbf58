-- Inserts a row of navigation_item (navigation_item).
CREATE OR REPLACE FUNCTION navigation_item_cr(
    "application" text DEFAULT NULL,
    "description" text DEFAULT NULL,
    "entitlement_uid" text DEFAULT NULL,
    "family" text DEFAULT NULL,
    "href" text DEFAULT NULL,
    "internal_handle" text DEFAULT NULL,
    "enabled_mask" int DEFAULT NULL,
    "label" text DEFAULT NULL,
    "launch_ind" text DEFAULT NULL,
    "position" int DEFAULT NULL,
    "redirect_url" text DEFAULT NULL,
    "src" text DEFAULT NULL,
    "sub_group" text DEFAULT NULL,
    "user_label" text DEFAULT NULL,
    "visible_ind" text DEFAULT NULL,
    "component_type" text DEFAULT NULL,
    "navigation_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO navigation_item ("pk1", "application", "description", "entitlement_uid", "family", "href", "internal_handle", "enabled_mask", "label", "launch_ind", "position", "redirect_url", "src", "sub_group", "user_label", "visible_ind", "component_type", "navigation_type")
  VALUES (nextval('navigation_item_seq'), navigation_item_cr."application", navigation_item_cr."description", navigation_item_cr."entitlement_uid", navigation_item_cr."family", navigation_item_cr."href", navigation_item_cr."internal_handle", navigation_item_cr."enabled_mask", navigation_item_cr."label", navigation_item_cr."launch_ind", navigation_item_cr."position", navigation_item_cr."redirect_url", navigation_item_cr."src", navigation_item_cr."sub_group", navigation_item_cr."user_label", navigation_item_cr."visible_ind", navigation_item_cr."component_type", navigation_item_cr."navigation_type")
  RETURNING navigation_item.pk1 INTO navigation_item_cr.pk1;
END;
$$ LANGUAGE plpgsql
