-- Inserts a row of design_template_item (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION design_template_item_cr(
    "label" varchar DEFAULT NULL,
    "href" varchar DEFAULT NULL,
    "template_uid" varchar DEFAULT NULL,
    "relabel_ind" varchar DEFAULT NULL,
    "target_type" varchar DEFAULT NULL,
    "position" integer DEFAULT NULL,
    "launch_ind" varchar DEFAULT NULL,
    "enabled_ind" varchar DEFAULT NULL,
    "allow_observer_ind" varchar DEFAULT NULL,
    "internal_handle" varchar DEFAULT NULL,
    "allow_guest_ind" varchar DEFAULT NULL,
    "cnthndlr_handle" varchar DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO design_template_item ("pk1", "label", "href", "template_uid", "relabel_ind", "target_type", "position", "launch_ind", "enabled_ind", "allow_observer_ind", "internal_handle", "allow_guest_ind", "cnthndlr_handle")
  VALUES (nextval('design_template_item_seq'), design_template_item_cr."label", design_template_item_cr."href", design_template_item_cr."template_uid", design_template_item_cr."relabel_ind", design_template_item_cr."target_type", design_template_item_cr."position", design_template_item_cr."launch_ind", design_template_item_cr."enabled_ind", design_template_item_cr."allow_observer_ind", design_template_item_cr."internal_handle", design_template_item_cr."allow_guest_ind", design_template_item_cr."cnthndlr_handle")
  RETURNING design_template_item.pk1 INTO design_template_item_cr.pk1;
END;
$$ LANGUAGE plpgsql
