package anywheresoftware.b4a;

/**
 * Stand-in for the B4J runtime's BA class: only the members that ABKeystoreSSL uses.
 * A B4J program brings the real one; this file is left out of the library's jar.
 */
public class BA {

    /**
     * Writes a line to standard output.
     *
     * @param message String
     */
    public static void Log(String message) {
        System.out.println(message);
    }

    /**
     * Writes a line to standard error.
     *
     * @param message String
     */
    public static void LogError(String message) {
        System.err.println(message);
    }

    /** The library's version, as a B4J program shows it. */
    public @interface Version {
        float value();
    }

    /** The name under which a B4J program knows the class. */
    public @interface ShortName {
        String value();
    }

    /** The name of the library's build. */
    public @interface DesignerName {
        String value();
    }

    /** The library's author. */
    public @interface Author {
        String value();
    }
}
