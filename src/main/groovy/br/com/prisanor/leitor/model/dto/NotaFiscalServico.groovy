/*
 * Holds one service invoice: its number, cancellation flag, service items, provider and taker.
 */
package br.com.prisanor.leitor.model.dto

class NotaFiscalServico extends Basic {
    String numero
    boolean cancelada
    List<BasicItem> servicos = []
    Prestador prestador
    Tomador tomador
}
