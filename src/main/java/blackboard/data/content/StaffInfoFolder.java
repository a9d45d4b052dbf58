/*
 * A StaffInfo that groups other StaffInfo entries. It turns the folder flag on and keeps its
 * children in an in-memory list, stamping each added child with the folder's id as parent and the
 * folder's course id.
 */
package blackboard.data.content;

import blackboard.base.BbList;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;

/**
 *  StaffInfo项目的文件夹形式。
 */
@PublicAPI
public class StaffInfoFolder extends StaffInfo {

  /**
	 * 序列化
	 */
	private static final long serialVersionUID = -7576607848954655438L;
  /**
   *StaffInfo项文件夹的DataType。
   */
  public static final DataType DATA_TYPE = new DataType( StaffInfoFolder.class );

  private BbList<StaffInfo> _children = null;

  public StaffInfoFolder()
  {
    super();
    _bbAttributes.setBoolean( StaffInfoDef.IS_FOLDER, true );
    _children = new BbList<StaffInfo>();
  }

  /**
   * 检索此工作人员信息是否为文件夹。
   *
   * @return true
   */
  public boolean getIsFolder()
  {
    return true;
  }

  /**
   * 将子项添加到此父项下的文件夹
   *
   * @param si StaffInfo
   */
  public void addChild(StaffInfo si)
  throws IllegalArgumentException
  {
    this.addChild( si, -1 );
  }

  /**
   * 将子项添加到此父项下的文件夹。如果index值为负数或大于子项数量，则会将其放在子项列表的末尾。
   *
   * @param nPos 所需位置的索引（从0开始）
   * @param si StaffInfo
   */
  public void addChild(StaffInfo si, int nPos)
  throws IllegalArgumentException
  {
    // Indexes 0 through size insert at that spot and anything else appends. With three children,
    // nPos 3 or 5 appends, and nPos 1 moves the later two up one index.
    if( nPos > -1 && nPos <= _children.size() )
      _children.add( nPos, si );
    else
      _children.add( si );
    // Parent and course ids are copied at the time of adding; changing the folder's id or course
    // later leaves children already in the list unchanged.
    si.setParentId( getId() );
    si.setCourseId( getCourseId() );
  }

  /**
   * 返回子StaffInfo对象的BbList。
   *
   * @return StaffInfo Children
   */
  public BbList<StaffInfo> getChildren()
  {
    return _children;
  }

  /**
   * 返回此持久项的数据类型。
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
