-- Removes one layout (p1), or every personalized layout of a layout family (layout_family_pk1),
-- with the module placements on them.
CREATE OR REPLACE FUNCTION layout_rm(p1 bigint DEFAULT NULL, layout_family_pk1 bigint DEFAULT NULL) RETURNS void AS $$
BEGIN
  DELETE FROM module_layout WHERE layout_pk1 IN
    (SELECT l.pk1 FROM layout l WHERE l.pk1 = layout_rm.p1
        OR (l.layout_family_pk1 = layout_rm.layout_family_pk1 AND l.default_ind = 'N'));
  DELETE FROM layout l WHERE l.pk1 = layout_rm.p1
     OR (l.layout_family_pk1 = layout_rm.layout_family_pk1 AND l.default_ind = 'N');
END;
$$ LANGUAGE plpgsql
