/*
 * Maps text to Boolean, either by the standard parse or by a regex match on the upper-cased value.
 */
package br.com.prisanor.leitor.model.adpter

class BooleanAdapter implements ValueAdapter<Boolean> {

    @Override
    Boolean parse(String value) {
        return Boolean.parseBoolean(value)
    }

    @Override
    Boolean parse(String value, String pattern) {
        // Null or empty values give false, and the whole value must match.
        return value && (value.toUpperCase() ==~ /$pattern/)
    }
}
