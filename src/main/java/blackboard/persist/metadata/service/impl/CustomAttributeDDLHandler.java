/*
 * Turns one PropertyAttributeDefinition into database schema changes: new columns, a foreign key
 * for enumerated values, and check constraints for boolean and formatted-text flag columns. The
 * constructor picks a builder by value type, wraps each column or constraint in a ColumnHandler or
 * ConstraintHandler, and puts them in a creation chain and a deletion chain. handleCreate,
 * rollbackCreate and handleRemove only run those chains. Each inner handler fetches the schema
 * from the persistence service on every call, applies one change, and closes the schema in a
 * finally block. Constraint names are short hashes of the table name, the column name and a
 * suffix.
 */
package blackboard.persist.metadata.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.service.AttributeModificationHandler;
import blackboard.persist.metadata.service.FatalRollbackException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is responsible for creating the proper ddl for a newly created
 * custom attribute.  The handler is actually a chain of {@link AttributeModificationHandler} implementations
 * that may respond in different ways depending on the data that is being sent.
 * 
 */
public class CustomAttributeDDLHandler implements AttributeModificationHandler
{
  private final PropertyAttributeDefinition _definition;

  private ChainedAttributeCreationHandler _creationHandler;
  private ChainedAttributeDeletionHandler _deletionHandler;

  /**
   * Single-character codes allowed in a boolean column's char(1) storage.
   */
  private static final CheckValueConstraint.AcceptedValue[] BOOLEAN_ACCEPTED_VALUES = 
    new CheckValueConstraint.AcceptedValue[] {
      new CheckValueConstraint.AcceptedValue("Y"), new CheckValueConstraint.AcceptedValue("N")};
  /**
   * Codes allowed in the second, char(1) column of a formatted-text attribute.
   */
  private static final CheckValueConstraint.AcceptedValue[] FORMATTED_TEXT_TYPE_ACCEPTED_VALUES = 
    new CheckValueConstraint.AcceptedValue[] {
      new CheckValueConstraint.AcceptedValue("H"), new CheckValueConstraint.AcceptedValue("P"), new CheckValueConstraint.AcceptedValue("S")};

  public CustomAttributeDDLHandler(PropertyAttributeDefinition definition)
  {
    _definition = definition;
    // Chains are built eagerly, so an unsupported value type fails with IllegalArgumentException
    // when the handler is constructed, before any DDL runs.
    buildCreateHandler();
  }

  private void buildCreateHandler() {
    List<AttributeModificationHandler> definitions = buildColumnDefinitions(_definition);

    _creationHandler = new ChainedAttributeCreationHandler();
    _deletionHandler = new ChainedAttributeDeletionHandler();

    // Each handler is added with addLast to the creation chain and with addFirst to the deletion
    // chain, so removal walks the list backwards: for a boolean the list is column then check
    // constraint, and deletion reaches the constraint first. A handler of any other type would be
    // left out of both chains, but the builders here return only these two types.
    for(AttributeModificationHandler handler : definitions) {
      if(handler instanceof ColumnHandler) {
        _creationHandler.addLast(handler);
        _deletionHandler.addFirst(handler);
      }
      else if (handler instanceof ConstraintHandler) {
        _creationHandler.addLast(handler);
        _deletionHandler.addFirst(handler);
      }
    }
  }

