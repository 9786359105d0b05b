/*
 * Declares an empty abstract type that cannot be instantiated directly.
 */
package br.com.prisanor.leitor.model.dto

abstract class BasicItem {
}
