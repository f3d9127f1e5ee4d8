package io.keiji.plistparser;

import com.dd.plist.NSArray;

/**
 * Stand-in for the plist library's array, which no registry serves: dd-plist's NSArray behind the
 * members this project calls.
 */
public class PListArray {
    private final NSArray array;

    PListArray(NSArray array) {
        this.array = array;
    }

    public int size() {
        return array.count();
    }

    public PListDict getPListDict(int index) throws PListException {
        return PListParser.as(PListDict.class, PListParser.wrap(array.objectAtIndex(index)), index);
    }

    public PListArray getPListArray(int index) throws PListException {
        return PListParser.as(PListArray.class, PListParser.wrap(array.objectAtIndex(index)), index);
    }
}
