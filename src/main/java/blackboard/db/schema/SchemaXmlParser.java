/*
 * Turns schema XML into SchemaDefinition objects. The single-file parse builds a DOM without
 * validation or namespace handling, insists the root element is <schema> in any letter case, hands
 * the root to SchemaDefinition.parse, and then, for files on disk, reads a plain-text "sequences"
 * file next to the schema file. The list overload runs that parse over the schema.xml in each
 * directory and concatenates every category into one merged definition. The static helpers collect
 * column, unique-constraint, foreign-key and index elements for TableDefinition.parse. The logger
 * is shared by the directory overload and the sequence reader for debug lines and close errors.
 */
package blackboard.db.schema;

import blackboard.db.file.FileEntry;
import blackboard.db.file.PhysicalFileEntry;
import blackboard.db.logging.DbSchemaLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SchemaXmlParser
{
    /**
     * Used by the directory overload and getSequences, so it must be non-null before either runs.
     */
    private DbSchemaLogger _dbSchemaLogger = null;

    public SchemaXmlParser(DbSchemaLogger dbSchemaLogger)
    {
        _dbSchemaLogger = dbSchemaLogger;
    }

    /**
     * dir is passed on unchanged to SchemaDefinition.parse, and the one-argument overload passes
     * null. Errors from the builder, the parse or the sequence read propagate to the caller.
     */
    public SchemaDefinition parse(FileEntry schemaFileEntry, File dir) throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setValidating(false);
        docBuilderFactory.setNamespaceAware(false);
        // do not resolve external entities or load external DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(schemaFileEntry.getInputStream());
        Element element = doc.getDocumentElement();

        // verify the top-level element is <schema>
        if (!"schema".equalsIgnoreCase(element.getNodeName()))
        {
            String msg = "Malformed schema file: top-level element in " + schemaFileEntry.getPath() + " was ";
            msg += "<" + element.getNodeName() + "> instead of <schema>";
            throw new SAXException(msg);
        }
        
        SchemaDefinition schemaDef = SchemaDefinition.parse(element, dir);

        // check for usual sequence definition
        if(schemaFileEntry instanceof PhysicalFileEntry) {
            File schemaFile = ((PhysicalFileEntry) schemaFileEntry).getFile();
    
            File sequenceFile = new File(schemaFile.getParentFile(), "sequences");
            if(sequenceFile.exists()) {
        	// Runs after SchemaDefinition.parse, so the list read from the file is set on the
        	// definition that parse produced.
        	schemaDef.setSequenceDefinitions(getSequences(sequenceFile));
            }
        }
        return schemaDef;
    }
    
    public SchemaDefinition parse(FileEntry schemaFileEntry) throws ParserConfigurationException, SAXException, IOException
    {
        return parse(schemaFileEntry,null);
    }

    /**
     * Directories are handled in list order, and each category list keeps that order. Nothing is
     * de-duplicated, so a table defined in two directories appears twice in the result.
     */
    public SchemaDefinition parse(List<File> schemaDirs) throws ParserConfigurationException, SAXException, IOException
    {
        List<TableDefinition> tableDefinitions = new ArrayList<TableDefinition>();
        List<SequenceDefinition> sequenceDefinitions = new ArrayList<SequenceDefinition>();
        List<SchemaElementDefinition> preUpdateSQL = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> preUpdateJVMApps = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> storedProcedures = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> functions = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> triggers = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> packages = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> packagesBodies = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> views = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> postSchemaUpdateSQL = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> postUpdateSQL = new ArrayList<SchemaElementDefinition>();
        List<SchemaElementDefinition> postUpdateJVMApps = new ArrayList<SchemaElementDefinition>();
        
        for (File schemaDir : schemaDirs)
        {
            File schemaFile = new File(schemaDir, "schema.xml");
            // A directory without schema.xml is skipped silently. If none has one, the result
            // holds only empty lists.
            if (!schemaFile.exists())
            {
                continue;
            }
            PhysicalFileEntry schemaFileEntry = new PhysicalFileEntry(schemaFile);
            _dbSchemaLogger.logDebug("Reading schema definitions from: " + schemaFile);
            // Each directory is passed as dir, so definitions parsed from it are resolved against
            // their own folder.
            SchemaDefinition schemaDefinition = parse(schemaFileEntry,schemaDir);
            tableDefinitions.addAll(schemaDefinition.getTableDefinitions());
            sequenceDefinitions.addAll(schemaDefinition.getSequenceDefinitions());
            preUpdateSQL.addAll(schemaDefinition.getPreUpdateSQL());
            preUpdateJVMApps.addAll(schemaDefinition.getPreUpdateJVMApps());
            storedProcedures.addAll(schemaDefinition.getStoredProcedures());
            functions.addAll(schemaDefinition.getFunctions());
            triggers.addAll(schemaDefinition.getTriggers());
            packages.addAll(schemaDefinition.getPackages());
            packagesBodies.addAll(schemaDefinition.getPackagesBodies());
            views.addAll(schemaDefinition.getViews());
            postSchemaUpdateSQL.addAll(schemaDefinition.getPostSchemaUpdateSQL());
            postUpdateSQL.addAll(schemaDefinition.getPostUpdateSQL());
            postUpdateJVMApps.addAll(schemaDefinition.getPostUpdateJVMApps());
        }

        // The merged definition is built fresh from the accumulated lists rather than by altering
        // any per-directory definition.
        SchemaDefinition schemaDefinition = new SchemaDefinition(tableDefinitions);
        schemaDefinition.setSequenceDefinitions(sequenceDefinitions);
        schemaDefinition.setPreUpdateSQL(preUpdateSQL);
        schemaDefinition.setPreUpdateJVMApps(preUpdateJVMApps);
        schemaDefinition.setStoredProcedures(storedProcedures);
        schemaDefinition.setFunctions(functions);
        schemaDefinition.setTriggers(triggers);
        schemaDefinition.setPackages(packages);
        schemaDefinition.setPackagesBodies(packagesBodies);
        schemaDefinition.setViews(views);
        schemaDefinition.setPostSchemaUpdateSQL(postSchemaUpdateSQL);
        schemaDefinition.setPostUpdateSQL(postUpdateSQL);
        schemaDefinition.setPostUpdateJVMApps(postUpdateJVMApps);
        return schemaDefinition;
    }

    /**
     * Each line is lowercased, trimmed and split on single whitespace characters. The first field
     * is the sequence name, an optional second field is the cache value, and any further fields
     * are ignored. For example, "Course_Seq 20" gives name "course_seq" and cache "20".
     */
    private List<SequenceDefinition> getSequences(File sequenceFile) throws IOException
    {
        List<SequenceDefinition> sequenceDefinitions = new ArrayList<SequenceDefinition>();
        _dbSchemaLogger.logDebug("Reading sequences from: " + sequenceFile.toString());
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(sequenceFile));
            String line = "";
            // line starts non-null only so the loop is entered. It then ends after readLine
            // returns null at end of file.
            while (line != null)
            {
                line = br.readLine();
                if (line != null)
                {
                	String[] fields = line.toLowerCase().trim().split("\\s");
                	String sequenceName = fields[0];
                	String sequenceCache = null;
                	if (fields.length >= 2)
                	{
                			sequenceCache = fields[1];
                	}
                	sequenceDefinitions.add(new SequenceDefinition(sequenceName, sequenceCache));
                }
            }
        }
        finally
        {
            
            // Closing in finally releases the file even when reading throws. A failure on close is
            // logged rather than thrown, so it cannot replace an exception already raised by the
            // read.
            if(null != br)
            {
                try
                {
                    br.close();
                }
                catch(IOException ioe)
                {
                    _dbSchemaLogger.logError(ioe);
                }
            }
        }
        return sequenceDefinitions;
    }

    /**
     * getElementsByTagName matches every descendant <column>, not only direct children, and
     * returns them in document order. tableDef is passed so each ColumnDefinition can consult the
     * table it belongs to.
     */
    protected static List<ColumnDefinition> getColumnDefinitions(Element element, TableDefinition tableDef)
    {
        List<ColumnDefinition> columnDefinitions = new ArrayList<ColumnDefinition>();
        NodeList colDefs = element.getElementsByTagName("column");
        for (int i = 0; i < colDefs.getLength(); i++)
        {
            Node colDefNode = colDefs.item(i);
            if (colDefNode instanceof Element)
            {
                columnDefinitions.add(ColumnDefinition.parse((Element) colDefNode, tableDef));
            }
        }
        return columnDefinitions;
    }

    /**
     * Like getColumnDefinitions, this collects every descendant <unique-constraint> in document
     * order and parses each against tableDef.
     */
    protected static List<UniqueConstraint> getUniqueConstraints(Element element, TableDefinition tableDef)
    {
        List<UniqueConstraint> uqConsts = new ArrayList<UniqueConstraint>();
        NodeList uqConstDefs = element.getElementsByTagName("unique-constraint");
        for (int i = 0; i < uqConstDefs.getLength(); i++)
        {
            Node uqConstDef = uqConstDefs.item(i);
            if (uqConstDef instanceof Element)
            {
                uqConsts.add(UniqueConstraint.parse((Element) uqConstDef, tableDef));
            }
        }
        return uqConsts;
    }

    /**
     * Collects every descendant <foreign-key> in document order. TableDefinition.parse calls this
     * only for tables that are not defaults tables.
     */
    protected static List<ForeignKeyConstraint> getForeignKeyConstraints(Element element, TableDefinition tableDef)
    {
        List<ForeignKeyConstraint> fkConsts = new ArrayList<ForeignKeyConstraint>();
        NodeList fkConstDefs = element.getElementsByTagName("foreign-key");
        for (int i = 0; i < fkConstDefs.getLength(); i++)
        {
            Node fkConstDef = fkConstDefs.item(i);
            if (fkConstDef instanceof Element)
            {
                fkConsts.add(ForeignKeyConstraint.parse((Element) fkConstDef, tableDef));
            }
        }
        return fkConsts;
    }

    /**
     * Collects every descendant <index> in document order. This is also skipped for defaults
     * tables.
     */
    protected static List<IndexDefinition> getIndexDefinitions(Element element, TableDefinition tableDef)
    {
        List<IndexDefinition> indexes = new ArrayList<IndexDefinition>();
        NodeList indexDefs = element.getElementsByTagName("index");
        for (int i = 0; i < indexDefs.getLength(); i++)
        {
            Node indexDefNode = indexDefs.item(i);
            if (indexDefNode instanceof Element)
            {
                indexes.add(IndexDefinition.parse((Element) indexDefNode, tableDef));
            }
        }
        return indexes;
    }
}
