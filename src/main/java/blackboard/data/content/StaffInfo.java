/*
 * Holds one staff member's profile for a course: name parts, contact details, photo file,
 * biography and title. It also holds the entry's place in a folder tree (parent id, position,
 * folder flag) and its availability. Every value lives in the inherited _bbAttributes map under a
 * StaffInfoDef key; the constructor seeds the keys with starting values and each getter/setter
 * pair reads or writes one key. The title is kept raw and passed through a resource bundle on
 * read, and validate requires only that a course id is set.
 */
package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;

/**
 * 与单个工作人员关联的数据的可继承类。
 */
@PublicAPI
public class StaffInfo extends BbObject implements Available, Positionable
{
	/**
	 * 序列化标识
	 */
	private static final long serialVersionUID = 6818225702310004773L;
	
	/**
	 * 与此类相关联的数据类型
	 */
	public static final DataType DATA_TYPE = new DataType( StaffInfo.class );
	
	/**
	 * Resource bundle that getTitle looks the stored title up in; the persisted title serves as
	 * the lookup key.
	 */
	public static final String RESOURCE_BUNDLE = "design_template_item";
	
	/**
	 * 构造函数
	 */
	public StaffInfo() 
	{
		// Seeds every attribute before any setter runs. IS_FOLDER starts false here and is
		// switched to true by StaffInfoFolder's constructor after it calls this one.
		_bbAttributes.setBoolean( StaffInfoDef.IS_FOLDER, false );
		_bbAttributes.setBoolean( StaffInfoDef.IS_AVAILABLE, true );
		_bbAttributes.setId( StaffInfoDef.COURSE_ID, null );
		// Position starts at -1 until setPosition assigns a place.
		_bbAttributes.setInteger( StaffInfoDef.POSITION, -1 );
		_bbAttributes.setString( StaffInfoDef.TITLE_COLOR, null );
		_bbAttributes.setString( StaffInfoDef.TITLE, null );
		
		_bbAttributes.setString( StaffInfoDef.SIR_TITLE, null );
		_bbAttributes.setId( StaffInfoDef.PARENT_ID, null );
		_bbAttributes.setString( StaffInfoDef.GIVEN_NAME, null );
		_bbAttributes.setString( StaffInfoDef.FAMILY_NAME, null );
		_bbAttributes.setString( StaffInfoDef.PHONE, null );
		_bbAttributes.setString( StaffInfoDef.EMAIL, null );
		_bbAttributes.setString( StaffInfoDef.OFFICE_HOURS, null );
		_bbAttributes.setString( StaffInfoDef.OFFICE_ADDRESS, null );
		// The image starts as BbFile.UNSET_FILE instead of null, so getImageFile returns that
		// marker object for a profile with no photo set.
		_bbAttributes.setObject( StaffInfoDef.IMAGE_FILE, BbFile.UNSET_FILE );
		_bbAttributes.setString( StaffInfoDef.HOME_PAGE_URL, null );
		// The biography starts as an empty FormattedText object rather than null.
		_bbAttributes.setFormattedText( StaffInfoDef.BIOGRAPHY, new FormattedText() );
	}
	
	/**
	 * 检索此人的称谓
	 * 
	 * @return - 此人的称谓
	 */
	public String getSirTitle() 
	{
		return _bbAttributes.getSafeString( StaffInfoDef.SIR_TITLE );
	}
	
	/**
	 * 设置此人的称谓
	 * @param strSirTitle      -  此人的称谓
	 */
	public void setSirTitle( String strSirTitle ) 
	{
		_bbAttributes.setString( StaffInfoDef.SIR_TITLE, strSirTitle );
	}
	
	@Override
	public boolean getIsAvailable()
	{
		return _bbAttributes.getSafeBoolean(StaffInfoDef.IS_AVAILABLE);
	}

	@Override
	public void setIsAvailable(boolean avail)
	{
		_bbAttributes.setBoolean(StaffInfoDef.IS_AVAILABLE, avail);
	}

	/**
	 * 检索此条目的文件夹指示符
	 * 
	 * @return - 此工作人员信息是否为文件夹
	 */
	public boolean getIsFolder() 
	{
		// StaffInfoFolder overrides this method to return true regardless of this attribute.
		return _bbAttributes.getSafeBoolean( StaffInfoDef.IS_FOLDER );
	}
	
