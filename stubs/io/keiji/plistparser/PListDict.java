package io.keiji.plistparser;

import com.dd.plist.NSDictionary;

/**
 * Stand-in for the plist library's dictionary, which no registry serves: dd-plist's NSDictionary
 * behind the members this project calls.
 */
public class PListDict {
    private final NSDictionary dict;

    PListDict(NSDictionary dict) {
        this.dict = dict;
    }

    public boolean has(String key) {
        return dict.containsKey(key);
    }

    public String getString(String key) throws PListException {
        return PListParser.as(String.class, PListParser.wrap(dict.objectForKey(key)), key);
    }

    public PListArray getPListArray(String key) throws PListException {
        return PListParser.as(PListArray.class, PListParser.wrap(dict.objectForKey(key)), key);
    }
}
