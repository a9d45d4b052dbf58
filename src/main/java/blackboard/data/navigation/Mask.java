/*
 * Wraps an int as a set of bit flags, tested and changed through constants that each select one or
 * more bits.
 */
package blackboard.data.navigation;

public class Mask {
    
    public static final int SYSTEM = 0x01;
    public static final int COURSE = 0x02;
    public static final int ORG = 0x04;
    public static final int COURSE_GROUP = 0x08;
    public static final int ORG_GROUP = 0x10;
    /**
     * NAVITEM_COURSE and NAVITEM_ORG reuse the bits of SYSTEM and COURSE, so a mask cannot tell
     * those pairs apart.
     */
    public static final int NAVITEM_COURSE = 0x01;
    public static final int NAVITEM_ORG = 0x02;
    public static final int NONE = 0x00;
    public static final int ALL = 0xFFFFFFFF;
    public static final int DISABLED = 0x20;
    
    private int _value = 0x0;

    public Mask(int val) {
        _value = val;
    }

    public Mask() {
        this(0x0);
    }
    
    /*
     * true means that it is set
     */
    public boolean getValue(int type) {
        // True if any selected bit is set: with value 0x06, getValue(COURSE) and getValue(ALL) are
        // true and getValue(SYSTEM) is false.
        return (_value & type) != 0x00000000;
    }
    
    /*
     * fills the value without destroying the rest
     * true is set
     */
    public void setValue(int type, boolean val) {
        if ( val ) {
            _value = (_value | type);
        } else {
            // With value 0x07, setValue(COURSE, false) gives 0x05.
            _value = (_value & (~type));
        }
    }
    
    public int getMaskValue() {
        return _value;
    }

}
