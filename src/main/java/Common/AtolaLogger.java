/*
 * Static helpers that log to standard error. Every public method goes through WriteLine, which
 * puts the level in brackets before the text, so WriteInfo("up") prints "[INFO] up". Exceptions
 * are shown by String.valueOf, which gives their toString, or "null" for a null one.
 */
package Common;

/**
 * Writes one line to standard error for each message, headed by its level.
 */
public final class AtolaLogger
{
    private AtolaLogger()
    {
    }

    public static void Write(String message)
    {
        WriteLine("DEBUG", message);
    }

    public static void Write(Exception exception)
    {
        WriteLine("DEBUG", String.valueOf(exception));
    }

    public static void WriteInfo(String message)
    {
        WriteLine("INFO", message);
    }

    public static void WriteWarning(Exception exception)
    {
        WriteLine("WARNING", String.valueOf(exception));
    }

    public static void WriteError(Exception exception)
    {
        WriteLine("ERROR", String.valueOf(exception));
    }

    public static void WriteCritical(Exception exception)
    {
        WriteLine("CRITICAL", String.valueOf(exception));
    }

    private static void WriteLine(String level, String text)
    {
        System.err.println("[" + level + "] " + text);
    }
}
