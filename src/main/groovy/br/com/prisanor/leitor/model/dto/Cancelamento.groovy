/*
 * Holds cancellation data as plain Groovy properties on top of Basic.
 */
package br.com.prisanor.leitor.model.dto

class Cancelamento extends Basic {
    String numero
    String motivo
    Date dataCancelamento
    /**
     * Primitive boolean, so it defaults to false rather than null.
     */
    boolean cancelada
}
