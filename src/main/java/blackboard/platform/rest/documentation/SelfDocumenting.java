package blackboard.platform.rest.documentation;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The interface for marking objects that post information about themselves for documentation.
 * 
 */
public interface SelfDocumenting
{
    String SAMPLE_TYPE_FULL = "full";
    String SAMPLE_TYPE_MINIMUM = "min";

    /**
     * @param sampleType The type of the sample object to return. (Should be a constant.)
     * @param intention Should be from SelfDocumenting.SampleObjectIntention
     */
    @JsonIgnore
    SelfDocumenting getSampleObject(String sampleType, Integer intention);

    /**
     * @param intention Should be from SelfDocumenting.SampleObjectIntention
     */
    @JsonIgnore
    SelfDocumenting[] getSampleObjects(Integer intention);

    /**
     * @return Returns a sample query string, or null if one is not available.
     */
    @JsonIgnore
    String getSampleQueryString();

    /**
     * Returns a specified number of fields (properties) that may be returned by or included in the posted content
     * for this object.
     * 
     * @return Returns the sample field names, or null if none are available.
     */
    @JsonIgnore
    String[] getSampleFields();

    /**
     * Intentions are passed around as plain Integer values. getValue gives the code, and matches
     * compares an Integer code with this constant.
     */
    enum SampleObjectIntention
    {
        GENERAL(1), INPUT(2), OUTPUT(3), COLLECTION(4), QUERYSTRING(5);

        private final int _value;

        private SampleObjectIntention(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        public boolean matches(Integer value)
        {
            // A null intention matches no constant.
            if (value == null)
            {
                return false;
            }
            return value.intValue() == _value;
        }
    }
}
