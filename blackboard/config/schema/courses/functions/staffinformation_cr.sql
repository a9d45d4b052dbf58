-- Inserts a row of staffinformation (staffinformation).
CREATE OR REPLACE FUNCTION staffinformation_cr(
    "crsmain_pk1" bigint DEFAULT NULL,
    "parent_pk1" bigint DEFAULT NULL,
    "available_ind" text DEFAULT NULL,
    "folder_ind" text DEFAULT NULL,
    "position" int DEFAULT NULL,
    "font_color" text DEFAULT NULL,
    "title" text DEFAULT NULL,
    "phone" text DEFAULT NULL,
    "sirtitle" text DEFAULT NULL,
    "first_name" text DEFAULT NULL,
    "last_name" text DEFAULT NULL,
    "email" text DEFAULT NULL,
    "office_hours" text DEFAULT NULL,
    "office_address" text DEFAULT NULL,
    "image" text DEFAULT NULL,
    "homepage_url" text DEFAULT NULL,
    "biography" text DEFAULT NULL,
    "text_format_type" text DEFAULT NULL,
    OUT pk1 bigint)
AS $$
BEGIN
  INSERT INTO staffinformation ("pk1", "crsmain_pk1", "parent_pk1", "available_ind", "folder_ind", "position", "font_color", "title", "phone", "sirtitle", "first_name", "last_name", "email", "office_hours", "office_address", "image", "homepage_url", "biography", "text_format_type")
  VALUES (nextval('staffinformation_seq'), staffinformation_cr."crsmain_pk1", staffinformation_cr."parent_pk1", staffinformation_cr."available_ind", staffinformation_cr."folder_ind", staffinformation_cr."position", staffinformation_cr."font_color", staffinformation_cr."title", staffinformation_cr."phone", staffinformation_cr."sirtitle", staffinformation_cr."first_name", staffinformation_cr."last_name", staffinformation_cr."email", staffinformation_cr."office_hours", staffinformation_cr."office_address", staffinformation_cr."image", staffinformation_cr."homepage_url", staffinformation_cr."biography", staffinformation_cr."text_format_type")
  RETURNING staffinformation.pk1 INTO staffinformation_cr.pk1;
END;
$$ LANGUAGE plpgsql
