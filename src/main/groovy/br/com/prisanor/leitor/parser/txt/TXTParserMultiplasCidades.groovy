/*
 * Turns each qualifying text line into imported records, where a qualifying line is at or past the
 * configured start line, is not a skipped final line, and is not excluded by the two isIgnorarTag
 * checks. For each such line, lerRegistro may start a new NFSE object in the result, the value
 * getter splits the line, and each child tag of tagPai pulls one value for setaValorCampo to
 * store. The shared TXTParserState carries the line counter and the current objects between these
 * steps.
 */
package br.com.prisanor.leitor.parser.txt

import br.com.prisanor.leitor.model.dto.NotaFiscalServico
import br.com.prisanor.leitor.model.dto.Prestador
import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.model.dto.Servico
import br.com.prisanor.leitor.model.dto.Tomador
import br.com.prisanor.leitor.model.enumerated.DTOEnum
import br.com.prisanor.leitor.parser.ParserFileMeta

import org.apache.commons.io.LineIterator

class TXTParserMultiplasCidades extends TXTParser implements TXTParserStrategy {

    @Override
    Resultado processarLinhas(ParserFileMeta fileMeta, TXTParserConfig config) {
        Resultado resultado = new Resultado()
        resultado.charset = fileMeta.charset

        LineIterator iterator = fileMeta.iterator

        TXTParserState state = new TXTParserState()

        while (iterator.hasNext()) {
            String line = iterator.nextLine()

            // cidades que não é necessário fazer a importação
            if (
                    config.tagPai
                            && !isIgnorarTagOsascoSp(config, line)
                            && !isIgnorarTagSaoPauloSp(config, line)
                            && state.index >= config.linhaInicial
                            && !(config.ignorarUltimaLinha && !iterator.hasNext())
            ) {
                // Runs before the field loop so that the values read from this line land in the
                // fresh objects.
                lerRegistro(state, config, resultado)

                config.valueGetter.particionarLinha(state, config, line)

                state.iteratorTag = config.tagPai.filhas.iterator()
                // Reset on every line, so a stop on one line does not skip the tags of the next.
                state.fimTags = false //flag de controle
                while (!state.fimTags && state.iteratorTag.hasNext()) {
                    state.tagDTO = state.iteratorTag.next()
                    String valor = config.valueGetter.obterValor(state, config, line)

                    setaValorCampo(state, valor)
                }
            }
            // Counts every line read, including skipped ones, so linhaInicial refers to raw line
            // positions.
            state.index++
        }
        return resultado
    }

    private static void lerRegistro(TXTParserState state, TXTParserConfig config, Resultado resultado) {
        // Only the NFSE class builds objects, and for any other class the state keeps whatever
        // objects it already held.
        if (config.tagPai.classDTO == DTOEnum.NFSE.valor) {

            state.objetoAtual = new NotaFiscalServico()
            state.objetoAtual.prestador = new Prestador()
            state.objetoAtual.tomador = new Tomador()
            state.itemAtual = new Servico()
            // Each note starts with exactly one Servico.
            state.objetoAtual.servicos << state.itemAtual

            state.prestadorAtual = state.objetoAtual.prestador
            state.tomadorAtual = state.objetoAtual.tomador
            resultado.objetosImportados << state.objetoAtual
        }
    }
}
