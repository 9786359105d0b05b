/*
 * Extracts a piece of a text value described by a pattern string, implementing the value adapter
 * contract for String results. The one-argument parse returns the value unchanged. The pattern
 * form trims the value, resolves a start and an end from the pattern, cuts with the static
 * substring helpers and then removes regex matches. The helpers clamp out-of-range positions
 * instead of throwing, so a missing end marker yields an empty result.
 */
package br.com.prisanor.leitor.model.adpter

class SubStringAdapter implements ValueAdapter<String> {

	@Override
	public String parse(String value) {
		return value
	}

	/**
	 * The pattern is "start##end" or "start##end##regex".
	 * A numeric start is a position; otherwise the text starts after the last occurrence of it,
	 * or at the beginning when it does not occur.
	 * A numeric end is a length (negative means up to the end); otherwise the text ends before
	 * its first occurrence after the start. Matches of the optional regex are removed.
	 */
	@Override
	public String parse(String value, String pattern) {
		String[] padrao = pattern.split("##")
		// Positions and markers are located in the trimmed text, so leading blanks of the input
		// are not counted.
		String result = value.trim()
		int index = 0
		if(padrao[0].integer){
			index = padrao[0].toInteger()
		} else {
			// Example: in "Nome: Joao;X" with pattern "Nome: ##;" the start is 0 + 6 = 6 and the
			// end marker is found at 10, giving "Joao".
			index = result.lastIndexOf( padrao[0] )
			if(index >= 0)
				index += padrao[0].size()
		}
		if(index < 0)
			index = 0
		if(padrao[1].integer ){
			int indexFinal = padrao[1].toInteger()
			if(indexFinal < 0)
				result = substring(result, index)
			else
				result = substring(result, index, index  + indexFinal )
		} else {
			// indexOf returns -1 when the end marker is absent, and substring then returns an
			// empty String because the start exceeds the end.
			result = substring(result, index, result.indexOf( padrao[1], index )  )
		}
		if(padrao.size()> 2){
			result = result.replaceAll(padrao[2],"")
		}
		return result
	}

  /**
   * Gets a substring from the specified String avoiding exceptions.
   * <p>
   * The returned substring starts with the character in the {@code start}
   * position and ends before the {@code end} position.
   * A negative start is treated as 0. A missing or zero end, or one past the
   * length of the String, means the end of the String.
   *
   * @param str  the String to get the substring from, may be null
   * @param start  the position to start from
   * @param end  the position to end at (exclusive), may be null
   * @return substring from start position to end position,
   *  an empty String if null String input or if start is after end
   */
  public static String substring(String str, int start, Integer end) {
      if (str == null) {
          return ""
      }

      // a missing or too large end means the end of the String
      if (!end || end > str.length()) {
    	  end = str.length()
      }

      if (start > end) {
          return ""
      }
	  if(start <  0) start = 0
      if (end < 0) {
          end = 0
      }

      return str.substring(start, end)
  }

  /**
   * Gets a substring from the specified String, from {@code start} to its end,
   * avoiding exceptions.
   *
   * @param str  the String to get the substring from, may be null
   * @param start  the position to start from, negative is treated as 0
   * @return substring from start position, an empty String if null
   * String input
   */
  public static String substring(String str, int start) {
      return substring(str, start, null)
  }

}
