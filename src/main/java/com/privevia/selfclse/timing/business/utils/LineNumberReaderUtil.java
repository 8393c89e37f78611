package com.privevia.selfclse.timing.business.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/** Line reader over one text file in a given charset. */
public final class LineNumberReaderUtil {

    private final LineNumberReader lineNumberReader;

    private LineNumberReaderUtil(LineNumberReader lineNumberReader) {
        this.lineNumberReader = lineNumberReader;
    }

    /** Opens a new reader on the file. */
    public static LineNumberReaderUtil getInstance(String filePath, String encoding) throws IOException {
        return new LineNumberReaderUtil(new LineNumberReader(new InputStreamReader(new FileInputStream(filePath), encoding)));
    }

    public LineNumberReader getLineNumberReader() {
        return lineNumberReader;
    }

    /** Closes the reader; may be called more than once. */
    public void close() {
        try {
            lineNumberReader.close();
        } catch (IOException e) {
            // already unusable
        }
    }
}
