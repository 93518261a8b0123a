/*
 * Writes each text value to a wrapped Writer as its own line, followed by the line ending chosen
 * at construction, and passes flush and close through to the wrapping PrintWriter.
 */
package com.ralvovo.utils;

import java.io.PrintWriter;
import java.io.Writer;

public class CsvWriter {
    private PrintWriter writer;
    private String lineSeparator;
    
    public CsvWriter(Writer writer) {
        this(writer, ',', '"', '"', "\n");
    }

    public void writeValue(String value) {
        // No quoting or escaping is applied, and a null value is written as the text null before
        // the line ending.
        writer.write(value + lineSeparator);
    }

    public void flush() {
        writer.flush();
    }
    
    public CsvWriter(Writer writer, char fieldSeparator, char quoteChar, char escapeChar, String lineEnd) {
        this.writer = new PrintWriter(writer);
        this.lineSeparator = lineEnd;
    }
    
    public void close() {
        writer.flush();
        writer.close();
    }
}
