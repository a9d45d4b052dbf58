-- Number of members of each materialized list (distinct e-mail addresses).
CREATE OR REPLACE VIEW material_list_mem_count_vw AS
SELECT m.pk1 AS materialized_list_pk1,
       (SELECT count(DISTINCT e.email_address) FROM email_list_member e WHERE e.materialized_list_pk1 = m.pk1) AS num_members
  FROM materialized_list m