  private List<AttributeModificationHandler> buildColumnDefinitions(PropertyAttributeDefinition definition) {
    List<AttributeModificationHandler> definitions = new LinkedList<AttributeModificationHandler>();
    // Checked before anything else, so an enumerated definition always gets an int column with a
    // foreign key, whatever its value type or id status.
    if(definition.isEnumerated()) {
      definitions.addAll(getEnumerationDefinition(definition));
    }
    else
    {
      // Id value types are rejected before the switch, so they never reach a type-specific
      // builder.
      if(definition.isIdValueType())
        throw new IllegalArgumentException("Id definitions cannot be created.");
      switch(definition.getValueType())
      {
      case Boolean:
        definitions.addAll(getBooleanColumn(definition));
        break;
      // All three calendar types share one datetime column.
      case DateTime:
      case Time:
      case Date:
        definitions.addAll(getCalendarDefinition(definition));
        break;
      case TinyString:
        throw new IllegalArgumentException("TinyString definitions cannot be created.");
      case Enum:
        throw new IllegalArgumentException("Enum definitions cannot be created.");
      case Float:
        definitions.addAll(getFloatDefinition(definition));
        break;
      case FormattedText:
        definitions.addAll(getFormattedTextColumns(definition));
        break;
      // Integer and Long both map to a numeric column.
      case Integer:
        definitions.addAll(getIntegerDefinition(definition));
        break;
      case Long:
        definitions.addAll(getLongDefinition(definition));
        break;
      case UnlimitedString:
        definitions.addAll(getUnlimitedStringColumn(definition));       
        break;
      case LongString:
        definitions.addAll(getLongStringColumn(definition));
        break;
      case ShortString:
        definitions.addAll(getShortStringColumn(definition));
        break;
      case MediumString:
        definitions.addAll(getMediumStringColumn(definition));
        break;
      default:
        // Reached only by a ValueType constant that has no case above.
        throw new IllegalStateException("Unknown ValueType: "+definition.getValueType());
      }
    }
    return definitions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleCreate() throws Exception {
    _creationHandler.handleCreate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void rollbackCreate() throws FatalRollbackException {
    _creationHandler.rollbackCreate();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleRemove() throws Exception {
    _deletionHandler.handleRemove();
  }
  
  /**
   * Returns a list containing one column handler for enumerated attributes and one constraint handler
   * for the creation of related foreign keying constraint.
   */
  private List<AttributeModificationHandler> getEnumerationDefinition(
	  PropertyAttributeDefinition definition) {
    ColumnDefinition columnDef = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "int");

    // Hashing table, column and "_fk" gives a fixed-length name however long the table and column
    // names are; the suffix keeps it distinct from a "_cr" name for the same column.
    String constraintName = encodeName(definition.getTableName() + definition.getColumnName() + "_fk");
	List<ColumnReference> columnRefs = Arrays.asList(new ColumnReference[]{new ColumnReference(definition.getColumnName())});
	ForeignKeyConstraint fkConst = new ForeignKeyConstraint(constraintName, definition.getTableName(), columnRefs, false, ForeignKeyConstraint.OnDelete.None);
	// The column refers to the enum_attribute_value table, so stored values must be existing rows
	// there.
	fkConst.setReferencedTableName("enum_attribute_value");

	List<AttributeModificationHandler> handlers = new LinkedList<AttributeModificationHandler>();
	handlers.add(new ColumnHandler(columnDef));
	// Column comes before the constraint, so on creation the column exists when the foreign key is
	// added.
	handlers.add(new ConstraintHandler(fkConst));

	return handlers;
  }

  /**
   * Returns a list containing one column definition for calendar based attributes.
   */
  private List<AttributeModificationHandler> getCalendarDefinition(
	  PropertyAttributeDefinition definition) {
    ColumnDefinition c = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "datetime");
    return Collections.singletonList((AttributeModificationHandler)new ColumnHandler(c));
  }

  /**
   * Returns a list containing one column definition for long attributes.
   */
  private List<AttributeModificationHandler> getLongDefinition(
	  PropertyAttributeDefinition definition) {
	ColumnDefinition c = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "numeric");
	return Collections.singletonList((AttributeModificationHandler)new ColumnHandler(c));
  }

