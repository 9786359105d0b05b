package br.com.prisanor.leitor.model.dto

/**
 * Representa o prestador de serviço
 *
 */
class Prestador extends Pessoa {
}
