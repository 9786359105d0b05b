/*
 * Reads a text file line by line in its detected encoding; the peek helpers read the first or
 * second line, then close and reopen the file so iteration restarts at the top, replacing any
 * iterator fetched earlier.
 */
package br.com.prisanor.leitor.parser

import br.com.prisanor.leitor.util.ParseUtil

import org.apache.commons.io.IOUtils
import org.apache.commons.io.LineIterator

class ParserFileMeta {
    private final File file
    private final String charset
    private InputStreamReader inputStreamReader
    private LineIterator iterator

    ParserFileMeta(File file) {
        this.file = file
        charset = ParseUtil.detectEncoding(this.file)
        inputStreamReader = Parser.initStreamEntrada(this.file, charset)
        iterator = IOUtils.lineIterator(inputStreamReader)
    }

    String getCharset() {
        return charset
    }

    LineIterator getIterator() {
        return iterator
    }

    void closeStream() {
        inputStreamReader.close()
    }

    String getLineAndReset() {
        // LineIterator.next throws if the file has no lines.
        String firstLine = iterator.next()
        closeStream()
        resetIterator()
        return firstLine
    }

    String getSecondLineAndReset() {
        iterator.next()
        // A file with only one line yields an empty string here.
        def segundaLinha = iterator.hasNext() ? iterator.next() : ""
        closeStream()
        resetIterator()
        return segundaLinha
    }

    /**
     * Reopens with the charset detected once in the constructor, so each pass decodes the same
     * way.
     */
    private void resetIterator() {
        inputStreamReader = Parser.initStreamEntrada(file, charset)
        iterator = IOUtils.lineIterator(inputStreamReader)
    }
}
