/*
 * Holds the mutable state shared while TXT lines are parsed: the current object, item, prestador
 * and tomador being filled, the record type, tag iteration and the split line.
 */
package br.com.prisanor.leitor.parser.txt

import br.com.prisanor.leitor.model.dto.Basic
import br.com.prisanor.leitor.model.dto.BasicItem
import br.com.prisanor.leitor.model.dto.Prestador
import br.com.prisanor.leitor.model.dto.Tag
import br.com.prisanor.leitor.model.dto.Tomador
import br.com.prisanor.leitor.model.enumerated.TipoRegistroEnum

class TXTParserState {
    Basic objetoAtual
    BasicItem itemAtual
    Prestador prestadorAtual
    Tomador tomadorAtual
    TipoRegistroEnum tipoRegistroLinha
    boolean fimTags = false
    Iterator<Tag> iteratorTag
    List<String> linhaSplit
    Tag tagDTO
    Integer index = 0
}
