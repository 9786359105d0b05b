/*
 * Reads field values from whole TXT lines by passing the current tag's definition to a shared
 * SubStringAdapter.
 */
package br.com.prisanor.leitor.parser.txt

import br.com.prisanor.leitor.model.adpter.SubStringAdapter

class TXTParserValueGetter implements TXTParserValueGetterStrategy {

    private static final SubStringAdapter SUB_STRING_ADAPTER = new SubStringAdapter()

    @Override
    void particionarLinha(TXTParserState state, TXTParserConfig config, String line) {
        // Drops any split left from an earlier line, since obterValor works on the whole line.
        state.linhaSplit = null
    }

    @Override
    String obterValor(TXTParserState state, TXTParserConfig config, String line) {
        String valor = ""
        // Without a current tag, the empty string is returned.
        if (state.tagDTO) {
            valor = SUB_STRING_ADAPTER.parse(line, state.tagDTO.tag)
        }
        return valor
    }
}
