/*
 * Converts text to BigDecimal through BigDecimalUtil, first keeping only digits, dots, commas,
 * minus signs, parentheses and the pipe character.
 */
package br.com.prisanor.leitor.model.adpter

import br.com.projetusinformatica.novelty2.commons.utility.BigDecimalUtil

class BigDecimalAdapter implements ValueAdapter<BigDecimal> {

    @Override
    BigDecimal parse(String value) {
        return BigDecimalUtil.parse(onlyBigDecimalFmt(value))
    }

    @Override
    BigDecimal parse(String value, String pattern) {
        // padrão no formato "precisao##divisor"; o divisor é opcional
        String[] padrao = pattern.split("##")
        // A pattern without a leading integer throws here.
        Integer precision = padrao[0].toInteger()
        BigDecimal result = BigDecimalUtil.parse(onlyBigDecimalFmt(value), precision)
        if (result && padrao.size() > 1) {
            // For example, pattern "2##100" parses with precision 2 and then divides by 100. A
            // null or zero result skips the division under Groovy truth.
            result = result / padrao[1].toBigDecimal()
        }
        return result
    }

    private static String onlyBigDecimalFmt(String value) {
        return value.replaceAll("[^(\\d|.,\\-)]", "")
    }
}