	/**
	 * 设置此条目的文件夹指示符
	 * 
	 * @param isFolder   -   如果该项目是文件夹（“StaffInfoFolder”对象），则为true
	 */
	public void setIsFolder( boolean isFolder ) 
	{
		_bbAttributes.setBoolean( StaffInfoDef.IS_FOLDER, isFolder );
	}
	
	@Override
	public int getPosition()
	{
		return _bbAttributes.getSafeInteger(StaffInfoDef.POSITION);
	}

	@Override
	public void setPosition(int pos)
	{
		_bbAttributes.setInteger(StaffInfoDef.POSITION, pos);
	}
	
	/**
	 * 检索标题的颜色，如果存在的话
	 * 
	 * @return - 标题的颜色
	 */
	public String getTitleColor() {
		return _bbAttributes.getSafeString( StaffInfoDef.TITLE_COLOR );
	}
	
	/**
	 * 设置标题的颜色
	 * 
	 * @param color  - 标题的颜色字符串
	 */
	public void setTitleColor(String color) {
		_bbAttributes.setString( StaffInfoDef.TITLE_COLOR, color );
	}
	/**
	 * 检索本地化后的职称
	 * 
	 * @return - 职称
	 */
	public String getTitle() {
		// The stored title is used as a key into RESOURCE_BUNDLE on every read. So after
		// setTitle("x") this returns the bundle's entry for "x", while getPersistentTitle returns
		// "x" itself.
		return LocalizationUtil.getBundleString(RESOURCE_BUNDLE,getPersistentTitle());
	}
	/**
	 * 检索未本地化的已保存职称
	 * 
	 * @return - 已保存的职称
	 */
	public String getPersistentTitle() {
		return _bbAttributes.getSafeString( StaffInfoDef.TITLE );
	}
	/**
	 * 设置职称
	 * @param title - 这个职称
	 */
	public void setTitle( String title )
	{
		// Writes the raw value that getPersistentTitle returns unchanged and getTitle passes
		// through the bundle lookup.
		_bbAttributes.setString( StaffInfoDef.TITLE, title );
	}
	/**
	 * 检索员工的名字
	 * 
	 * @return 返回此人的名（不带任何前缀或后缀）
	 */
	public String getGivenName() {
		return _bbAttributes.getSafeString( StaffInfoDef.GIVEN_NAME );
	}
	
	/**
	 * 设置工作人员的名字
	 * 
	 * @param strGivenName    -   这个人的名（不带任何前缀或后缀）
	 */
	public void setGivenName( String strGivenName ) 
	{
		_bbAttributes.setString( StaffInfoDef.GIVEN_NAME, strGivenName );
	}
	
	/**
	 * 检索员工姓氏
	 * 
	 * @return   -   这个人的姓（不带任何前缀或后缀）
	 */
	public String getFamilyName() 
	{
		return _bbAttributes.getSafeString( StaffInfoDef.FAMILY_NAME );
	}
	
	/**
	 * 设置此人的姓氏
	 * 
	 * @param strFamilyName   -   此人的姓（不带任何前缀或后缀）
	 */
	public void setFamilyName( String strFamilyName ) 
	{
		_bbAttributes.setString( StaffInfoDef.FAMILY_NAME, strFamilyName );
	}
	
	/**
	 * 检索员工的电话号码
	 * 
	 * @return -  此人的电话号码
	 */
	public String getPhone() 
	{
		return _bbAttributes.getSafeString( StaffInfoDef.PHONE );
	}
	
	/**
	 * 设置工作人员的电话号码
	 * 
	 * @param strPhone -   这个人的电话号码
	 */
	public void setPhone( String strPhone ) 
	{
		_bbAttributes.setString( StaffInfoDef.PHONE, strPhone );
	}
	
	/**
	 * 检索员工的电子邮件地址
	 * 
	 * @return  -   人的电子邮件地址
	 */
	public String getEmail() 
	{
		return _bbAttributes.getSafeString( StaffInfoDef.EMAIL );
	}
	
	/**
	 * 设置工作人员的电子邮件地址
	 * 
	 * @param strEmail  -   人的电子邮件地址
	 */
	public void setEmail( String strEmail ) 
	{
		_bbAttributes.setString( StaffInfoDef.EMAIL, strEmail );
	}
	
	/**
	 * 检索员工的办公时间
	 * 
	 * @return   -   员工办公时间
	 */
	public String getOfficeHours() 
	{
		return _bbAttributes.getSafeString( StaffInfoDef.OFFICE_HOURS );
	}
	
