package blackboard.platform.rest.documentation;

import blackboard.base.AppVersion;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as a base class for a simplified implementation of the {@link SelfDocumenting} interface.  Currently, this
 * class is geared towards making it easy to generate an example object using {@link Class#newInstance()}.  For
 * sample objects holding {@link blackboard.persist.Id} objects, which must be bound to a
 * {@link blackboard.persist.Container}, the {@link DocumentingContainer} utility class can be used.
 * 
 */
public abstract class BaseSelfDocumentingType implements SelfDocumenting
{
    /**
     * The number of fields (maximum) to include in the sample fields.
     */
    private static final int INCLUDED_FIELD_COUNT = 3;

    /*
     * Only properties of these types (String, Integer/int, Long/long, Boolean/boolean) whose read methods are not
     * annotated with JsonIgnore are used
     */
    private static final Set<Class<?>> QUERYSTRING_SUPPORTED_TYPES =
        new HashSet<Class<?>>(
            Arrays.<Class<?>>asList(String.class, Integer.class, int.class, Long.class, long.class, Boolean.class, boolean.class)
        );

    /*
     * (non-Javadoc)
     * 
     * @see blackboard.platform.rest.documentation.SelfDocumenting#getSampleObject(java.lang.String, java.lang.Integer)
     */
    @Override
    public SelfDocumenting getSampleObject(String sampleType, Integer intention)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see blackboard.platform.rest.documentation.SelfDocumenting#getSampleObjects(java.lang.Integer)
     */
    @Override
    public SelfDocumenting[] getSampleObjects(Integer intention)
    {
        SelfDocumenting[] result;

        try
        {
            // Creates a new instance and records the min and full samples
            SelfDocumenting fullSample =
                getClass().newInstance().getSampleObject(SelfDocumenting.SAMPLE_TYPE_FULL, intention);

            SelfDocumenting minSample =
                getClass().newInstance().getSampleObject(SelfDocumenting.SAMPLE_TYPE_MINIMUM, intention);

            // If the minimum and full samples are not null, non-same values, and different instances then return both
            // objects.  Otherwise, return one of them (assuming it is non-null)
            if (
                (fullSample != null) && (minSample != null) && (fullSample != minSample) && !fullSample.equals(minSample)
            )
            {
                result = new SelfDocumenting[] { fullSample, minSample };

            }
            // Return one of the two samples (assuming one is known to be non-null)
            else if ((fullSample != null) || (minSample != null))
            {
                result = new SelfDocumenting[] { ((fullSample != null) ? fullSample : minSample) };

            }
            // If no object is defined for either sample type, then return null
            else
            {
                result = null;
            }

        }
        // Let's log the error and return null for the result
        catch (Exception e)
        {
            System.err.println("Failed to get new instance for " + getClass().getName() + "(returning null)");
            e.printStackTrace(System.err);
            result = null;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see blackboard.platform.rest.documentation.SelfDocumenting#getSampleQueryString()
     */
    @Override
    public String getSampleQueryString()
    {
        // The QUERYSTRING intention is passed so subclasses can build a sample suited to query
        // parameters. The minimum sample is used only when there is no full one.
        SelfDocumenting sample = getSampleObject(SelfDocumenting.SAMPLE_TYPE_FULL, SampleObjectIntention.QUERYSTRING.getValue());

        if (sample == null)
        {
            sample = getSampleObject(SelfDocumenting.SAMPLE_TYPE_MINIMUM, SampleObjectIntention.QUERYSTRING.getValue());
        }

        String result = null;

        if (sample != null)
        {
            try
            {
                List<PropertyDescriptor> properties = getProperties(sample);

                if ((properties != null) && !properties.isEmpty())
                {
                    Object value;
                    StringBuilder buf = new StringBuilder();

                    for (PropertyDescriptor property : properties)
                    {
                        value = property.getReadMethod().invoke(sample);

                        // Properties whose value is null are left out. For example, name="a" and
                        // id=null produce just "name=a".
                        if (value != null)
                        {
                            if (buf.length() > 0)
                            {
                                buf.append('&');
                            }

                            buf.append(urlEncode(property.getName())).append("=").append(urlEncode(value.toString()));
                        }
                    }

                    // The result stays null, not an empty string, when every value is null.
                    if (buf.length() > 0)
                    {
                        result = buf.toString();
                    }
                }

            }
            // Log here (as an error) and return null for the result
            catch (IllegalAccessException | InvocationTargetException | IntrospectionException e)
            {
                String msg = String.format("Could not generate query string for %s (%s, %s)", getClass().getName(), e.getClass().getName(), e.getMessage());
                System.err.println(msg);
            }

        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see blackboard.platform.rest.documentation.SelfDocumenting#getSampleFields()
     */
    @Override
    public String[] getSampleFields()
    {
        String[] fields = null;

        try
        {
            List<PropertyDescriptor> properties = getProperties(this);

            if ((properties != null) && !properties.isEmpty())
            {
                // Here we collect the "first" fields (from the properties list) up to a maximum of <INCLUDED_FIELD_COUNT>
                List<String> fieldList = new ArrayList<String>();

                // Spin through the property list (working out the collection of "first" fields)
                for (PropertyDescriptor property : properties)
                {
                    fieldList.add(property.getName());

                    // The loop collects one name beyond the limit before stopping, then trims to
                    // INCLUDED_FIELD_COUNT. Five properties therefore give the first three.
                    if (fieldList.size() > INCLUDED_FIELD_COUNT)
                    {
                        break;
                    }
                }

                if (!fieldList.isEmpty())
                {
                    if (fieldList.size() > INCLUDED_FIELD_COUNT)
                    {
                        // The order follows the Introspector's descriptor order, which is the
                        // order getProperties preserves.
                        fields = fieldList.subList(0, INCLUDED_FIELD_COUNT).toArray(new String[INCLUDED_FIELD_COUNT]);

                    }
                    else
                    {
                        fields = fieldList.toArray(new String[fieldList.size()]);
                    }
                }
            }

        }
        // Log here (as an error) and return null for the result
        catch (IntrospectionException e)
        {
            String msg = String.format("Could not generate sample fields for %s (%s, %s)", getClass().getName(), e.getClass().getName(), e.getMessage());
            System.err.println(msg);
        }

        return fields;
    }

    /**
     * A utility method for making a URL encoded string for a sample query string.  Only the characters '&amp;',
     * '=' and '?' are escaped; the encoding is intentionally not complete.
     * 
     * @param input The value to encode.
     * @return The encoded value.
     */
    protected  String urlEncode(String input)
    {
        String result = input;

        if (input != null)
        {
            StringBuilder buf = new StringBuilder();

            // Loop through the characters and apply the encoding (only for the characters that cause trouble)
            for (char c : input.toCharArray())
            {
                switch (c)
                {
                    case '=':
                    {
                        buf.append("%3D");
                        break;
                    }
                    case '?':
                    {
                        buf.append("%3F");
                        break;
                    }
                    case '&':
                    {
                        buf.append("%26");
                        break;
                    }
                    default:
                        buf.append(c);
                }
            }

            // Update the result value
            result = buf.toString();
        }

        return result;
    }

    private List<PropertyDescriptor> getProperties(Object sample) throws IntrospectionException
    {
        List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
        // Introspector includes the read-only "class" property, but its type is not in the
        // supported set, so it is filtered out.
        BeanInfo sampleInfo = Introspector.getBeanInfo(sample.getClass());
        PropertyDescriptor[] properties = sampleInfo.getPropertyDescriptors();

        if ((properties != null) && (properties.length != 0))
        {
            Method readMethod;

            for (PropertyDescriptor property : properties)
            {
                readMethod = property.getReadMethod();

                if ((readMethod != null) && QUERYSTRING_SUPPORTED_TYPES.contains(property.getPropertyType()) && !isAnnotationPresent(readMethod, JsonIgnore.class))
                {
                    result.add(property);
                }
            }
        }

        return result;
    }

    private boolean isAnnotationPresent(Method suppliedMethod, Class<? extends Annotation> annotationClass) throws SecurityException
    {
        // The JsonIgnore annotation is also looked for on same-signature methods of superclasses
        // and interfaces. This is because an overriding method does not inherit annotations from
        // the method it overrides.
        boolean result = suppliedMethod.isAnnotationPresent(annotationClass);

        if (!result)
        {
            List<Class<?>> classes = new ArrayList<Class<?>>();
            Class<?> suppliedClass = suppliedMethod.getDeclaringClass();

            addSuperClasses(classes, suppliedClass);
            // Only the declaring class's own interfaces and their super-interfaces are added.
            // Interfaces of its superclasses are not.
            addInterfaceClasses(classes, suppliedClass);

            Method crossCheckMethod;

            for (Class<?> cl : classes)
            {
                try
                {
                    crossCheckMethod = cl.getMethod(suppliedMethod.getName(), suppliedMethod.getParameterTypes());
                    result = crossCheckMethod.isAnnotationPresent(annotationClass);

                    if (result)
                    {
                        break;
                    }

                }
                catch (NoSuchMethodException e)
                {
                    // Do nothing
                }
            }
        }

        return result;
    }

    private void addSuperClasses(List<Class<?>> classes, Class<?> suppliedClass)
    {
        Class<?> superClass = suppliedClass.getSuperclass();

        while (superClass != null)
        {
            classes.add(superClass);
            superClass = superClass.getSuperclass();
        }
    }

    private void addInterfaceClasses(List<Class<?>> classes, Class<?> suppliedClass)
    {
        for (Class<?> interfac : suppliedClass.getInterfaces())
        {
            classes.add(interfac);
            addInterfaceClasses(classes, interfac);
        }
    }

    /**
     * A simplified implementation of a {@link Container} that can be used by core and contributed services to
     * generate example POJOs that leverage Blackboard Learn ID objects.
     * 
     */
    protected final static class DocumentingContainer implements Container
    {
        /**
         * The version has null parts. It exists only so the container can answer getAppVersion
         * when it is used for sample Ids.
         */
        private static final AppVersion APP_VERSION = new AppVersion(null, null, null);

        /**
         * Default Constructor
         */
        public DocumentingContainer()
        {
            // do nothing here(ish)
        }

        /*
         * (non-Javadoc)
         * 
         * @see blackboard.persist.Container#isValidId(blackboard.persist.Id)
         */
        @Override
        public boolean isValidId(Id id)
        {
            // Every Id is accepted, so sample objects can hold Ids that belong to no stored data.
            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see blackboard.persist.Container#getAppVersion()
         */
        @Override
        public AppVersion getAppVersion()
        {
            return APP_VERSION;
        }

        /*
         * (non-Javadoc)
         * 
         * @see blackboard.persist.Container#generateId(blackboard.persist.DataType, long)
         */
        @Override
        public Id generateId(DataType dataType, long pk1) throws PersistenceException
        {
            return new PkId(this, dataType, pk1);
        }

        /*
         * (non-Javadoc)
         * 
         * @see blackboard.persist.Container#generateId(blackboard.persist.DataType, int)
         */
        @Override
        public Id generateId(DataType dataType, int pk1) throws PersistenceException
        {
            return new PkId(this, dataType, pk1);
        }

        /*
         * (non-Javadoc)
         * 
         * @see blackboard.persist.Container#generateId(blackboard.persist.DataType, int, int)
         */
        @Override
        public Id generateId(DataType dataType, int pk1, int pk2) throws PersistenceException
        {
            // Only pk1 goes into the Id. pk2 is ignored.
            return new PkId(this, dataType, pk1);
        }

        /*
         * (non-Javadoc)
         * 
         * @see blackboard.persist.Container#generateId(blackboard.persist.DataType, java.lang.String)
         */
        @Override
        public Id generateId(DataType dataType, String key) throws PersistenceException
        {
            return new PkId(this, dataType, key);
        }
    }
}
