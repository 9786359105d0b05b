/*
 * Builds a parse config from a file's first two lines and tags, then a parser strategy from that
 * config.
 */
package br.com.prisanor.leitor.parser.txt

import br.com.prisanor.leitor.model.dto.Tag

public interface TXTParserFactory {

    TXTParserStrategy getParserStrategy(TXTParserConfig parserConfig)

    TXTParserConfig getParserConfig(String primeiraLinha, String segundaLinha, Map<String, Tag> mapa)

}
