/*
 * Reads fields by splitting each line with the parent tag's regex and indexing with the child
 * tag's value.
 */
package br.com.prisanor.leitor.parser.txt

class TXTParserPatternValueGetter implements TXTParserValueGetterStrategy {

    void particionarLinha(TXTParserState state, TXTParserConfig config, String line) {
        state.linhaSplit = line.split(config.tagPai.pattern)
    }

    String obterValor(TXTParserState state, TXTParserConfig config, String line) {
        String valor = ""
        if (state.tagDTO) {
            // A pattern of "\\|" with the line "a|b|c" and tag "1" gives "b".
            valor = state.linhaSplit[state.tagDTO.tag.toInteger()]
        }
        return valor
    }
}
