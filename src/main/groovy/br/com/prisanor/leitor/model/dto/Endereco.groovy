/*
 * Holds a Pessoa's address, linked to its Municipio.
 */
package br.com.prisanor.leitor.model.dto

class Endereco {
    String logradouro
    String numero
    String complemento
    String bairro
    String cep
    Municipio municipio
}
