/*
 * Adds no members to Pessoa and serves only as a distinct type.
 */
package br.com.prisanor.leitor.model.dto

class Tomador extends Pessoa{

}
