package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

import java.io.Serializable;

/**
 * Mapped to the course_brands table through the column annotations rather than BbObject
 * attributes. Each field is the database column named in its annotation.
 */
@Table("course_brands")
public class CourseBrand extends AbstractIdentifiable implements Serializable
{
  
  public static final DataType DATA_TYPE = new DataType(CourseBrand.class);

  /**
   * Every field starts as an empty string, so a new instance never returns null until a setter
   * stores one.
   */
  @Column("course_image_main_src")
  private String courseImageMainSrc = "";
  
  @Column("course_image_main_link")
  private String courseImageMainLink = "";
  
  /**
   * The name columns are marked multiByte, unlike the src and link columns, so the display names
   * can hold non-ASCII text. Keep this flag when adding name columns.
   */
  @Column(value = "course_image_main_name", multiByte = true)
  private String courseImageMainName = "";
  
  /**
   * The fields repeat one pattern: course or org, then the main, 2 or nav image, then src, link
   * and name. Adding an image slot needs all three columns.
   */
  @Column("course_image_2_src")
  private String courseImage2Src = "";
  
  @Column("course_image_2_link")
  private String courseImage2Link = "";
  
  @Column(value = "course_image_2_name", multiByte = true)
  private String courseImage2Name = "";
  
  @Column("course_image_nav_src")
  private String courseImageNavSrc = "";
  
  @Column("course_image_nav_link")
  private String courseImageNavLink = "";
  
  @Column(value = "course_image_nav_name", multiByte = true)
  private String courseImageNavName = "";
  
  /**
   * The org fields mirror the course fields one to one, so the same layout is stored for both
   * kinds of site.
   */
  @Column("org_image_main_src")
  private String orgImageMainSrc = "";
  
  @Column("org_image_main_link")
  private String orgImageMainLink = "";
  
  @Column(value = "org_image_main_name", multiByte = true)
  private String orgImageMainName = "";
  
  @Column("org_image_2_src")
  private String orgImage2Src = "";
  
  @Column("org_image_2_link")
  private String orgImage2Link = "";
  
  @Column(value = "org_image_2_name", multiByte = true)
  private String orgImage2Name = "";
  
  @Column("org_image_nav_src")
  private String orgImageNavSrc = "";
  
  @Column("org_image_nav_link")
  private String orgImageNavLink = "";
  
  @Column(value = "org_image_nav_name", multiByte = true)
  private String orgImageNavName = "";

  /**
   * No-argument constructor, kept so the mapping layer can create an instance before filling its
   * fields.
   */
  public CourseBrand() { }

  /**
   * @return the courseImageMainSrc
   */
  public String getCourseImageMainSrc() {
    return courseImageMainSrc;
  }

  /**
   * @param courseImageMainSrc the courseImageMainSrc to set
   */
  public void setCourseImageMainSrc(String courseImageMainSrc) {
    this.courseImageMainSrc = courseImageMainSrc;
  }

  /**
   * @return the courseImageMainLink
   */
  public String getCourseImageMainLink() {
    return courseImageMainLink;
  }

  /**
   * @param courseImageMainLink the courseImageMainLink to set
   */
  public void setCourseImageMainLink(String courseImageMainLink) {
    this.courseImageMainLink = courseImageMainLink;
  }

  /**
   * @return the courseImageMainName
   */
  public String getCourseImageMainName() {
    return courseImageMainName;
  }

  /**
   * @param courseImageMainName the courseImageMainName to set
   */
  public void setCourseImageMainName(String courseImageMainName) {
    this.courseImageMainName = courseImageMainName;
  }

  /**
   * @return the courseImage2Src
   */
  public String getCourseImage2Src() {
    return courseImage2Src;
  }

  /**
   * @param courseImage2Src the courseImage2Src to set
   */
  public void setCourseImage2Src(String courseImage2Src) {
    this.courseImage2Src = courseImage2Src;
  }

  /**
   * @return the courseImage2Link
   */
  public String getCourseImage2Link() {
    return courseImage2Link;
  }

  /**
   * @param courseImage2Link the courseImage2Link to set
   */
  public void setCourseImage2Link(String courseImage2Link) {
    this.courseImage2Link = courseImage2Link;
  }

  /**
   * @return the courseImage2Name
   */
  public String getCourseImage2Name() {
    return courseImage2Name;
  }

