/*
 * Describes one tag as a tree node whose children sit in filhas, with Serializable carrying over
 * to nested Tags and enum fields.
 */
package br.com.prisanor.leitor.model.dto

import br.com.prisanor.leitor.model.enumerated.OutrosValoresEnum
import br.com.prisanor.leitor.model.enumerated.TipoRegistroEnum

class Tag implements Serializable {

    String tag

    Integer parents

    Integer adpter

    String pattern

    Integer classDTO

    String fieldDTO

    List<Tag> filhas
    TipoRegistroEnum tipoRegistro
    OutrosValoresEnum outrosValores

}
