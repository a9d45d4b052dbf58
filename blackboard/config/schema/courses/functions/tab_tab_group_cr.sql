CREATE OR REPLACE FUNCTION tab_tab_group_cr(tab_pk1 bigint DEFAULT NULL, "position" int DEFAULT NULL, tab_group_pk1 bigint DEFAULT NULL,
    OUT pk1 bigint) AS $$
BEGIN
  INSERT INTO tab_tab_group (pk1, tab_pk1, "position", tab_group_pk1)
  VALUES (nextval('tab_tab_group_seq'), tab_tab_group_cr.tab_pk1,
          COALESCE(tab_tab_group_cr."position",
                   (SELECT COALESCE(max(t."position"), 0) + 1 FROM tab_tab_group t WHERE t.tab_group_pk1 = tab_tab_group_cr.tab_group_pk1)),
          tab_tab_group_cr.tab_group_pk1)
  RETURNING tab_tab_group.pk1 INTO tab_tab_group_cr.pk1;
END;
$$ LANGUAGE plpgsql
