/*
 * Converts raw text into a typed value, optionally guided by a pattern.
 */
package br.com.prisanor.leitor.model.adpter

interface ValueAdapter<T> {

        T parse(String value)
        T parse(String value, String padrao)
}