	/**
	 * 设置工作人员办公室时间
	 * 
	 * @param strOfficeHours    -   员工办公时间
	 */
	public void setOfficeHours( String strOfficeHours ) 
	{
		_bbAttributes.setString( StaffInfoDef.OFFICE_HOURS, strOfficeHours );
	}
	
	/**
	 * 检索员工的办公室地址
	 * 
	 * @return -   个人办公室地址
	 */
	public String getOfficeAddress() 
	{
		return _bbAttributes.getSafeString( StaffInfoDef.OFFICE_ADDRESS );
	}

	/**
	 * 设置工作人员办公地址
	 * 
	 * @param strOfficeAddress  -   个人办公室地址
	 */
	public void setOfficeAddress( String strOfficeAddress ) 
	{
		_bbAttributes.setString( StaffInfoDef.OFFICE_ADDRESS, strOfficeAddress );
	}
	
	/**
	 * 检索包含工作人员照片的文件
	 */
	public BbFile getImageFile() 
	{
		// The cast is needed because the attribute map holds the file as a plain object; it
		// returns whatever setImageFile stored, or the UNSET_FILE starting value.
		return (BbFile)_bbAttributes.getObject( StaffInfoDef.IMAGE_FILE );
	}
	
	/**
	 * 设置包含工作人员照片的文件
	 * 
	 * @param imageFile   -   包含员工照片的文件。
	 */
	public void setImageFile( BbFile imageFile ) 
	{
		_bbAttributes.setObject( StaffInfoDef.IMAGE_FILE, imageFile );
	}
	
	/**
	 * 检索人的网页URL
	 * 
	 * @return  -   人的个人网页的URL
	 */
	public String getHomePageUrl() 
	{
		return _bbAttributes.getSafeString( StaffInfoDef.HOME_PAGE_URL );
	}
	
	/**
	 * 设置人的个人网页的URL
	 * 
	 * @param strHomePageUrl     -   人的个人网页的URL
	 */
	public void setHomePageUrl( String strHomePageUrl ) 
	{
		_bbAttributes.setString( StaffInfoDef.HOME_PAGE_URL, strHomePageUrl );
	}
	
	/**
	 * 获取此人的传记
	 * 
	 * @return  -   个人的个人简介
	 */
	public FormattedText getBiography() 
	{
		return _bbAttributes.getSafeFormattedText( StaffInfoDef.BIOGRAPHY );
	}

	/**
	 * 设置个人的传记
	 * 
	 * @param bio    -   此人的个人介绍
	 */
	public void setBiography( FormattedText bio ) 
	{
		_bbAttributes.setFormattedText( StaffInfoDef.BIOGRAPHY, bio );
	}
	
	/**
	 * 获取项目父项唯一id
	 * 
	 * @return   -   唯一id的父项
	 */
	public Id getParentId() 
	{
		return _bbAttributes.getSafeId( StaffInfoDef.PARENT_ID );
	}
	/**
	 * 设置父项唯一id
	 * 
	 * @param parentId - 唯一id的父项
	 */
	public void setParentId( Id parentId ) throws IllegalArgumentException 
	{
		// StaffInfoFolder.addChild sets this to the folder's own id when the entry is added to a
		// folder.
		_bbAttributes.setId( StaffInfoDef.PARENT_ID, parentId );
	}
	
	/**
	 * 获取此项所属课程的唯一id
	 * 
	 * @return   -   课程的唯一id
	 */
	public Id getCourseId() 
	{
		return _bbAttributes.getSafeId( StaffInfoDef.COURSE_ID );
	}
	/**
	 * 设置此项所属课程的唯一id
	 * @param courseId - 课程的唯一id
	 */
	public void setCourseId( Id courseId ) 
	{
		// StaffInfoFolder.addChild copies the folder's course id into each child through this
		// setter.
		_bbAttributes.setId( StaffInfoDef.COURSE_ID, courseId );
	}

	@Override
	public DataType getDataType() 
	{
		return DATA_TYPE;
	}

	@Override
	public void validate() throws ValidationException
  	{
    	// Warnings are gathered into one exception, which is thrown only when at least one was
    	// added.
    	ValidationException ve = new ValidationException();

	    // Course id is the only required field: a fresh object fails here until setCourseId stores
	    // an Id whose isSet is true.
	    if ( !this.getCourseId().isSet() )
	    {
	      ve.addWarning( new ValidationWarning( "Required field not set.", "CourseId value must be set." ) );
	    }

	    if ( ve.getWarnings().size() > 0 )
	    {
	      throw ve;
	    }
	}
}
