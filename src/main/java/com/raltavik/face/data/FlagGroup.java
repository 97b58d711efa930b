/*
 * Holds one selectable flag: a drawable id, a label and an ordered, growable list of FlagPart
 * items filled through addItem.
 */
package com.raltavik.face.data;

import java.util.ArrayList;
import java.util.List;

public class FlagGroup {
   public int id;
   public String label;
   private List<FlagPart> items = new ArrayList<>();

    public FlagGroup(int id, String label) {
        this.id = id;
        this.label = label;
    }
    public void addItem(FlagPart item) {
        items.add(item);
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in the group.
     */
    public List<FlagPart> getItems() {
        return items;
    }
}
