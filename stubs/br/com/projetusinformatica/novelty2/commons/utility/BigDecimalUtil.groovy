/*
 * Stand-in for the commons utility library of another maker, which no registry serves. Written
 * from its callers in this project; only the members they call.
 */
package br.com.projetusinformatica.novelty2.commons.utility

import java.math.RoundingMode

class BigDecimalUtil {

    /**
     * Reads "1.234,56" (Brazilian), "1234.56" or "000000012345"; a value in parentheses is
     * negative. Null for empty or unparseable text.
     */
    static BigDecimal parse(String valor) {
        if (TextUtil.isEmpty(valor)) {
            return null
        }
        String texto = valor.trim()
        boolean negativo = texto.startsWith('(') && texto.endsWith(')')
        texto = texto.replaceAll('[()|]', '')
        if (texto.contains(',')) {
            texto = texto.replace('.', '').replace(',', '.')
        }
        try {
            BigDecimal resultado = new BigDecimal(texto)
            return negativo ? resultado.negate() : resultado
        } catch (NumberFormatException ignored) {
            return null
        }
    }

    /**
     * As parse(String), with the result set to the given scale, rounded half-up.
     */
    static BigDecimal parse(String valor, Integer precisao) {
        BigDecimal resultado = parse(valor)
        return (resultado != null && precisao != null) ? resultado.setScale(precisao, RoundingMode.HALF_UP) : resultado
    }
}
