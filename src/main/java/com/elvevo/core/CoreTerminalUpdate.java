/*
 * Groups three lists of CoreSetting changes, one each to create, update and delete; each list is
 * null until it is set.
 */
package com.elvevo.core;

import java.util.ArrayList;

/**
 * Taxes and tips to create, update and delete on the terminal.
 */
public class CoreTerminalUpdate
{
    private ArrayList<CoreSetting> settingCreate;
    private ArrayList<CoreSetting> settingUpdate;
    private ArrayList<CoreSetting> settingDelete;

    public ArrayList<CoreSetting> getSettingCreate ()
    {
        return settingCreate;
    }

    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show
     * through here; the update and delete setters work the same way.
     */
    public void setSettingCreate (ArrayList<CoreSetting> settingCreate)
    {
        this.settingCreate = settingCreate;
    }

    public ArrayList<CoreSetting> getSettingUpdate ()
    {
        return settingUpdate;
    }

    public void setSettingUpdate (ArrayList<CoreSetting> settingUpdate)
    {
        this.settingUpdate = settingUpdate;
    }

    public ArrayList<CoreSetting> getSettingDelete ()
    {
        return settingDelete;
    }

    public void setSettingDelete (ArrayList<CoreSetting> settingDelete)
    {
        this.settingDelete = settingDelete;
    }
}
