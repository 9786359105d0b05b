/*
 * Reads a file into a Resultado using the given tags, always trying the XML parser first. An XML
 * error about a missing single root element triggers one rewrite of the file wrapped in a root
 * element and a recursive retry. Other XML errors fall back to the text parser for .txt and .csv
 * names; anything else returns null, and non-XML exceptions propagate.
 */
package br.com.prisanor.leitor

import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.model.dto.Tag
import br.com.prisanor.leitor.parser.txt.TXTParser
import br.com.prisanor.leitor.parser.xml.XMLParser
import br.com.prisanor.leitor.util.ParseUtil
import javax.xml.stream.XMLStreamException

class Importador {

    static Resultado lerNota(File file, List<Tag> tags, boolean novaTentativa = false) {
        // The extension check ignores case, so NOTA.CSV also counts as text.
        Boolean isTxt = file.name.toLowerCase().endsWith(".txt")
        Boolean isCsv = file.name.toLowerCase().endsWith(".csv")
        Resultado resultado = null
        try {
            resultado = new XMLParser().lerArquivo(file, tags)
        } catch (XMLStreamException xmlStreamException) {
            // XML sem elemento raiz único: envolve o conteúdo em <root> e tenta novamente uma vez
            if (!novaTentativa && (xmlStreamException.message.contains("elemento-raiz")
                    || xmlStreamException.message.contains("multiple roots"))) {
                String charset = ParseUtil.detectEncoding(file)
                String arquivo = "<root>" + file.getText(charset) + "</root>"
                // This overwrites the original file on disk, in the charset it was read with, so
                // the wrapped content remains after the call.
                file.write(arquivo, charset)
                // Passing true stops a second wrap if the retry fails the same way.
                return lerNota(file, tags, true)
            }
            if (isTxt || isCsv) {
                resultado = new TXTParser().lerArquivo(file, tags)
            }
        }
        return resultado
    }
}
