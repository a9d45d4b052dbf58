-- Number of members of each materialized list (distinct e-mail addresses, as the member manager
-- lists them), read as a table by the list loaders; the duplicate tolerance ('E' entity,
-- 'P' person) and the user-account flag do not change the count of an e-mail list.
CREATE OR REPLACE FUNCTION material_list_mem_count(dup_tolerance varchar, require_user integer)
  RETURNS TABLE (materialized_list_pk1 bigint, num_members integer) AS $$
  SELECT m.pk1, (SELECT count(DISTINCT e.email_address) FROM email_list_member e WHERE e.materialized_list_pk1 = m.pk1)::integer
    FROM materialized_list m
$$ LANGUAGE sql STABLE