  /**
   * Returns a list containing one column definition for float attributes.
   */
  private List<AttributeModificationHandler> getFloatDefinition(
	  PropertyAttributeDefinition definition) {
    ColumnDefinition c = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "float");
    return Collections.singletonList((AttributeModificationHandler)new ColumnHandler(c));
  }

  /**
   * Returns a list containing one column definition for integer attributes.
   */
  private List<AttributeModificationHandler> getIntegerDefinition(
	  PropertyAttributeDefinition definition) {
    ColumnDefinition c = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "numeric");
    return Collections.singletonList((AttributeModificationHandler)new ColumnHandler(c));
  }
  
  /**
   * This will create two columns to contain formatted text attribute. The first column will contain
   * the text, while the second will contain the mode for the data.
   */
  private List<AttributeModificationHandler> getFormattedTextColumns(
	  PropertyAttributeDefinition definition) {
	List<AttributeModificationHandler> cols = new LinkedList<AttributeModificationHandler>();
    // Uses getColumnNames rather than getColumnName: index 0 holds the text column and index 1 the
    // mode column, so the definition must supply at least two names.
    ColumnDefinition valueCol = buildColumnDefinition(definition.getTableName(), definition.getColumnNames()[0], "ntext");
    ColumnDefinition typeCol = buildColumnDefinition(definition.getTableName(), definition.getColumnNames()[1], "char(1)");

	// The constraint name is hashed from getColumnName, while the constraint itself applies to the
	// second entry of getColumnNames.
	String constraintName = encodeName(definition.getTableName() + definition.getColumnName() + "_cr");
    ColumnReference columnRef = new ColumnReference(definition.getColumnNames()[1]);
	CheckValueConstraint constraint = new CheckValueConstraint(constraintName, definition.getTableName(), columnRef, false);
	constraint.setAcceptedValues(Arrays.asList(FORMATTED_TEXT_TYPE_ACCEPTED_VALUES));
	
	// The check constraint is attached to the column definition and is also added through its own
	// ConstraintHandler below.
	typeCol.setCheckValueConstraint(constraint);
	
	cols.add(new ColumnHandler(valueCol));
	cols.add(new ColumnHandler(typeCol));
	// Order gives text column, mode column, then constraint on creation, and the reverse on
	// removal.
	cols.add(new ConstraintHandler(constraint));
	
    return cols;
  }
  
  /**
   * Returns a list containing one column definition for unlimited string attributes.
   */
  private List<AttributeModificationHandler> getUnlimitedStringColumn(
	  PropertyAttributeDefinition definition) {
    ColumnDefinition c = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "ntext");
    return Collections.singletonList((AttributeModificationHandler)new ColumnHandler(c));
  }

  /**
   * Returns a list containing one column definition for long string attributes.
   */
  private List<AttributeModificationHandler> getLongStringColumn(
	  PropertyAttributeDefinition definition) {
    ColumnDefinition c = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "nvarchar(1000)");
    return Collections.singletonList((AttributeModificationHandler)new ColumnHandler(c));
  }

  /**
   * Returns a list containing one column definition for short string attributes.
   */
  private List<AttributeModificationHandler> getShortStringColumn(
	  PropertyAttributeDefinition definition) {
    ColumnDefinition c = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "nvarchar(100)");
    return Collections.singletonList((AttributeModificationHandler)new ColumnHandler(c));
  }

  /**
   * Returns a list containing one column definition for medium string attributes.
   */
  private List<AttributeModificationHandler> getMediumStringColumn(
	  PropertyAttributeDefinition definition) {
    ColumnDefinition c = buildColumnDefinition(definition.getTableName(), definition.getColumnName(), "nvarchar(255)");
    return Collections.singletonList((AttributeModificationHandler)new ColumnHandler(c));
  }

  /**
   * Returns a list with one column definition, and one constraint definition for boolean attributes.
   */
  private List<AttributeModificationHandler> getBooleanColumn(
	  PropertyAttributeDefinition definition) {
    @SuppressWarnings("deprecation")
	ColumnDefinition c = new ColumnDefinition(definition.getTableName(), definition.getColumnName(), "char(1)", null, true, null, false, null);
    
	String constraintName = encodeName(definition.getTableName() + definition.getColumnName() + "_cr");
    ColumnReference columnRef = new ColumnReference(definition.getColumnName());
	CheckValueConstraint constraint = new CheckValueConstraint(constraintName, definition.getTableName(), columnRef, false);
	constraint.setAcceptedValues(Arrays.asList(BOOLEAN_ACCEPTED_VALUES));
	
	// As with formatted text, the constraint sits on the column definition and also gets a
	// separate ConstraintHandler.
	c.setCheckValueConstraint(constraint);
	
	List<AttributeModificationHandler> handlers = new LinkedList<AttributeModificationHandler>();
	handlers.add(new ColumnHandler(c));
	handlers.add(new ConstraintHandler(constraint));
	
    return handlers;
  }
  
  /**
   * Every column built here uses the same fixed settings after the type; only table, column and
   * SQL type differ.
   */
  private ColumnDefinition buildColumnDefinition(String tableName, String columnName, String dataType) {
    @SuppressWarnings("deprecation")
	ColumnDefinition definition = new ColumnDefinition(tableName, columnName, dataType, null, true, null, false, null);
    return definition;
  }

  /**
   * Derives a compact constraint name from the MD5 digest of the given name, rendered in base 32.
   */
  private String encodeName(String name) {
	try {
	  // MD5 is a required algorithm on every Java platform, so the catch below is not expected to
	  // run in practice.
	  MessageDigest digest = MessageDigest.getInstance("MD5");
	  byte[] digested = digest.digest(name.getBytes(StandardCharsets.UTF_8));
	  // Seventeen bytes: one leading byte followed by the 16 digest bytes.
	  byte[] modified = new byte[17];
	  for(int i = 0; i < modified.length; i++) {
		// A leading 0x03 has its top bit clear, so the two's-complement BigInteger below is
		// positive, and its value lies between 3·2^128 and 2^130. In base 32 that is always
		// exactly 26 characters, because 32^25 = 2^125 < 3·2^128 and 2^130 = 32^26.
		if(i == 0)
		  modified[i] = 0x03;
		else
		  modified[i] = digested[i-1];
	  }
	  BigInteger numeric = new BigInteger(modified);
	  // BigInteger.toString uses lowercase letters, so the name holds only the digits 0–9 and the
	  // letters a–v.
	  return numeric.toString(32);
	} catch (NoSuchAlgorithmException e) {
	  throw new RuntimeException("Unable to encode the constraint name: ", e);
	}
  }
  
  /**
   * Convenience method for getting the schema from the persistence service.
   */
  private static DbSchema getSchema()
  {
    // The persistence manager's container is cast to DatabaseContainer; a different container type
    // would fail here with ClassCastException.
    DatabaseContainer dbContainer = 
      (DatabaseContainer)PersistenceServiceFactory.getInstance().getDbPersistenceManager().getContainer();
    BbDatabase database = dbContainer.getBbDatabase();
    DbSchema schema = database.getSchema();
    return schema;
  }

  private static class ConstraintHandler implements AttributeModificationHandler
  {
    private final Constraint _constraint;

    public ConstraintHandler(Constraint constraint)
    {
      _constraint = constraint;
    }

    @Override
    public void handleCreate() throws Exception
    {
      // If getSchema throws, the try block is never entered, so there is nothing to close.
      DbSchema schema = getSchema();
      try
      {
        schema.addConstraint(_constraint);
      }
      finally
      {
        // A failure while closing is only printed, so an exception from addConstraint still
        // reaches the caller unmasked.
        try
        {
          if (schema != null)
            schema.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void rollbackCreate()
    {
      try
      {
        // Rollback reuses handleRemove and prints any failure instead of throwing, so rolling back
        // one constraint never stops the rest of the chain through this handler.
        handleRemove();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    @Override
    public void handleRemove() throws Exception
    {
      DbSchema schema = getSchema();
      try
      {
        schema.dropConstraint(_constraint);
      }
      finally
      {
        try
        {
          if (schema != null)
            schema.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  private static class ColumnHandler implements AttributeModificationHandler
  {
    private final ColumnDefinition _columnDefinition;

    public ColumnHandler(ColumnDefinition definition)
    {
      _columnDefinition = definition;
    }

    @Override
    public void handleCreate() throws Exception
    {
      // A new schema object is fetched and closed on every call; nothing is cached between create
      // and remove.
      DbSchema schema = getSchema();
      try
      {
        schema.addColumn(_columnDefinition);
      }
      finally
      {
        try
        {
          if (schema != null)
            schema.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void rollbackCreate()
    {
      try
      {
        // Drops the column again; any exception is printed and not rethrown, so this handler never
        // raises FatalRollbackException.
        handleRemove();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    @Override
    public void handleRemove() throws Exception
    {
      DbSchema schema = getSchema();
      try
      {
        // Uses the same ColumnDefinition object built at construction time, so removal targets
        // exactly the table and column that creation added.
        schema.dropColumn(_columnDefinition);
      }
      finally
      {
        try
        {
          if (schema != null)
            schema.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
