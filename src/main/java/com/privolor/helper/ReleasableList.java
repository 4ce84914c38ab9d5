package com.privolor.helper;

import com.privolor.utils.BusUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds bus events that are posted together later, for example when a screen resumes.
 */
public class ReleasableList {
    private List<Object> items = new ArrayList<>();

    public void add(Object object){
        items.add(object);
    }

    /**
     * Posts in insertion order, then empties the list, so a second call does nothing.
     */
    public void releaseAll(){
        if (items==null || items.size()==0) return;
        for(Object item:items){
            BusUtils.getBus().post(item);
        }
        items.clear();
    }
}
