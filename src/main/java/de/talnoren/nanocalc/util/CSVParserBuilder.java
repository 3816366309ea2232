/*
 * Configures a CSVParser through chained calls, starting from a tab separator, a double-quote
 * quote and a backslash escape, and creates a new parser from the current settings on each build
 * call.
 */
package de.talnoren.nanocalc.util;

import au.com.bytecode.opencsv.CSVParser;

public class CSVParserBuilder
{
    private char separator;
    private char quote;
    private char escape;
    
    protected CSVParserBuilder()
    {
        separator = '\t';
        quote = '"';
        escape = '\\';
    }
    
    public static CSVParserBuilder create()
    {
        return new CSVParserBuilder();
    }
    
    /**
     * The separator can only come from the Separator enum, while quote and escape accept any raw
     * character.
     */
    public CSVParserBuilder separator(NanocalcUtils.Separator separator)
    {
        this.separator = separator.getChar();
        return this;
    }
    
    public CSVParserBuilder quote(char quote)
    {
        this.quote = quote;
        return this;
    }
    
    public CSVParserBuilder escape(char escape)
    {
        this.escape = escape;
        return this;
    }
    
    public CSVParser build()
    {
        return new CSVParser(separator, quote, escape);
    }
}
