/*
 * Groups bridge MAC strings under one opuUid; the list starts empty, addBridge appends without
 * checking for duplicates, and the getter returns the live list.
 */
package com.ralvovo.model.hue;

import java.util.ArrayList;

public class HueList
{
    String opuUid;
    ArrayList<String> bridgeMacList;

    public HueList( String opuUid )
    {
        this.opuUid = opuUid;
        bridgeMacList = new ArrayList<>(  );
    }

    public void addBridge( String mac )
    {
        bridgeMacList.add( mac );
    }

    public ArrayList<String> getBridgeMacList()
    {
        return bridgeMacList;
    }

    public String getOpuUid()
    {
        return opuUid;
    }
}
