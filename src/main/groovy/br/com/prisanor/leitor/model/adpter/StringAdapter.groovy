/*
 * Returns text unchanged, or with every match of a regular expression pattern removed.
 */
package br.com.prisanor.leitor.model.adpter

/**
 * Adaptador que devolve o valor de texto, removendo o que corresponde ao padrão.
 */
class StringAdapter implements ValueAdapter<String> {

	@Override
	public String parse(String value) {
		return value
	}

	@Override
	public String parse(String value, String pattern) {
		// The pattern is a regex, so '[^0-9]' turns '12.3-4' into '1234'.
		return value.replaceAll(pattern, '')
	}
}
