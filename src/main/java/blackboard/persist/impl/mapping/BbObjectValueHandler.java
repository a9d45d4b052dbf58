/*
 * Reads and writes one named value on an IBbObject through its BbAttributes, using the mapping
 * name as the attribute name. Both methods look up the attribute and use its declared
 * BbAttribute.Type to pick the matching typed getter or setter. getTargetValue returns null for a
 * target that is not an IBbObject or for an unknown attribute. setTargetValue throws
 * PersistenceException for a target that is not an IBbObject and quietly does nothing for an
 * unknown attribute. Both throw RuntimeException for a type they don't handle.
 */
package blackboard.persist.impl.mapping;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbAttribute;
import blackboard.data.BbAttributes;
import blackboard.data.IBbObject;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

import java.util.Calendar;

/**
 * Object based value handler. The target must implement IBbObject and the target
 * value must be accessible by the mapping name as a BbAttribute's name.
 *
 */
public class BbObjectValueHandler implements ValueHandler
{

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.impl.mapping.ValueHandler#getTargetValue(java.lang.Object,
     *      blackboard.persist.impl.mapping.DbObjectMap, java.lang.String)
     */
    @Override
    public Object getTargetValue(Object target, DbObjectMap map, String mappingName) {
        // All attributes must be on IBbObject implementations
        if (!(target instanceof IBbObject)) {
            // A target that is not an IBbObject, including null, reads as null instead of failing,
            // unlike setTargetValue, which throws.
            return null;
        }

        BbAttributes attribs = ((IBbObject) target).getBbAttributes();
        // The attribute is looked up only so its declared type can choose the typed accessor
        // below; each branch reads it again by the same name.
        BbAttribute attrib = attribs.getBbAttribute(mappingName);

        if (attrib == null) {
            // A name not registered on the object reads as null rather than raising an error.
            return null;
        }

        BbAttribute.Type type = attrib.getType();

        if (type == BbAttribute.Type.INTEGER) {
            return attribs.getInteger(mappingName);
        }
        else if (type == BbAttribute.Type.LONG) {
            return attribs.getLong(mappingName);
        }
        else if (type == BbAttribute.Type.FLOAT) {
            return attribs.getFloat(mappingName);
        }
        else if (type == BbAttribute.Type.DOUBLE) {
            return attribs.getDouble(mappingName);
        }
        else if (type == BbAttribute.Type.BOOLEAN) {
            return attribs.getBoolean(mappingName);
        }
        else if (type == BbAttribute.Type.STRING) {
            return attribs.getString(mappingName);
        }
        else if (type == BbAttribute.Type.CALENDAR) {
            return attribs.getCalendar(mappingName);
        }
        else if (type == BbAttribute.Type.OBJECT) {
            return attribs.getObject(mappingName);
        }
        else if (type == BbAttribute.Type.ID) {
            return attribs.getId(mappingName);
        }
        else if (type == BbAttribute.Type.BBENUM) {
            return attribs.getBbEnum(mappingName);
        }
        else if (type == BbAttribute.Type.FORMATTEDTEXT) {
            return attribs.getFormattedText(mappingName);
        }
        else if (type == BbAttribute.Type.BBOBJECT) {
            return attribs.getBbObject(mappingName);
        }
        else if (type == BbAttribute.Type.JAVAENUM) {
            return attribs.getJavaEnum(mappingName);
        }
        // No match for type
        else {
            // Any Type value not listed in the branches above ends up here, and its toString()
            // text goes into the message.
            throw new RuntimeException("Unable to handle attribute of type: " + type.toString());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see blackboard.persist.impl.mapping.ValueHandler#setTargetValue(java.lang.Object,
     *      blackboard.persist.impl.mapping.DbObjectMap,
     *      java.lang.String,
     *      java.lang.Object)
     */
    @Override
    public void setTargetValue(Object target, DbObjectMap map, String mappingName, Object obj)
            throws PersistenceException
    {
        // All attributes must be on IBbObject implementations
        if (!(target instanceof IBbObject)) {
            // The message falls back to "null" so that building it for a null target does not
            // itself throw a NullPointerException.
            throw new PersistenceException("Trying to unmarshall non-BbObject type: "
                    + (target == null ? "null" : target.getClass().getName()));
        }

        BbAttributes attribs = ((IBbObject) target).getBbAttributes();
        BbAttribute attrib = attribs.getBbAttribute(mappingName);

        if (attrib == null) {
            // Unlike an unhandled type, an unknown attribute name is not an error: the incoming
            // value is dropped and the target stays unchanged.
            return;
        }

        BbAttribute.Type type = attrib.getType();

        if (type == BbAttribute.Type.INTEGER) {
            // Each cast assumes obj already has the attribute's declared type. For example, a Long
            // passed for an INTEGER attribute throws ClassCastException before the setter runs. A
            // null obj passes every cast and goes straight to the setter.
            attribs.setInteger(mappingName, (Integer) obj);
        }
        else if (type == BbAttribute.Type.LONG) {
            attribs.setLong(mappingName, (Long) obj);
        }
        else if (type == BbAttribute.Type.FLOAT) {
            attribs.setFloat(mappingName, (Float) obj);
        }
        else if (type == BbAttribute.Type.DOUBLE) {
            attribs.setDouble(mappingName, (Double) obj);
        }
        else if (type == BbAttribute.Type.BOOLEAN) {
            attribs.setBoolean(mappingName, (Boolean) obj);
        }
        else if (type == BbAttribute.Type.STRING) {
            attribs.setString(mappingName, (String) obj);
        }
        else if (type == BbAttribute.Type.CALENDAR) {
            attribs.setCalendar(mappingName, (Calendar) obj);
        }
        else if (type == BbAttribute.Type.OBJECT) {
            // OBJECT attributes take the value uncast, so any object reaches the setter.
            attribs.setObject(mappingName, obj);
        }
        else if (type == BbAttribute.Type.ID) {
            attribs.setId(mappingName, (Id) obj);
        }
        else if (type == BbAttribute.Type.BBENUM) {
            attribs.setBbEnum(mappingName, (BbEnum) obj);
        }
        else if (type == BbAttribute.Type.FORMATTEDTEXT) {
            attribs.setFormattedText(mappingName, (FormattedText) obj);
        }
        else if (type == BbAttribute.Type.BBOBJECT) {
            attribs.setBbObject(mappingName, (IBbObject) obj);
        }
        else if (type == BbAttribute.Type.JAVAENUM) {
            // The raw Enum cast accepts a constant of any enum type; this line does no check
            // beyond that.
            attribs.setJavaEnum(mappingName, (Enum) obj);
        }
        // No match for type
        else {
            // An unhandled type throws before any setter is called, so the attributes are left as
            // they were.
            throw new RuntimeException("Unable to handle attribute of type: " + type.toString());
        }
    }
}
