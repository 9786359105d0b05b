/*
 * Exemplo de chamada: monta as tags de um layout XML e de um layout TXT (São Paulo, separado por
 * tabulação), lê o arquivo informado com Importador.lerNota e imprime o que foi lido.
 * Uso: mvn -B -q compile exec:java -Dexec.args="exemplo/LerNota.groovy exemplo/notas.xml"
 */
import br.com.prisanor.leitor.Importador
import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.model.dto.Tag
import br.com.prisanor.leitor.model.enumerated.AdapterEnum
import br.com.prisanor.leitor.model.enumerated.DTOEnum
import br.com.prisanor.leitor.parser.txt.TXTParser

Integer nfse = DTOEnum.NFSE.valor
Integer prestador = DTOEnum.PRESTADOR.valor
Integer tomador = DTOEnum.TOMADOR.valor
Integer servico = DTOEnum.SERVICO.valor

List<Tag> tags = [
        // Layout XML: contêineres sem fieldDTO e campos pelo caminho das tags
        new Tag(tag: 'nfse', classDTO: nfse),
        new Tag(tag: 'nfse.numero', classDTO: nfse, fieldDTO: 'numero'),
        new Tag(tag: 'prestador', classDTO: prestador),
        new Tag(tag: 'prestador.documento', classDTO: prestador, fieldDTO: 'CNPJouCPF'),
        new Tag(tag: 'prestador.razaosocial', classDTO: prestador, fieldDTO: 'razaoSocial'),
        new Tag(tag: 'tomador', classDTO: tomador),
        new Tag(tag: 'tomador.documento', classDTO: tomador, fieldDTO: 'CNPJouCPF'),
        new Tag(tag: 'tomador.razaosocial', classDTO: tomador, fieldDTO: 'razaoSocial'),
        new Tag(tag: 'servico', classDTO: servico),
        new Tag(tag: 'servico.titulo', classDTO: servico, fieldDTO: 'titulo'),
        new Tag(tag: 'servico.valor', classDTO: servico, fieldDTO: 'valorServicos', adpter: AdapterEnum.BIGDECIMAL.valor),
        // Layout TXT: a tag pai separa a linha pelo pattern e cada filha indica a coluna
        new Tag(tag: TXTParser.TAG_SAO_PAULO_SP_TXT, classDTO: nfse, pattern: '\t', filhas: [
                new Tag(tag: '1', classDTO: nfse, fieldDTO: 'numero'),
                new Tag(tag: '2', classDTO: prestador, fieldDTO: 'CNPJouCPF'),
                new Tag(tag: '3', classDTO: prestador, fieldDTO: 'razaoSocial'),
                new Tag(tag: '4', classDTO: tomador, fieldDTO: 'CNPJouCPF'),
                new Tag(tag: '5', classDTO: tomador, fieldDTO: 'razaoSocial'),
                new Tag(tag: '6', classDTO: servico, fieldDTO: 'valorServicos', adpter: AdapterEnum.BIGDECIMAL.valor)
        ])
]

Resultado resultado = Importador.lerNota(new File(args[0]), tags)

if (resultado == null) {
    println 'Arquivo não reconhecido'
    return
}

println "charset: ${resultado.charset}"
resultado.objetosImportados.each { nota ->
    println "nota ${nota.numero} cancelada=${nota.cancelada}"
    println "  prestador: ${nota.prestador?.cnpj ?: nota.prestador?.cpf} ${nota.prestador?.razaoSocial}"
    println "  tomador: ${nota.tomador?.cnpj ?: nota.tomador?.cpf} ${nota.tomador?.razaoSocial}"
    nota.servicos.each { item ->
        println "  servico: ${item.properties.findAll { it.key != 'class' && it.value != null }}"
    }
}
println "tagsIgnoradas: ${resultado.tagsIgnoradas}"
