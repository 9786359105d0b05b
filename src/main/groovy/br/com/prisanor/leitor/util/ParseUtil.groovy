/*
 * Static helpers for a text reader: filling object fields from raw strings, choosing a file's
 * character encoding and testing lines. setaValorCampo follows a dotted field path on a target
 * object through Groovy dynamic properties, creates any null objects along the way, tidies the
 * text and converts it with an adapter chosen by tagDTO.adpter. detectEncoding uses ICU's
 * CharsetDetector and prefers UTF-8, then ISO-8859-1, before taking the best match.
 */
package br.com.prisanor.leitor.util

import br.com.prisanor.leitor.model.adpter.BigDecimalAdapter
import br.com.prisanor.leitor.model.adpter.BooleanAdapter
import br.com.prisanor.leitor.model.adpter.DateAdapter
import br.com.prisanor.leitor.model.adpter.IntegerAdapter
import br.com.prisanor.leitor.model.adpter.StringAdapter
import br.com.prisanor.leitor.model.adpter.SubStringAdapter
import br.com.prisanor.leitor.model.adpter.ValueAdapter
import br.com.prisanor.leitor.model.enumerated.AdapterEnum

import com.ibm.icu.text.CharsetDetector
import com.ibm.icu.text.CharsetMatch

import java.nio.charset.StandardCharsets

class ParseUtil {

    /**
     * One instance of each adapter is reused by every call of setaValorCampo, so any state an
     * adapter keeps is shared across calls.
     */
    private static final DateAdapter 		DATE_ADAPTER 		= new DateAdapter()
    private static final BigDecimalAdapter 	BIGDECIMAL_ADAPTER 	= new BigDecimalAdapter()
    private static final BooleanAdapter 	BOOLEAN_ADAPTER 	= new BooleanAdapter()
    private static final StringAdapter 		STRING_ADAPTER 		= new StringAdapter()
    private static final SubStringAdapter 	SUBSTRING_ADAPTER 	= new SubStringAdapter()
    private static final IntegerAdapter 	INTEGER_ADAPTER 	= new IntegerAdapter()

    public static void setaValorCampo(def objetoPai, def tagDTO, String valor) {

        // Groovy truth applies here, so a null or empty valor leaves the object untouched.
        if (objetoPai && tagDTO && valor) {

            def objeto = objetoPai

            String field = tagDTO.fieldDTO
            int indexOf = field.indexOf('.')

            // Percorre os atributos aninhados, criando as instâncias que estiverem nulas
            while(indexOf > 0) {

                String attr = field.substring(0, indexOf)

                if (!objeto."${attr}") {
                    // A missing intermediate is built from the declared type of the matching
                    // property, using that type's no-argument constructor.
                    objeto."${attr}" = objeto.metaPropertyValues.find {
                        it.name == attr
                    }.type.newInstance()
                }

                objeto = objeto."${attr}"

                field 	= field.substring(indexOf + 1)
                indexOf	= field.indexOf('.')
            }

            // If the last segment is not a property of the reached object, the value is dropped
            // without error.
            if (objeto.hasProperty(field)) {

                // Runs of two or more whitespace characters and tabs become one space before
                // trimming, so "  a   b\tc " becomes "a b c".
                String valorLimpo 	= valor.replaceAll('\\s{2,}|\\t', ' ').trim()
                ValueAdapter adapter	= null

                // Any adpter value that matches no enum entry, including null, falls through to
                // the string adapter.
                switch (tagDTO.adpter) {
                    case AdapterEnum.DATE.valor:
                        adapter = DATE_ADAPTER
                        break
                    case AdapterEnum.BIGDECIMAL.valor:
                        adapter = BIGDECIMAL_ADAPTER
                        break
                    case AdapterEnum.BOOLEAN.valor:
                        adapter = BOOLEAN_ADAPTER
                        break
                    case AdapterEnum.SUB_STRING.valor:
                        adapter = SUBSTRING_ADAPTER
                        break
                    case AdapterEnum.INTEGER.valor:
                        adapter = INTEGER_ADAPTER
                        break
                    default:
                        adapter = STRING_ADAPTER
                        break
                }

                if (adapter) {
                    // A non-empty pattern is passed to the adapter as its format, for example a
                    // date layout.
                    if (tagDTO.pattern) {
                        objeto."$field" = adapter.parse(valorLimpo, tagDTO.pattern)
                    }
                    else {
                        objeto."$field" = adapter.parse(valorLimpo)
                    }
                }
            }
        }
    }

    /**
     * Retorna o charset do arquivo
     * @param file - Arquivo para ser verificado
     * @return - retorna o conjunto de caracteres
     */
    public static String detectEncoding(File file) {

        CharsetDetector 	detector 			= new CharsetDetector()
        FileInputStream 	fileInputStream		= new FileInputStream(file)
        BufferedInputStream bufferedInputStream	= new BufferedInputStream(fileInputStream)
        String 				result 				= null

        try {

            // The stream is buffered because ICU's detector marks and resets its input while
            // sampling it.
            detector.text = bufferedInputStream

            CharsetMatch[] charsetMatches = detector.detectAll()

            if (charsetMatches.length > 0) {

                CharsetMatch charsetMatch = null

                // Verificar se é codificado em UTF-8
                CharsetMatch charsetUTF8 = charsetMatches.find{it.name == StandardCharsets.UTF_8.name()}
                // ICU confidence runs from 0 to 100, so with UTF-8 at 15 and windows-1252 at 60,
                // UTF-8 still wins.
                if (charsetUTF8?.confidence >= 10) {

                    charsetMatch = charsetUTF8

                } else {

                    // Verificar se é codificado em ISO-8859-1
                    CharsetMatch charsetISO = charsetMatches.find{it.name == StandardCharsets.ISO_8859_1.name()}
                    if (charsetISO?.confidence >= 10){

                        charsetMatch = charsetISO

                    } else {

                        // Neither preferred charset reached 10, so the first match is used, which
                        // ICU returns with the highest confidence.
                        charsetMatch = charsetMatches[0]
                    }
                }

                if (charsetMatch != null) {

                    result = charsetMatch.name
                }
            }

        } finally {
            bufferedInputStream.close()
            fileInputStream.close()
        }

        // Shift_JIS results become UTF-8, and Big5 or UTF-16LE results become ISO-8859-1; a null
        // result stays null.
        if (result in ['Shift_JIS']) {

            result = 'UTF-8'

        }
        if (result in ['Big5', 'UTF-16LE']) {

            result = 'ISO-8859-1'
        }

        return result
    }

    /**
     * Verificar se a linha está vazia ou começa com determinado caracter
     * @param line linha a ser verificada
     * @param leadingChar caracter a ser verificado
     * @return verdadeiro caso esteja vazio ou o primeiro caracter coencida com o passado
     */
    static boolean isEmptyOrLeadingWith(String line, char leadingChar) {

        // Only the line's first character is lowercased, so a lowercase leadingChar matches lines
        // starting with either case, while an uppercase one never matches.
        return line.empty || line.charAt(0).toLowerCase() == leadingChar
    }
}
