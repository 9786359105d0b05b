/*
 * Holds the parent tag, starting line and last-line flag for a text parse, and picks its value
 * getter.
 */
package br.com.prisanor.leitor.parser.txt

import br.com.prisanor.leitor.model.dto.Tag

class TXTParserConfig {
    Tag tagPai
    Integer linhaInicial
    Boolean ignorarUltimaLinha
    TXTParserValueGetterStrategy valueGetter

    TXTParserConfig(Tag tagPai, Integer linhaInicial, Boolean ignorarUltimaLinha) {
        this.tagPai = tagPai
        this.linhaInicial = linhaInicial
        this.ignorarUltimaLinha = ignorarUltimaLinha
        // A parent tag with a pattern selects the pattern-based getter; otherwise the plain one is
        // used.
        if (this.tagPai?.pattern) {
            valueGetter = new TXTParserPatternValueGetter()
        } else {
            valueGetter = new TXTParserValueGetter()
        }
    }
}
