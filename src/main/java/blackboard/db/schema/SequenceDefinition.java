/*
 * Holds a sequence name and an optional cache setting. These come either from column attributes
 * through parse or from the sequences file read by SchemaXmlParser. The name defaults to the table
 * name plus "_seq". For a defaults table, the name is rewritten by
 * TableDefinition.getDefaultsTableName.
 */
package blackboard.db.schema;

import blackboard.util.StringUtil;

import org.w3c.dom.Element;

public class SequenceDefinition
{
    private static final String XML_SEQUENCE = "sequence";
    private static final String XML_SEQUENCE_CACHE = "sequence-cache";    
    
    private String _sequenceName = null;
    private String _sequenceCache = null;
    
    /**
     * Returns null only when getSequenceNameFor yields null, which happens for an identity column
     * whose sequence attribute is present but empty. The cache is left null when the
     * sequence-cache attribute is absent.
     */
    protected static SequenceDefinition parse(Element element, TableDefinition tableDef, boolean isIdentity)
    {
        String sequence = getSequenceNameFor(element, tableDef.getTableName(), isIdentity);
        if(null != sequence)
        {
        	String sequenceCache = null;
        	if (element.hasAttribute(XML_SEQUENCE_CACHE))
        			sequenceCache = element.getAttribute(XML_SEQUENCE_CACHE);
            // tableDef must already have its parent table set for this check to see it as a
            // defaults table.
            if (tableDef.isDefaultsTable())
            {
                sequence = tableDef.getDefaultsTableName(sequence);
            }
            
            return new SequenceDefinition(sequence, sequenceCache);
        }

        return null;
    }

    public SequenceDefinition(String sequenceName, String sequenceCache)
    {
        _sequenceName = sequenceName;
        _sequenceCache = sequenceCache;
    }

    public String getSequenceCache()
    {
        return _sequenceCache;
    }    
    
    public String getSequenceName()
    {
        return _sequenceName;
    }
    
    /**
     * For a non-identity column, or an identity column without a sequence attribute, the result is
     * tableName + "_seq", so table "course" gives "course_seq". colDef may be null, which also
     * falls back to that default.
     */
    public static String getSequenceNameFor(Element colDef, String tableName, boolean isIdentity)
    {
        String sequence = tableName + "_seq";
        if (isIdentity && null != colDef && colDef.hasAttribute(SequenceDefinition.XML_SEQUENCE))
        {
            sequence = colDef.getAttribute(SequenceDefinition.XML_SEQUENCE);
            if(StringUtil.isEmpty(sequence))
            {
                sequence = null;
            }
        }
        
        return sequence;
    }
}
