package com.elvevo.core;

import com.elvevo.core.common.enums.TipType;

/**
 * A tip: a fixed amount or a percentage of the sale amount.
 */
public class CoreTip extends CoreSetting
{
    private TipType tipType;

    public TipType getTipType ()
    {
        return tipType;
    }

    public void setTipType (TipType tipType)
    {
        this.tipType = tipType;
    }
}
