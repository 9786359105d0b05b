/*
 * Numbers a Tag's classDTO: the DTO that receives the tag's value.
 */
package br.com.prisanor.leitor.model.enumerated

enum DTOEnum {
    NFSE(1),
    PRESTADOR(2),
    TOMADOR(3),
    SERVICO(4),
    CANCELAMENTO(5)

    Integer valor

    DTOEnum(Integer valor) {
        this.valor = valor
    }
}
