-- A course's setting of a tool, 'Y' or 'N': whether the tool is on ('T'), open to guests ('G') or open to observers
-- ('O') in the course, as a course tool ('C') or an organization tool ('O'). A tool the system turns off, or always on,
-- for courses (or organizations) is so in every course, and so are guests or observers the tool does not allow;
-- otherwise the course's own setting counts, or, when it has none, the tool's default (on unless off by default).
-- A tool that does not exist is off. The second argument (null from the content loader) is not read.
CREATE OR REPLACE FUNCTION get_tool_setting(p_crsmain_pk1 bigint, p_pk1 bigint, p_application varchar,
    p_setting_type varchar, p_course_type varchar) RETURNS char AS $$
DECLARE
  v_bit int := CASE WHEN p_course_type = 'O' THEN 4 ELSE 2 END;
  v_app application%ROWTYPE;
  v_state varchar;
  v_course char(1);
BEGIN
  SELECT * INTO v_app FROM application a WHERE a.application = p_application;
  IF NOT FOUND OR COALESCE(CASE p_setting_type WHEN 'G' THEN v_app.allow_guest_mask WHEN 'O' THEN v_app.allow_observer_mask
                                               ELSE v_app.enabled_mask END, 0) & v_bit = 0 THEN
    RETURN 'N';
  END IF;
  v_state := CASE WHEN p_setting_type <> 'T' THEN 'O' WHEN v_bit = 4 THEN v_app.org_enabled_state ELSE v_app.course_enabled_state END;
  IF v_state = 'A' THEN
    RETURN 'Y';
  END IF;
  SELECT CASE p_setting_type WHEN 'G' THEN ca.allow_guest_ind WHEN 'O' THEN ca.allow_observer_ind ELSE ca.enable_ind END
    INTO v_course FROM course_application ca WHERE ca.crsmain_pk1 = p_crsmain_pk1 AND ca.application = p_application;
  RETURN COALESCE(v_course, CASE WHEN v_state = 'F' THEN 'N' ELSE 'Y' END);
END;
$$ LANGUAGE plpgsql STABLE
