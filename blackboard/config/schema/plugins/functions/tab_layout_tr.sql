-- Gives a new modules tab its layout family (three columns, customizable) and the family's default
-- layout, so that callers can load both by tab id right after the tab is created.
CREATE OR REPLACE FUNCTION tab_layout_tr() RETURNS trigger AS $$
DECLARE
  lf_pk1 bigint;
BEGIN
  INSERT INTO layout_family (pk1, layout_family_type, tab_pk1, customizable_ind, header_width, footer_width)
  VALUES (nextval('layout_family_seq'), 'U', NEW.pk1, 'Y', 'A', 'A')
  RETURNING pk1 INTO lf_pk1;
  INSERT INTO layout (pk1, layout_family_pk1, crsmain_pk1, default_ind, menu_column_width, content_column_1,
                      content_column_2, content_column_3, layout_type, menu_column_width_type)
  VALUES (nextval('layout_seq'), lf_pk1, NEW.crsmain_pk1, 'Y', 150, 20, 40, 40, 'D', 'X');
  RETURN NULL;
END;
$$ LANGUAGE plpgsql
