/*
 * Converts text to an Integer, falling back to 0 for null, empty or non-numeric input.
 */
package br.com.prisanor.leitor.model.adpter

/**
 * Adaptador que converte o valor de texto em inteiro, devolvendo 0
 * quando o valor está vazio ou não é numérico.
 */
class IntegerAdapter implements ValueAdapter<Integer> {
	
	@Override
	Integer parse(String value) {
		return (value && value.integer) ? value.toInteger() : 0
	}

	@Override
	Integer parse(String value, String pattern) {
		// The pattern is ignored, so this behaves like the one-argument form.
		return (value && value.integer) ? value.toInteger() : 0
	}
}
