/*
 * One entry of an option list: a display name paired with an integer value. Both fields are
 * private and set only by the constructor, with getters and no setters.
 */
package app.options;

public class OptionItem {

    // ---- Fields ------------------------------------------------------------------

    private String displayName;

    private int value;

    // ---- Constructors ------------------------------------------------------------

    public OptionItem(String name, int value) {
        displayName = name;
        this.value = value;
    }

    // ---- Methods -----------------------------------------------------------------

    public String getDisplayName() {
        return displayName;
    }

    public int getValue() {
        return value;
    }

}
