/*
 * Holds the registration data shared by the DTOs that extend it, such as Prestador: name, tax
 * document, registrations, address and contact. setCNPJouCPF sorts one document string into CPF or
 * CNPJ fields by its digit count.
 */
package br.com.prisanor.leitor.model.dto

import br.com.projetusinformatica.novelty2.commons.utility.TextUtil

abstract class Pessoa {
	/**
	 * Razão Social
	 */
	String razaoSocial

	/**
	 * Nome
	 */
	String nome

	/**
	 * CNPJ
	 */
	String cnpj

	/**
	 * CPF, caso não seja CNPJ
	 */
	String cpf

	/**
	 * CNPJ ou CPF da pessoa
	 */
	String cnpjCpf

	/**
	 * Tipo do documento da Pessoa
	 *
	 * 1 -> cpf
	 * 2 -> cnpj
	 */
	Integer indicadorCpfCnpj

	/**
	 * Inscrição Municipal
	 */
	String inscricaoMunicipal

	/**
	 * Inscrição Estadual
	 */
	String inscricaoEstadual

	/**
	 * Endereço Genérico
	 */
	Endereco endereco

	/**
	 * E-mail
	 */
	String email
	
	/**
	 * Telefone
	 */
	String telefone
	
	/**
	 * DDD Telefone
	 */
	String dddTelefone
	
	/**
	 * Atribui no campo correspondente um CPF ou um CNPJ recebido em um único campo
	 */
	void setCNPJouCPF(String str) {
		if (!TextUtil.isEmpty(str)) {
			// Strips every non-digit so the length checks count digits only, while cnpjCpf keeps
			// the raw input.
			String strLimpa = str.replaceAll("[^\\d]", "")
			this.cnpjCpf = str

			// Fourteen digits are taken as a CNPJ.
			if (strLimpa.length() == 14) {
				this.indicadorCpfCnpj = 2
				this.cnpj = strLimpa

			} else if (strLimpa.length() == 19) { // inscrição municipal (5 dígitos) seguida do CNPJ
				this.indicadorCpfCnpj = 2
				this.inscricaoMunicipal = strLimpa.substring(0,5)
				this.cnpj = strLimpa.substring(5)

			} else {
				// Any other length, including 11, is treated as a CPF; 16 digits are read as a
				// 5-digit municipal registration followed by the 11-digit CPF.
				this.indicadorCpfCnpj = 1
				this.cpf = strLimpa
				
				if (strLimpa.length() ==16) {
					this.inscricaoMunicipal = strLimpa.substring(0,5)
					this.cpf = strLimpa.substring(5)
				}
			}
		}
	}
	
	String  getTelefoneFmt() {
		// Returns null without a phone; otherwise the area code, if any, is prefixed with no
		// separator, e.g. "11" and "99998888" give "1199998888".
		return this.telefone ? "${this.dddTelefone ?: ''}${this.telefone}" : null
	}
}
