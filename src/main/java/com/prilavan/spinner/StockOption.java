/*
 * Stock actions a spinner offers, each bound to a model StockAction and a title string resource.
 */
package com.prilavan.spinner;

import app.core.model.StockAction;
import com.prilavan.R;

public enum StockOption implements TitledItem
{
    /**
     * Constant names differ from their actions: IN_STOCK carries MAINTENANCE and RMA carries
     * RETURN_TO_STOCK, so go by getAction rather than by the name.
     */
    IN_STOCK(StockAction.MAINTENANCE, R.string.maintenance),
    MISSING(StockAction.MISSING, R.string.missing),
    DAMAGED(StockAction.DAMAGED, R.string.damaged),
    RMA(StockAction.RETURN_TO_STOCK, R.string.return_to_stock)
    ;
    // =========================================================================;
    private int m_nTitleResId;
    private StockAction m_eAction;
    //----------------------------------------------------------------------------;
    StockOption(StockAction action, int titleResId)
    {
        m_nTitleResId = titleResId;
        m_eAction = action;
    }
    //----------------------------------------------------------------------------;
    public StockAction getAction()
    {
        return m_eAction;
    }
    // -------------------------------------------------------------------------
    @Override
    public int titleResId()
    {
        return m_nTitleResId;
    }
}
