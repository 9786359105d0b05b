/*
 * Base of the XML and text parsers: opens a file in its charset, keys the caller's tags by their
 * lower-cased tag value, completes the read notes with shared provider or taker blocks and
 * pending cancellations, and tells whether a service item may still be added to a note.
 */
package br.com.prisanor.leitor.parser

import br.com.prisanor.leitor.model.dto.Basic
import br.com.prisanor.leitor.model.dto.BasicItem
import br.com.prisanor.leitor.model.dto.Cancelamento
import br.com.prisanor.leitor.model.dto.NotaFiscalServico
import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.model.dto.Tag

abstract class Parser {

    abstract Resultado lerArquivo(File file, List<Tag> tags)

    /**
     * Abre o arquivo para leitura no charset informado
     */
    static InputStreamReader initStreamEntrada(File file, String charset) {
        return new InputStreamReader(new FileInputStream(file), charset)
    }

    /**
     * Monta o mapa das tags pela chave em minúsculas; as filhas são percorridas a partir da tag pai
     */
    Map<String, Tag> montarMapa(List<Tag> tags) {
        return tags.collectEntries { [(it.tag?.toLowerCase()): it] }
    }

    /**
     * Marca as notas dos cancelamentos pendentes e, havendo um único bloco de prestador ou de
     * tomador no arquivo, atribui-o a todas as notas
     */
    void ajustaNfse(Resultado resultado, int quantidadeTomadores = 0, int quantidadePrestadores = 0,
                    List<Cancelamento> cancelamentos = []) {
        List<NotaFiscalServico> notas = resultado.objetosImportados.findAll { it instanceof NotaFiscalServico }

        cancelamentos.each { cancelamento ->
            notas.findAll { it.numero == cancelamento.numero }.each { it.cancelada = true }
        }

        // A pessoa lida (a que tem cnpj ou cpf) de um bloco único passa a todas as notas
        [prestador: quantidadePrestadores, tomador: quantidadeTomadores].each { campo, quantidade ->
            def pessoa = quantidade == 1 ? notas*."$campo".find { it?.cnpj || it?.cpf } : null
            if (pessoa) {
                notas.each { it."$campo" = pessoa }
            }
        }
    }

    /**
     * Informa se o item existe e ainda não está nos serviços da nota
     */
    boolean podeAddServico(BasicItem itemAtual, Basic objetoAtual) {
        return itemAtual != null && !objetoAtual.servicos.contains(itemAtual)
    }
}
