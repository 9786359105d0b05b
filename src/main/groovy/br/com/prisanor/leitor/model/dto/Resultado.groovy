/*
 * Collects what one import produced: the created objects, the tags left unused and the charset
 * detected in the file.
 */
package br.com.prisanor.leitor.model.dto

class Resultado {
	/**
	 * Objetos gerados pela importacao
	 */
	List<Basic>	objetosImportados = new LinkedList<>()	
	
	/**
	 * Tags que nao foram usadas
	 */
	List<String>	tagsIgnoradas = new LinkedList<>()

	/**
	 * Charset identificado no arquivo
	 */
	String charset
}
