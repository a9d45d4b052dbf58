-- Moves a design template's menu item to a new position among the items of the same template.
CREATE OR REPLACE FUNCTION reposition_design_template_itm(design_template_item_pk1 bigint, new_position int) RETURNS void AS $$
BEGIN
  PERFORM reposition_rows('design_template_item', 'template_uid = ' || quote_literal(t.template_uid),
                          reposition_design_template_itm.design_template_item_pk1, reposition_design_template_itm.new_position)
     FROM design_template_item t WHERE t.pk1 = reposition_design_template_itm.design_template_item_pk1;
END;
$$ LANGUAGE plpgsql
