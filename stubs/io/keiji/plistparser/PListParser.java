package io.keiji.plistparser;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;

/**
 * Stand-in for the plist library, which no registry serves: hands the parsing on to dd-plist and
 * wraps its root in a PListDict or PListArray.
 */
public class PListParser {
    private PListParser() {
    }

    public static Object parse(InputStream in) throws PListException {
        try {
            return wrap(PropertyListParser.parse(in));
        } catch (Exception e) {
            throw new PListException(e);
        }
    }

    static Object wrap(NSObject object) {
        if (object instanceof com.dd.plist.NSDictionary) {
            return new PListDict((com.dd.plist.NSDictionary) object);
        }
        if (object instanceof com.dd.plist.NSArray) {
            return new PListArray((com.dd.plist.NSArray) object);
        }
        return object == null ? null : object.toJavaObject();
    }

    static <T> T as(Class<T> type, Object value, Object where) throws PListException {
        if (!type.isInstance(value)) {
            throw new PListException("no " + type.getSimpleName() + " at " + where);
        }
        return type.cast(value);
    }
}