  /**
   * @param courseImage2Name the courseImage2Name to set
   */
  public void setCourseImage2Name(String courseImage2Name) {
    this.courseImage2Name = courseImage2Name;
  }

  /**
   * @return the courseImageNavSrc
   */
  public String getCourseImageNavSrc() {
    return courseImageNavSrc;
  }

  /**
   * @param courseImageNavSrc the courseImageNavSrc to set
   */
  public void setCourseImageNavSrc(String courseImageNavSrc) {
    this.courseImageNavSrc = courseImageNavSrc;
  }

  /**
   * @return the courseImageNavLink
   */
  public String getCourseImageNavLink() {
    return courseImageNavLink;
  }

  /**
   * @param courseImageNavLink the courseImageNavLink to set
   */
  public void setCourseImageNavLink(String courseImageNavLink) {
    this.courseImageNavLink = courseImageNavLink;
  }

  /**
   * @return the courseImageNavName
   */
  public String getCourseImageNavName() {
    return courseImageNavName;
  }

  /**
   * @param courseImageNavName the courseImageNavName to set
   */
  public void setCourseImageNavName(String courseImageNavName) {
    this.courseImageNavName = courseImageNavName;
  }

  /**
   * @return the orgImageMainSrc
   */
  public String getOrgImageMainSrc() {
    return orgImageMainSrc;
  }

  /**
   * @param orgImageMainSrc the orgImageMainSrc to set
   */
  public void setOrgImageMainSrc(String orgImageMainSrc) {
    this.orgImageMainSrc = orgImageMainSrc;
  }

  /**
   * @return the orgImageMainLink
   */
  public String getOrgImageMainLink() {
    return orgImageMainLink;
  }

  /**
   * @param orgImageMainLink the orgImageMainLink to set
   */
  public void setOrgImageMainLink(String orgImageMainLink) {
    this.orgImageMainLink = orgImageMainLink;
  }

  /**
   * @return the orgImageMainName
   */
  public String getOrgImageMainName() {
    return orgImageMainName;
  }

  /**
   * @param orgImageMainName the orgImageMainName to set
   */
  public void setOrgImageMainName(String orgImageMainName) {
    this.orgImageMainName = orgImageMainName;
  }

  /**
   * @return the orgImage2Src
   */
  public String getOrgImage2Src() {
    return orgImage2Src;
  }

  /**
   * @param orgImage2Src the orgImage2Src to set
   */
  public void setOrgImage2Src(String orgImage2Src) {
    this.orgImage2Src = orgImage2Src;
  }

  /**
   * @return the orgImage2Link
   */
  public String getOrgImage2Link() {
    return orgImage2Link;
  }

  /**
   * @param orgImage2Link the orgImage2Link to set
   */
  public void setOrgImage2Link(String orgImage2Link) {
    this.orgImage2Link = orgImage2Link;
  }

  /**
   * @return the orgImage2Name
   */
  public String getOrgImage2Name() {
    return orgImage2Name;
  }

  /**
   * @param orgImage2Name the orgImage2Name to set
   */
  public void setOrgImage2Name(String orgImage2Name) {
    this.orgImage2Name = orgImage2Name;
  }

  /**
   * @return the orgImageNavSrc
   */
  public String getOrgImageNavSrc() {
    return orgImageNavSrc;
  }

  /**
   * @param orgImageNavSrc the orgImageNavSrc to set
   */
  public void setOrgImageNavSrc(String orgImageNavSrc) {
    this.orgImageNavSrc = orgImageNavSrc;
  }

  /**
   * @return the orgImageNavLink
   */
  public String getOrgImageNavLink() {
    return orgImageNavLink;
  }

  /**
   * @param orgImageNavLink the orgImageNavLink to set
   */
  public void setOrgImageNavLink(String orgImageNavLink) {
    this.orgImageNavLink = orgImageNavLink;
  }

  /**
   * @return the orgImageNavName
   */
  public String getOrgImageNavName() {
    return orgImageNavName;
  }

  /**
   * @param orgImageNavName the orgImageNavName to set
   */
  public void setOrgImageNavName(String orgImageNavName) {
    this.orgImageNavName = orgImageNavName;
  }

  /**
   * Static accessor for DATA_TYPE, returning the same instance as the field.
   */
  public static DataType getDATA_TYPE() {
    return DATA_TYPE;
  }
}
