package util;

/**
 * An error of the program's own rules, as opposed to one from the database or the file system.
 */
public class SBException extends Exception {

    public SBException(String message) {
        super(message);
    }
}
