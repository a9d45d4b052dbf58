/*
 * Maps one Id property to two columns: the numeric key and a string type key that
 * EntityTypeRegistry translates to and from the Id's DataType. marshall writes the key at
 * nStartPos and the type key right after it. The ResultSet unmarshall reads the same pair back by
 * column name, so the two constructor column names must describe one entity reference. The XML
 * pair works the same way and carries the type key in an attribute named after the type column.
 */
package blackboard.persist.content.impl;

import blackboard.db.ConstraintViolationException;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.XmlId;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.metadata.service.EntityTypeRegistry;
import blackboard.persist.metadata.service.EntityTypeRegistryFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles marshalling and unmarshalling of an Id into two columns
 */
public class EntityIdMapping extends AbstractMapping
{
	/**
	 * entityId column name
	 */
	protected String _strEntityIdColumnName = null;
	
	/**
	 * entity typekey column name
	 */
	protected String _strEnityIdDatatypeColumnName = null;
	
	public EntityIdMapping(String strName, String strTextColumnName, String strTypeColumnName, 
		Mapping.Use eInsertUse, Mapping.Use eUpdateUse, boolean bPrimaryKey)
	{
		super(strName, eInsertUse, eUpdateUse, bPrimaryKey);
		
		_strEntityIdColumnName = strTextColumnName;
		_strEnityIdDatatypeColumnName = strTypeColumnName;
	}
	
	/**
	* Returns an array containing each database column that is represented by this Mapping
	*/
	public String[] getColumns()
	{
		// The order matches marshall's parameter order, key column first and type column second; a
		// new array is built on each call.
		String[] columns = { _strEntityIdColumnName, _strEnityIdDatatypeColumnName };
		
		return columns;
	}
	
	/**
	 * @see blackboard.persist.impl.mapping.Mapping#unmarshall(blackboard.persist.Container, java.sql.ResultSet, java.lang.String)
	 */
	public Object unmarshall(Container container, ResultSet rst, String strTableAlias) 
		throws SQLException, PersistenceException
	{
		try {
			
			long entityId = DbUtil.getLong(rst, buildColumnName(strTableAlias, _strEntityIdColumnName));
			
			String strDataType = DbUtil.getString(rst, buildColumnName(strTableAlias, _strEnityIdDatatypeColumnName));
			
			// Failures in the registry lookup or in Id creation are wrapped in a
			// PersistenceException. A ConstraintViolationException from the two column reads
			// returns null instead.
			try {
				EntityTypeRegistry etr = EntityTypeRegistryFactory.getInstance();
				
				DataType dType = etr.getDataType(strDataType);
				
				return Id.generateId(dType, entityId);
				
			} catch (Exception exc) {
				throw new PersistenceException("Datatype could not be generated", exc);
			}
			
		} catch (ConstraintViolationException cve) {
			return null;
		}		
	}
	
	/**
	* Extracts the value represented by this Mapping from a CallableStatement that has already executed
	*/
	public Object unmarshall(Container container, CallableStatement stmt, int nStartPos)
	{
		throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
	}
	
	/**
	*  Places the specified value into the PreparedStatement
	*/
	public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) 
		throws SQLException
	{
		Bb5Util.setId(stmt, nStartPos, (Id)obj);
		
		// For a null Id the type column is also set to null; otherwise the registry entry for the
		// Id's DataType supplies the key string.
		if (obj != null) {
			
			EntityTypeRegistry etr = EntityTypeRegistryFactory.getInstance();
		
			EntityTypeRegistry.EntityRecord rec = etr.getEntry (((Id)obj).getDataType());
		
			DbUtil.setString(stmt, nStartPos + 1, rec.getKey());
		} else {
			DbUtil.setString(stmt, nStartPos + 1, null);
		}
		
		// Always two parameters: with nStartPos 3, the key goes to 3, the type key to 4, and the
		// caller's next mapping starts at 5.
		return (2);
	}
	
	/**
	* Registers the out parameter of the CallableStatement
	*/
	public void registerOutParameter(CallableStatement stmt, int nStartPos)
	{
		throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
	}
	
	/**
	 * Unmarshalls a string to an Id
	 */
	public Object unmarshall(Element e) throws PersistenceException
	{	  
		Element target = getRootElement(e);
		String value = XmlUtil.getElementValue(target);
		
		// An empty element value means no Id, so no registry lookup is made.
		if ( StringUtil.isEmpty(value) )
		{
			return null;
		}
		
		EntityTypeRegistry er = EntityTypeRegistryFactory.getInstance();
		
		// The DataType comes from an attribute of e named after the type column, which is the same
		// attribute the XML marshall sets.
		return XmlId.generateId(er.getDataType(e.getAttribute(_strEnityIdDatatypeColumnName)), value);
	}

	/**
	* Marshalls an XML element to represent the mapped Id
	*/
	public Element marshall(Document doc, Object obj) throws PersistenceException
	{
		Id id = (Id)obj;
		
		Element e = XmlUtil.buildElement(doc, getName(), id.toExternalString());
		// The attribute holds the registry key for the Id's DataType, which the XML unmarshall
		// turns back into a DataType.
		e.setAttribute(_strEnityIdDatatypeColumnName, EntityTypeRegistryFactory.getInstance().getKey(id.getDataType()));

		return e;
	}
}
