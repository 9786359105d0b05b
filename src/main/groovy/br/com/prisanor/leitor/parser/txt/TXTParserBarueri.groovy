/*
 * Reads a Barueri fixed-layout text file line by line and builds service invoices into a
 * Resultado. The first character of each line gives its record type. A type-one line starts a new
 * Prestador, and a type-two line creates a NotaFiscalServico that links that Prestador with a new
 * Tomador and Servico. After any record handling, every processed line is partitioned by the
 * configured value getter. The child tags of tagPai are then walked, and each value goes through
 * setaValorCampo. All progress lives in one TXTParserState.
 */
package br.com.prisanor.leitor.parser.txt

import br.com.prisanor.leitor.model.dto.NotaFiscalServico
import br.com.prisanor.leitor.model.dto.Prestador
import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.model.dto.Servico
import br.com.prisanor.leitor.model.dto.Tag
import br.com.prisanor.leitor.model.dto.Tomador
import br.com.prisanor.leitor.model.enumerated.DTOEnum
import br.com.prisanor.leitor.model.enumerated.OutrosValoresEnum
import br.com.prisanor.leitor.model.enumerated.TipoRegistroEnum
import br.com.prisanor.leitor.parser.ParserFileMeta

import org.apache.commons.io.LineIterator

class TXTParserBarueri extends TXTParser implements TXTParserStrategy {
  @Override
  Resultado processarLinhas(ParserFileMeta fileMeta, TXTParserConfig config) {
    // Instância do objeto Resultado
    Resultado resultado = new Resultado()
    resultado.charset = fileMeta.charset

    // Inicialização das variáveis necessárias
    LineIterator iterator = fileMeta.iterator
    TXTParserState state = new TXTParserState()

    // Looping de interpretação dos registros
    while (iterator.hasNext()) {
      String linha = iterator.nextLine()
      // The record type comes only from the first character, so every line read must be non-empty.
      state.tipoRegistroLinha = TipoRegistroEnum.fromStr(linha.charAt(0) as String)

      // Pula a linha até o número mínimo de linhas de cabeçalho ou
      // encerra a leitura se estiver ignorando a última linha (possível TRAILLER)
      if (state.index < config.linhaInicial || (config.ignorarUltimaLinha && !iterator.hasNext())) {
        state.index++
        continue
      }

      // CONTROLE DE REGISTRO:
      // Se o tipo de linha atual for referente ao REGISTRO DE UM, então cria um PRESTADOR novo
      if (state.tipoRegistroLinha == TipoRegistroEnum.REGISTRO_UM) {
        // This must run before type-two lines, because lerRegistroTipoDois attaches the latest
        // prestadorAtual to each new note.
        lerRegistroTipoUm(state)
      }

      // Se o tipo de linha for do tipo REGISTRO DOIS então cria uma nota fiscal junto com seu SERVICO e seu TOMADOR
      if (state.tipoRegistroLinha == TipoRegistroEnum.REGISTRO_DOIS) {
        lerRegistroTipoDois(state, config, resultado)
      }

      // Particiona a linha
      config.valueGetter.particionarLinha(state, config, linha)

      // Obtém o iterator de tags-filha da tag do DTO
      state.iteratorTag = config.tagPai.filhas.iterator()

      // This is reset for each line, because a type-four line sets it to true to stop after a
      // single tag.
      state.fimTags = false

      // Exterior das tags
      while (!state.fimTags && state.iteratorTag.hasNext()) {
        // Obtém a tag DTO atual
        state.tagDTO = atualizarTagDTO(state, config, linha)

        // Obtém o valor
        String valor = config.valueGetter.obterValor(state, config, linha)

        // Seta o valor no campo
        setaValorCampo(state, valor)
      }
      state.index++
    }
    return resultado
  }

  private static Tag atualizarTagDTO(TXTParserState state, TXTParserConfig config, String linha) {
    Tag tagDTO = state.iteratorTag.next()
    // A tag whose record type differs from the line's is passed on as null.
    if (state.tipoRegistroLinha != tagDTO.tipoRegistro) tagDTO = null
    else if (state.tipoRegistroLinha == TipoRegistroEnum.REGISTRO_QUATRO) {
      // On a type-four line, the walked tag is replaced by the tax tag chosen from the line's
      // code, and the loop ends after this one value.
      tagDTO = lerRegistroTipoQuatro(config, linha)
      state.fimTags = true
    }
    return tagDTO
  }

  private static void lerRegistroTipoUm(TXTParserState state) {
    state.prestadorAtual = new Prestador()
  }

  private static void lerRegistroTipoDois(TXTParserState state, TXTParserConfig config, Resultado resultado) {
    // Se a classe DTO for relativa a uma NFSE então cria uma tupla "Prestador, Tomador e Servico"
    if (config.tagPai.classDTO == DTOEnum.NFSE.valor) {
      state.tomadorAtual = new Tomador()
      state.itemAtual = new Servico()
      state.objetoAtual = new NotaFiscalServico()
      // Every note from the same type-one block shares one Prestador instance.
      state.objetoAtual.servicos << state.itemAtual
      state.objetoAtual.prestador = state.prestadorAtual
      state.objetoAtual.tomador = state.tomadorAtual
      resultado.objetosImportados << state.objetoAtual
    }
  }

  private static Tag lerRegistroTipoQuatro(TXTParserConfig config, String linha) {
    Tag resultTag = null
    // The code is taken from the characters at positions 1 and 2, right after the record-type
    // character.
    OutrosValoresEnum ove = OutrosValoresEnum.fromStr(linha.substring(1, 3))
    // An unmatched code, or a missing child tag with that fieldDTO, leaves the result null.
    switch (ove) {
      case OutrosValoresEnum.IRRF:
        resultTag = config.tagPai.filhas.find { it.fieldDTO == 'valorIr' }
        break
      case OutrosValoresEnum.COFINS:
        resultTag = config.tagPai.filhas.find { it.fieldDTO == 'valorCofins' }
        break
      case OutrosValoresEnum.PIS:
        resultTag = config.tagPai.filhas.find { it.fieldDTO == 'valorPis' }
        break
      case OutrosValoresEnum.CSLL:
        resultTag = config.tagPai.filhas.find { it.fieldDTO == 'valorCsll' }
        break
    }
    resultTag
  }

}
