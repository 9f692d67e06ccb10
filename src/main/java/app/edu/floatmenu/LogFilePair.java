/*
 * Holds a mutable key string and value string.
 */
package app.edu.floatmenu;

public class LogFilePair
{
    public String key, value;
}
