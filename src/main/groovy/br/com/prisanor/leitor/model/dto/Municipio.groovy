/*
 * Holds a municipality's codigo and nome, linked to its Estado.
 */
package br.com.prisanor.leitor.model.dto

class Municipio {
    String codigo
    String nome
    Estado estado

}
