/*
 * Stand-in for the commons utility library of another maker, which no registry serves. Written
 * from its callers in this project; only the members they call.
 */
package br.com.projetusinformatica.novelty2.commons.utility

class TextUtil {

    /**
     * True for null or for a value whose text is blank.
     */
    static boolean isEmpty(Object valor) {
        return valor == null || valor.toString().trim().isEmpty()
    }
}
