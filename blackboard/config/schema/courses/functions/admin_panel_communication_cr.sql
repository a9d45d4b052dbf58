-- Inserts a row of admin_panel_communication (InsertProcedureQuery calls <table>_cr with named parameters, one per INPUT column); returns the new pk1.
CREATE OR REPLACE FUNCTION admin_panel_communication_cr(
    "communication_data" varchar DEFAULT NULL,
    "start_date" timestamp DEFAULT NULL,
    "end_date" timestamp DEFAULT NULL,
    "dtcreated" timestamp DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO admin_panel_communication ("pk1", "communication_data", "start_date", "end_date", "dtcreated")
  VALUES (nextval('admin_panel_communication_seq'), admin_panel_communication_cr."communication_data", admin_panel_communication_cr."start_date", admin_panel_communication_cr."end_date", COALESCE(admin_panel_communication_cr."dtcreated", clock_timestamp()))
  RETURNING admin_panel_communication.pk1 INTO admin_panel_communication_cr.pk1;
END;
$$ LANGUAGE plpgsql
