/*
 * Stand-in for the commons utility library of another maker, which no registry serves. Written
 * from its callers in this project; only the members they call.
 */
package br.com.projetusinformatica.novelty2.commons.utility

import java.text.ParsePosition
import java.text.SimpleDateFormat

class DateTimeUtil {

    private static final List<String> PADROES = ["yyyy-MM-dd'T'HH:mm:ss", 'yyyy-MM-dd', 'dd/MM/yyyy HH:mm:ss', 'dd/MM/yyyy']

    /**
     * The date of the text in the first of the usual NFS-e formats that reads it whole, or null.
     */
    static Date parse(String valor) {
        return PADROES.findResult { parse(valor, it) }
    }

    /**
     * The date of the whole text in the given SimpleDateFormat pattern, strict, or null.
     */
    static Date parse(String valor, String padrao) {
        if (TextUtil.isEmpty(valor)) {
            return null
        }
        String texto = valor.trim()
        SimpleDateFormat formato = new SimpleDateFormat(padrao)
        formato.lenient = false
        ParsePosition posicao = new ParsePosition(0)
        Date data = formato.parse(texto, posicao)
        return posicao.index == texto.length() ? data : null
    }
}
