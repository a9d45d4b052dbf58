-- List definitions with their number of materialized versions and their latest version.
CREATE OR REPLACE VIEW list_definition_vw AS
SELECT ld.pk1, ld.name, ld.description, ld.type, ld.context_avail_ind, ld.type_key, ld.available_ind,
       ld.refreshable_ind, ld.point_of_contact, ld.dtcreated, ld.dtmodified,
       (SELECT count(*) FROM materialized_list m WHERE m.list_definition_pk1 = ld.pk1) AS versions,
       ml.pk1 AS ml_pk1, ml.name AS ml_name, ml.description AS ml_description, ml.timestamp AS ml_timestamp
  FROM list_definition ld
  LEFT OUTER JOIN materialized_list ml
    ON ml.pk1 = (SELECT max(m2.pk1) FROM materialized_list m2 WHERE m2.list_definition_pk1 = ld.pk1)
