/*
 * Builds the SQL text for a stored-function call and reads or writes that call's result through a
 * helper mapping picked by result type. Parameters keep their insertion order. Literal parameters
 * are written into the text as given, while typed ones become "?" placeholders that bind fills
 * later. getSqlText takes the single expression from getColumns, swaps the now escape for the
 * database's own function and adds a schema prefix where the database needs one. setResultType
 * must run before any marshall or unmarshall call, since those all delegate to the result mapping
 * it creates.
 */
package blackboard.persist.impl.mapping;

import blackboard.data.BbAttribute;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.PersistenceException;

import com.google.common.base.Preconditions;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Currently this is implemented to simply take the name of a stored function and implement
 * the call to that function with parameters.
 */
public class FunctionMapping extends AbstractMapping
{
	public FunctionMapping(String strName, String fnName,
      Use eInsertUse, Use eUpdateUse)
	{
		super(strName, Use.NONE, Use.NONE, false);
		_fnName = fnName;
		_parameters = new LinkedHashMap<String, FunctionParameter>();
    this._isDynamic = true;
	}

  public BbAttribute.Type getResultType()
  {
    return _resultType;
  }

  public void setResultType(BbAttribute.Type resultType)
    throws IllegalArgumentException
  {
    // The type is stored before the mapping is built, so it stays set even when getTypeMapping
    // rejects it.
    _resultType = resultType;

    _resultMapping = getTypeMapping(_resultType);
  }

  /**
   * Only BOOLEAN, ID and INTEGER are accepted. The helper's name and column are both this
   * mapping's name, so the result is read from a column labelled with that name.
   */
  private Mapping getTypeMapping(BbAttribute.Type mappingType)
  {
    if (mappingType == BbAttribute.Type.BOOLEAN)
      return new BooleanMapping(getName(), getName(), Use.NONE, Use.NONE,
        false);
    else if (mappingType == BbAttribute.Type.ID)
      return new IdMapping(getName(), new DataType(getClass()), getName(),
        Use.NONE, Use.NONE, false);
    else if (mappingType == BbAttribute.Type.INTEGER)
      return new IntegerMapping(getName(), getName(), Use.NONE, Use.NONE,
        false);
    else
      throw new IllegalArgumentException();
  }

	public Prefix getPrefix()
	{
		return(Prefix.FUNCTION);
	}

	/**
	 * For function "f" with literal "a" then bound parameter "x", this yields "f( a, ? )"; with no
	 * parameters it yields "f(  )".
	 */
	public String[] getColumns()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(_fnName);
		buf.append("( ");
		int i = 0;
		for(FunctionParameter param : _parameters.values())
		{
			buf.append(param.getText());
			// The separator goes only between entries, so the last parameter gets none.
			if (i < (_parameters.size() - 1))
				buf.append(", ");
			i++;
		}
		buf.append(" )");

    String[] returnVal = new String[1];
    returnVal[0] = buf.toString();
		return(returnVal);
	}

	public String getSqlText(DbType dbType)
	{
		Preconditions.checkNotNull(dbType);
		String col1 = getColumns()[0];
		DbTypeFunctions dbTypeFunctions = dbType.getFunctions();
		// Each occurrence of the now literal added by addNowLiteralParameter becomes the
		// database's current-time function.
		String val = col1.replaceAll("\\{fn now\\(\\)\\}", dbTypeFunctions.now());
		if (dbTypeFunctions.requiresSchemaNameForUserFunctions())
		{
			// With schema "s", "f( a, ? )" becomes "s.f( a, ? )".
			val = String.format("%s.%s", dbTypeFunctions.getSchemaNameForUserFunctions(), val);
		}
		return(val);
	}

	@Override
	public Object unmarshall(Container container, ResultSet rst, String strTableAlias)
    throws SQLException, PersistenceException
	{		
		return(_resultMapping.unmarshall(container, rst, strTableAlias));
	}

  @Override
	public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
	{
		// TODO Implement this
    return (null);
	}

  @Override
	public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj)
    throws SQLException, PersistenceException
	{
    return (_resultMapping.marshall(container, stmt, nStartPos, obj));
	}

  @Override
	public void registerOutParameter(CallableStatement stmt, int nStartPos)
    throws SQLException, PersistenceException
	{
		// TODO Implement this
	}

	public void addLiteralParameter(String parameter)
	{
		// The map is keyed by text, so a repeated parameter replaces the earlier entry but keeps
		// its original position.
		_parameters.put(parameter, new FunctionParameter(parameter, null));
	}

	public void addNowLiteralParameter()
	{
		// The fixed key allows at most one now parameter per call.
		_parameters.put(NOW_PARAM, new FunctionParameter(NOW_PARAM, null));
	}

	public void addBoundParameter(String parameter, BbAttribute.Type paramType)
	{
		_parameters.put(parameter, new FunctionParameter(parameter, paramType));
	}


	/**
	 * The caller supplies positions in the same order as the "?" marks from getColumns; the return
	 * value is how many positions the value used.
	 */
	public int bind(String name, Container container, PreparedStatement stmt, int startPos, Object obj)
    throws SQLException, PersistenceException
	{
		FunctionParameter param = _parameters.get(name);
		return(param.bind(container, stmt, startPos, obj));
	}

	private class FunctionParameter
	{
		private FunctionParameter(String text, BbAttribute.Type paramType)
		{
			_text = text;
			_paramType = paramType;
			// A parameter counts as bound only when it has a type, and only bound parameters get a
			// mapping for binding.
			_bound = _paramType != null;
			if (_bound)
				_paramMapping = getTypeMapping(_paramType);
		}

		public int bind(Container container, PreparedStatement stmt, int startPos, Object obj)
      throws SQLException, PersistenceException
		{
			return(_paramMapping.marshall(container, stmt, startPos, obj));
		}

		public String getText()
		{
			if (_bound)
				return("?");
			else
				return(_text);
		}

		String _text;
		BbAttribute.Type _paramType;
		Mapping _paramMapping;
		boolean _bound;
	}

  @Override
  public Object unmarshall(Element e)
    throws PersistenceException
  {
    return (_resultMapping.unmarshall(e));
  }

  @Override
  public Element marshall(Document doc, Object obj)
    throws PersistenceException
  {
    return (_resultMapping.marshall(doc, obj));
  }

  private final String _fnName;
	private final LinkedHashMap<String, FunctionParameter> _parameters;

  private BbAttribute.Type _resultType;
  private Mapping _resultMapping;

	private static final String NOW_PARAM = "{fn now()}";
}
