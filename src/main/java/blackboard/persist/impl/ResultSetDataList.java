package blackboard.persist.impl;

import blackboard.db.DbUtil;
import blackboard.persist.DataList;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * This class represents the list type that is returned for
 * a list returning query.
 *
 */
public class ResultSetDataList<E> 
  extends AbstractList<E> 
  implements DataList<E> 
{

  
  // ** CLASS MEMBERS **

  /**
   * The query this object is driven from.
   */
  protected Query _query = null;

  /**
   * The result set to which this object delegates most operations.
   */
  protected ResultSet _rst = null;

  /**
   * The unmarshaller used to get the objects out of the result set.
   */
  protected DbUnmarshaller _unmarshaller = null;

  /**
   * Holds -1 until size() first computes it; after that the cached value is returned, even if the
   * result set changes.
   */
  private int _size = -1;
  
  /**
   * The type of the result set to which this data list delegates
   * its operations. 
   */
  private int _resultSetType = -1;
  
  /**
   * The type of the statement that was used to create this
   * data list.
   */
  private int _statementResultSetType = -1;
  // ** PUBLIC METHODS **
  
  /**
   * Creates a new <code>ResultSetDataList</code>
   * from the specified query, which must be non-null and hold a non-null result set.
   * 
   * @param query the select query.
   */
  public <X> ResultSetDataList( DataListSelectQuery<X> query ) 
  {
    if ( query == null ){
      throw new NullPointerException("DataListSelectQuery must not be null");
    }
    
    _rst = query.getRst();
    if ( _rst == null ){
      throw new NullPointerException("ResulSet inside DataListSelectQuery must not be null");
    }
    
    try{
      if (_rst.isClosed() ){
        throw new IllegalArgumentException("Result set must not be closed");
      } 
      _resultSetType = _rst.getType();
      // Both types are read now, because once the result set is closed they can no longer be
      // queried.
      _statementResultSetType = _rst.getStatement().getResultSetType();
    } catch( SQLException sqe ){
      throw new IllegalArgumentException("Unable to validate the result set", sqe);
    }
    
    _query = query;
    _unmarshaller = query.getUnmarshaller();
    // The unmarshaller is bound to this result set, so each get or iteration step unmarshalls the
    // current row.
    _unmarshaller.init( query.getContainer(), _rst );
  }
  
  // ** DataList **

  @Override
  public E get(int index) 
  {
    if (_resultSetType == ResultSet.TYPE_FORWARD_ONLY){
      String msg = "You must use the Iterator because your ResultSet is set to " + 
      		"TYPE_FORWARD_ONLY.";
      throw new IllegalArgumentException( msg );
    }

    if ( index < 0 ){
      throw new IndexOutOfBoundsException();
    }
    
    try{
      // Rows in JDBC start at 1, so list index 0 maps to row 1; absolute returns false when the
      // index is past the last row.
      if ( !_rst.absolute(index + 1) ){
        throw new IndexOutOfBoundsException();
      }
      
      if ( _rst.getRow() != index + 1){
        throw new IndexOutOfBoundsException();
      }
      
      return (E)_unmarshaller.unmarshall();
    } catch (SQLException sqe) {
      throw new NoSuchElementException("Unable to get element due to SQLException: " 
          + sqe.getMessage());
    } catch (PersistenceException pe){
      throw new NoSuchElementException("Unable to get element due to PersistenceException: "
          + pe.getMessage());
    }
  }

  @Override
  public int getResultSetType() {
    return _resultSetType;
  }
  
  @Override
  public int getStatementResultSetType() {
    return _statementResultSetType;
  }
  
  @Override
  public int size() 
  {
    // Counting needs last(), which only a scrollable result set allows.
    if( _resultSetType == ResultSet.TYPE_FORWARD_ONLY ) {
      String msg = "This method is not available because your ResultSet is set to " + 
        "TYPE_FORWARD_ONLY";
      throw new IllegalArgumentException(msg);
    }
    
    if( _size != -1 ) {
      return _size;
    }
    
    int size = 0;
    if( !isEmpty() ) {
      try
      {
        // This moves the cursor to the last row, so anything reading sequentially afterwards
        // starts from the end.
        if( _rst.last() ) {
          size = _rst.getRow();
        }
      }
      catch(SQLException sqe) {
        //if we were unable to get the size, then 
        //set it to zero
        size = 0;
      }
    }
    _size = size;
    
    return size;
  }

  @Override
  public boolean isEmpty() 
  {
    try
    {
      // The list counts as empty only when the cursor is neither before the first row nor after
      // the last and no current row exists. A SQLException is also treated as empty.
      return !_rst.isBeforeFirst()  &&
          !_rst.isAfterLast()   && 
          _rst.getRow() == 0;
    }
    catch(SQLException sqe) {
      return true;
    }
  }

  @Override
  public Iterator<E> iterator() 
  {
    return new ResultSetDataListIterator<E>( this );
  }

  @Override
  public ListIterator<E> listIterator() 
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public ListIterator<E> listIterator(int index) 
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public List<E> subList(int fromIndex, int toIndex) 
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Since this class represents a result set, if this
   * method is called it will close the underlying result
   * set. 
   */
  @Override
  public void clear() 
  {
    close();
  }
  
  /**
   * This method is an alias for {@link ResultSetDataList#clear()}
   * Either method is permissable but it's recommended that
   * close be the one to use to avoid confusion.
   */
  @Override
  public void close()
  {
    // The statement handle is fetched first, so it can be closed after its result set is closed.
    Statement stmt = _query.getStatementHandle();
    
    //now close the result set
    DbUtil.close( _rst );
    
    //and now close the statement
    DbUtil.close( stmt );
      
    
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      // Releases the JDBC resources for a list dropped without being closed; close runs again if
      // it was already called.
      close();
    }
    finally
    {
      super.finalize();
    }
  }
}
