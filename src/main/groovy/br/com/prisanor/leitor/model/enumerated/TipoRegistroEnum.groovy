/*
 * Record types of the Barueri layout, given by the first character of each line.
 */
package br.com.prisanor.leitor.model.enumerated

enum TipoRegistroEnum {
    REGISTRO_UM("1"),
    REGISTRO_DOIS("2"),
    REGISTRO_QUATRO("4")

    String valor

    TipoRegistroEnum(String valor) {
        this.valor = valor
    }

    /**
     * Retorna o tipo de registro do valor informado, ou null se não houver
     */
    static TipoRegistroEnum fromStr(String valor) {
        values().find { it.valor == valor }
    }
}
