-- A due item whose due date has passed becomes an overdue item.
CREATE OR REPLACE FUNCTION eud_due_notif_housekeeping(v_overdue_event_type varchar, v_due_event_type varchar) RETURNS void AS $$
BEGIN
  UPDATE eud_item i SET event_type = v_overdue_event_type
   WHERE i.event_type = v_due_event_type AND i.due_date IS NOT NULL AND i.due_date < clock_timestamp();
END;
$$ LANGUAGE plpgsql
