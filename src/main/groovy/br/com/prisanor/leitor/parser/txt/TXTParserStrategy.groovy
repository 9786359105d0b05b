/*
 * Contract for a parser that turns a TXT file's lines, given its ParserFileMeta and config, into a
 * Resultado.
 */
package br.com.prisanor.leitor.parser.txt

import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.parser.ParserFileMeta

/**
 * Interface que define o contrato de um parser que processe um documento do tipo TXT.
 */
interface TXTParserStrategy {

    Resultado processarLinhas(ParserFileMeta fileMeta, TXTParserConfig config)

}
