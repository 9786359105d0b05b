/*
 * Contract for preparing a TXT line in the parser state and reading a field value from it.
 */
package br.com.prisanor.leitor.parser.txt

interface TXTParserValueGetterStrategy {

    void particionarLinha(TXTParserState state, TXTParserConfig config, String line)
    String obterValor(TXTParserState state, TXTParserConfig config, String line)

}
