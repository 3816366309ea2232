/*
 * Configures and opens a CSVReader on one given file through chained calls, with the same tab,
 * double-quote and backslash defaults as the parser builder.
 */
package de.talnoren.nanocalc.util;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class CSVReaderBuilder
{
    private char separator;
    private char quote;
    private char escape;
    private File file;
    
    protected CSVReaderBuilder(File file)
    {
        separator = '\t';
        quote = '"';
        escape = '\\';
        this.file = file;
    }
    
    public static CSVReaderBuilder create(File file)
    {
        return new CSVReaderBuilder(file);
    }
    
    public CSVReaderBuilder separator(NanocalcUtils.Separator separator)
    {
        this.separator = separator.getChar();
        return this;
    }
    
    public CSVReaderBuilder quote(char quote)
    {
        this.quote = quote;
        return this;
    }
    
    public CSVReaderBuilder escape(char escape)
    {
        this.escape = escape;
        return this;
    }
    
    /**
     * Each call opens a fresh FileReader with the platform default charset, which the caller must
     * close through the returned reader; a missing file throws FileNotFoundException here, not
     * when the builder is created.
     */
    public CSVReader build() throws FileNotFoundException
    {
        return new CSVReader(new FileReader(file),
                             separator, quote, escape);
    }
}
