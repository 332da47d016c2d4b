package com.mitavik.mobile.rtr;

/**
 * Container data checked for the fields the license needs
 */
class RtrContainer
{
    String ContainerId;
    String XmlToken;

    public boolean ParseContainerData(RtrContainerData data)
    {
        // A missing or empty ContainerId rejects the data and leaves both fields unchanged.
        if (data.ContainerId == null || data.ContainerId.isEmpty())
            return false;
        ContainerId = data.ContainerId;
        XmlToken = data.XmlToken;
        return true;
    }
}
