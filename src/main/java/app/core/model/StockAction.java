/*
 * Stock actions, each with a fixed integer code read through code(); the codes are not contiguous.
 */
package app.core.model;

public enum StockAction {
    MAINTENANCE(2),
    MISSING(3),
    RETURN_TO_STOCK(4),
    DAMAGED(10);

    private int m_nCode;

    StockAction(int nCode) {
        this.m_nCode = nCode;
    }

    public int code() {
        return m_nCode;
    }
}
