package io.keiji.plistparser;

/**
 * Stand-in for the plist library's error, which no registry serves: a plist that can't be read,
 * or a value missing or of another type than asked for.
 */
public class PListException extends Exception {
    public PListException(String message) {
        super(message);
    }

    public PListException(Throwable cause) {
        super(cause);
    }
}
