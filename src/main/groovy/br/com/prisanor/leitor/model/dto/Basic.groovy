/*
 * Declares an empty abstract base type; Cancelamento extends it.
 */
package br.com.prisanor.leitor.model.dto

abstract class Basic {

}
