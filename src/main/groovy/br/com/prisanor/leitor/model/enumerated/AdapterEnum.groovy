/*
 * Numbers a Tag's adpter: how its text value is converted or read.
 */
package br.com.prisanor.leitor.model.enumerated

enum AdapterEnum {
    DATE(1),
    BIGDECIMAL(2),
    BOOLEAN(3),
    SUB_STRING(4),
    INTEGER(5),
    ATRIBUTO(6),
    ATRIBUTO_DINAMICO(7)

    Integer valor

    AdapterEnum(Integer valor) {
        this.valor = valor
    }
}
