/*
 * Codes of the Barueri type-4 "other values" record, read from characters 1 and 2 of the line.
 */
package br.com.prisanor.leitor.model.enumerated

enum OutrosValoresEnum {
    IRRF("01"),
    PIS("02"),
    COFINS("03"),
    CSLL("04")

    String valor

    OutrosValoresEnum(String valor) {
        this.valor = valor
    }

    /**
     * Retorna o código de outros valores informado, ou null se não houver
     */
    static OutrosValoresEnum fromStr(String valor) {
        values().find { it.valor == valor }
    }
}
