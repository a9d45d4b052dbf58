/*
 * Holds a layout's modules as a grid of module ids. Each column is a list and a module's order in
 * the column is its row. Columns are plain fields, not attribute-map values. Reading or adding to
 * a column index beyond the current count creates the missing empty columns, so callers can fill
 * the grid in any column order.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;

public class ModuleLayoutOrder extends BbObject
{
	private static final long serialVersionUID = -4934088522902076535L;
    /**
     * Defined data type, using this class
    */
    public static final DataType DATA_TYPE = new DataType(ModuleLayoutOrder.class);

    private Id _layoutId;
    // 0->max(columnNumber) - col, 0->max(Position) - row
    final private List<List<Id> > _columns = new ArrayList<List<Id> >();

    public Id getLayoutId()
    {
        return _layoutId;
    }

    public void setLayoutId(Id layoutId)
    {
        this._layoutId = layoutId;
    }


    public void setNumberColumns(int val)
    {
        // The count only grows: a smaller value leaves the existing columns in place.
        if(val > _columns.size())
            while(val > _columns.size())
                _columns.add(new ArrayList<Id>());
    }

    public int getNumberColumns()
    {
        return _columns.size();
    }

    public List<Id> getColumn(int colNum)
    {
        // Has a side effect. With one column and colNum 3, columns 1, 2 and 3 are added before
        // column 3 is returned. A negative colNum reaches get and throws.
        if(colNum >= _columns.size())
            while(colNum >= _columns.size())
                _columns.add(new ArrayList<Id>());
        return _columns.get(colNum);
    }

    public void addModuleIdToColumn(int colNum, Id moduleId)
    {
        List<Id> columnIdList = getColumn(colNum);
        columnIdList.add(moduleId);
    }

    // Get column with the least number of modules
    public int getNextBalancedColumn(int maxColumns)
    {
        int minColumn = 0,
            columnSize = getColumn(0).size();
        for(int i = 0; i < maxColumns; i++)
            if(getColumn(i).size() < columnSize)
            {
                columnSize = getColumn(i).size();
                minColumn = i;
            }
        return minColumn;
    }

    public DataType getDataType()
    {
        return DATA_TYPE;
    }
}
