package blackboard.platform.ws;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/*
 * This is a Web Service helper class that has static methods useful to Web
 * Services (or anything else...)
 */
public class WebserviceHelper
{
    /*
     * Return the external String form of an Id, or null if there is no valid Id
     */
    public static String safeIdString(Id id)
    {
        String idString = null;
        if(Id.isValid(id)) {
            idString = id.toExternalString();
        }
        return (idString);
    }

    /*
     * Get a seconds-based time from a Calendar; 0 if there is no Calendar
     */
    public static long safeTime(Calendar c)
    {
        if(c == null) {
            return 0L;
        }

        // Calendar is in milliseconds, the result is in seconds
        return (c.getTimeInMillis() / 1000L);
    }

    public static Id safeId(DataType dt, String sid)
    {
        if(StringUtil.isEmpty(sid) || dt == null) {
            return Id.UNSET_ID;
        }

        try {
            return (Id.generateId(dt, sid));
        } catch(final PersistenceException e) {
            return Id.UNSET_ID;
        }
    }

    /**
     * Zero or negative means no date, so the result is null; safeAnyCalendar accepts any value,
     * including 0 as the epoch.
     */
    public static Calendar safeCalendar(long seconds)
    {
        if(seconds > 0L) {
            Calendar startDate = Calendar.getInstance();
            // Very large seconds values overflow when multiplied by 1000.
            startDate.setTimeInMillis(seconds * 1000L);

            return startDate;
        }

        return null;
    }


    public static Calendar safeAnyCalendar(long seconds)
    {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(seconds * 1000L);
        return (startDate);
    }


    /**
     * Utility method to create a FormattedText instance from a given {@link String}
     * value. This method will use {@link FormattedText.Type#DEFAULT} when no valid
     * type is passed.
     */
    public static FormattedText safeFormattedText(String text, String textType)
    {
        if(text != null) {
            FormattedText.Type type = FormattedText.Type.DEFAULT;
            try {
                if(StringUtil.notEmpty(textType)) {
                    // An unknown type name falls back to DEFAULT.
                    type = FormattedText.Type.fromFieldName(textType);
                }
            } catch(final IllegalArgumentException e) {
                // just use the default type
            }
            return (new FormattedText(text, type));
        }

        return (null);
    }

    /* Add or update an expansion-data RESTful parameter
     *
     * The expansionData may be null, whereby we will create it, or it will be an empty list, and we will
     * add to it.
     *
     * @param expansionData the existing expansionData
     * @param expansionType the type of expansionData to add
     * @param expansionValue the value that goes with the type
     *
     * @return the updated expansionData array - will be changed as a side effect
     */
    public static String[] addExpansionValue(String[] expansionData,
                                             String expansionType,
                                             String expansionValue)
    {
        // Matching is by prefix, so a type "a" matches only "a=..." and not "ab=...".
        String prefix = expansionType + "=";

        if(expansionData == null) {
            expansionData = new String[0];      // Create a new and empty one
        }

        for(int i = 0; i < expansionData.length; ++i) {
            if(expansionData[i] != null) {
                if(expansionData[i].startsWith(prefix)) {
                    // The array passed in is changed in place; only the first match is replaced.
                    expansionData[i] = prefix + expansionValue;
                    return (expansionData); // exit if replaced
                }
            }
        }

        // Expansion type wasn't found -> we must add the value

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(expansionData));
        list.add(prefix + expansionValue);
        // Appending returns a new array; the caller must use the return value.
        expansionData = list.toArray(new String[list.size()]);
        return (expansionData); // Added to it and return an updated one
    }


    /* Get an expansion-data RESTful parameter
     *
     * @param expansionData the existing expansionData
     * @param expansionType the type of expansionData to get
     *
     * @return the value of the expansionData if found, else null
     */
    public static String getExpansionValue(String[] expansionData, String expansionType)
    {
        if(expansionData == null || expansionData.length == 0) {
            return (null);
        }

        String prefix = expansionType + "=";
        int prefixLength = prefix.length();

        for(String expansion : expansionData) {
            if(expansion != null) {
                if(expansion.startsWith(prefix)) {
                    // Only the first match counts, and its value may be empty.
                    return (expansion.substring(prefixLength));
                }
            }
        }

        return (null);      // expansion type wasn't found...
    }

}
