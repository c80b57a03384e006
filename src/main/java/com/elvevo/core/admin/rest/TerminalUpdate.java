/*
 * A request that changes the terminal's taxes and tips in three groups; the parser fills each
 * group from the SDK's update, splitting its mixed settings by type.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTip;

import java.util.ArrayList;

/**
 * Taxes and tips to create, update (by uid) and delete (by uid) on the terminal.
 */
public class TerminalUpdate extends ProtectedMethod
{
    /**
     * Null when the SDK request has no create list, so Gson omits the whole group.
     */
    private Settings settingCreate;
    private Settings settingUpdate;
    private Settings settingDelete;

    public Settings getSettingCreate ()
    {
        return settingCreate;
    }

    public void setSettingCreate (Settings settingCreate)
    {
        this.settingCreate = settingCreate;
    }

    public Settings getSettingUpdate ()
    {
        return settingUpdate;
    }

    public void setSettingUpdate (Settings settingUpdate)
    {
        this.settingUpdate = settingUpdate;
    }

    public Settings getSettingDelete ()
    {
        return settingDelete;
    }

    public void setSettingDelete (Settings settingDelete)
    {
        this.settingDelete = settingDelete;
    }

    /**
     * Taxes and tips.
     */
    public static class Settings
    {
        /**
         * These begin empty, so splitting only adds to them; a group with no taxes still sends an
         * empty taxes list.
         */
        private ArrayList<CoreTax> taxes = new ArrayList<CoreTax> ();
        private ArrayList<CoreTip> tips = new ArrayList<CoreTip> ();

        public ArrayList<CoreTax> getTaxes ()
        {
            return taxes;
        }

        public ArrayList<CoreTip> getTips ()
        {
            return tips;
        }
    }
}
