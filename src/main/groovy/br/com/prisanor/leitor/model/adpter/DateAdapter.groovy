/*
 * Converts text to a Date through DateTimeUtil, using its default parsing or trying several
 * '##'-separated patterns in turn.
 */
package br.com.prisanor.leitor.model.adpter

import br.com.projetusinformatica.novelty2.commons.utility.DateTimeUtil

/**
 * Adaptador que converte o valor de texto em data.
 */
class DateAdapter implements ValueAdapter<Date> {
	
	@Override
	public Date parse(String value) {
		return DateTimeUtil.parse(value)
	}

	/**
	 * Tenta cada padrão separado por '##' até que um deles produza uma data.
	 */
	@Override
	public Date parse(String value, String pattern) {
		String[] padrao = pattern.split('##')
		
		Date result = null
		int index = 0
		// Stops at the first non-null result; with 'dd/MM/yyyy##yyyy-MM-dd' the second pattern
		// runs only if the first gives null, and null comes back when none matches.
		while(!result && index < padrao.size()) {
			result = DateTimeUtil.parse(value, padrao[index])
			index++
		}
		
		return result
	}

}
