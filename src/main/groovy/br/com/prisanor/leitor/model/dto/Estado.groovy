/*
 * Holds a state as one sigla property, referenced from Municipio.
 */
package br.com.prisanor.leitor.model.dto

class Estado {
    String sigla

}
