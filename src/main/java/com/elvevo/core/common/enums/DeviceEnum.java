package com.elvevo.core.common.enums;

/**
 * The card readers the SDK drives.
 */
public enum DeviceEnum
{
    NODEVICE ("No device"), WALKER ("Walker"), RAMBLER ("Rambler"), NOMAD ("Nomad"), BLUEPAD ("BluePad"),
    SPM2 ("SPM2"), DSPREAD ("DSpread");

    private final String displayName;

    DeviceEnum (String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * @return the name shown to the user
     */
    public String getDisplayName ()
    {
        return displayName;
    }
}
