/*
 * Pairs each access technology with a stored integer code and a display label, and maps a code
 * back to its constant.
 */
package app.core.model;

public enum AccessTechnology {
    UNKNOWN(0, "NONE"),
    CAT_M(1, "CatM"),
    NB(2, "NB");

    private int m_nSqlValue;
    private String m_tDisplayName;

    AccessTechnology(int nSqlValue, String tDisplayName) {
        this.m_nSqlValue = nSqlValue;
        this.m_tDisplayName = tDisplayName;
    }

    public String displayName() {
        return m_tDisplayName;
    }

    /**
     * This is a linear scan. A code that matches no constant, such as 5, yields UNKNOWN, the same
     * as code 0.
     */
    public static AccessTechnology getBySqlValue(int nSqlValue) {
        AccessTechnology result = UNKNOWN;

        for (AccessTechnology value : AccessTechnology.values()) {
            if (value.m_nSqlValue == nSqlValue) {
                result = value;
                break;
            }
        }

        return result;
    }

}
