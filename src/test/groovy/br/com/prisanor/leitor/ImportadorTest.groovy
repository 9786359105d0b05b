/*
 * One test per job, each reading a small made-up file through Importador.lerNota with the Tag
 * list a caller would build.
 */
package br.com.prisanor.leitor

import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.model.dto.Tag
import br.com.prisanor.leitor.model.enumerated.AdapterEnum
import br.com.prisanor.leitor.model.enumerated.DTOEnum
import br.com.prisanor.leitor.model.enumerated.TipoRegistroEnum
import br.com.prisanor.leitor.parser.txt.TXTParser
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class ImportadorTest {

    // The DTOEnum and AdapterEnum numbers are held as Integer constants because every Tag below
    // takes classDTO and adpter as these numbers, not as the enums.
    static final Integer NFSE = DTOEnum.NFSE.valor
    static final Integer PRESTADOR = DTOEnum.PRESTADOR.valor
    static final Integer TOMADOR = DTOEnum.TOMADOR.valor
    static final Integer SERVICO = DTOEnum.SERVICO.valor
    static final Integer DECIMAL = AdapterEnum.BIGDECIMAL.valor

    // TemporaryFolder gives each test a fresh folder that is removed afterwards, so the files
    // written by arquivo never clash between tests.
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder()

    // getResource returns null for a name that is not on the test classpath, so a misspelt fixture
    // fails here with a NullPointerException before lerNota runs.
    private File recurso(String nome) {
        new File(getClass().getResource("/$nome").toURI())
    }

    // The text is written in the given charset, UTF-8 by default; leXmlComVariasRaizes writes
    // ISO-8859-1, so the charset reported by lerNota is checked for more than one encoding.
    private File arquivo(String nome, String conteudo, String charset = 'UTF-8') {
        File file = pasta.newFile(nome)
        file.setText(conteudo, charset)
        file
    }

    // Container tags such as 'nfse' have no fieldDTO, and each field tag is the container path
    // plus the element name. 'prestador.razaoSocial' is mixed case but still matches, because
    // Parser.montarMapa lower-cases every key. 'nfse.valorservicos' puts a value that sits
    // directly under nfse into a SERVICO item.
    private static List<Tag> tagsXml() {
        [new Tag(tag: 'nfse', classDTO: NFSE),
         new Tag(tag: 'nfse.numero', classDTO: NFSE, fieldDTO: 'numero'),
         new Tag(tag: 'prestador', classDTO: PRESTADOR),
         new Tag(tag: 'prestador.documento', classDTO: PRESTADOR, fieldDTO: 'CNPJouCPF'),
         new Tag(tag: 'prestador.razaoSocial', classDTO: PRESTADOR, fieldDTO: 'razaoSocial'),
         new Tag(tag: 'tomador', classDTO: TOMADOR),
         new Tag(tag: 'tomador.documento', classDTO: TOMADOR, fieldDTO: 'CNPJouCPF'),
         new Tag(tag: 'servico', classDTO: SERVICO),
         new Tag(tag: 'servico.titulo', classDTO: SERVICO, fieldDTO: 'titulo'),
         new Tag(tag: 'servico.valor', classDTO: SERVICO, fieldDTO: 'valorServicos', adpter: DECIMAL),
         new Tag(tag: 'nfse.valorservicos', classDTO: SERVICO, fieldDTO: 'valorServicos', adpter: DECIMAL)]
    }

    @Test
    void leNotasXml() {
        Resultado resultado = Importador.lerNota(recurso('notas.xml'), tagsXml())

        assertEquals('UTF-8', resultado.charset)
        // The notes are taken by position, so the test depends on lerNota keeping the order in
        // which the notes appear in the file.
        def (um, dois) = resultado.objetosImportados
        assertEquals(['1', '2'], [um.numero, dois.numero])
        assertEquals('12345678000190', um.prestador.cnpj)
        assertEquals('Alfa Serviços', um.prestador.razaoSocial)
        assertEquals('12345678909', um.tomador.cpf)
        assertEquals('98765432000110', dois.tomador.cnpj)
        assertEquals(['Consultoria', 'Suporte'], um.servicos*.titulo)
        // Groovy decimal literals are BigDecimal, and equals also compares scale, so 100.00 only
        // matches a value read with two decimal places.
        assertEquals([1234.56, 100.00], um.servicos*.valorServicos)
        assertEquals([50.00], dois.servicos*.valorServicos)
        // Element paths with no tag in the list are reported with slashes, as in
        // 'lote/nfse/observacao'.
        assertEquals(['lote', 'lote/nfse/observacao'], resultado.tagsIgnoradas)
    }

    @Test
    void leXmlComVariasRaizes() {
        // Two nfse roots side by side are not a well-formed XML document on their own, yet both
        // notes are expected back; the accented text checks that the rewrite keeps the ISO-8859-1
        // bytes.
        String conteudo = '<nfse><numero>1</numero><obs>Manutenção elétrica</obs></nfse><nfse><numero>2</numero></nfse>'
        File file = arquivo('raizes.xml', conteudo, 'ISO-8859-1')

        Resultado resultado = Importador.lerNota(file, tagsXml())

        assertEquals(['1', '2'], resultado.objetosImportados*.numero)
        // Regravado no mesmo charset em que foi lido
        assertEquals('<root>' + conteudo + '</root>', file.getText('ISO-8859-1'))
    }

    @Test
    void cancelaNotasETomadorUnico() {
        // The date tag adds a DATE adapter with a 'dd/MM/yyyy' pattern, which is the format in
        // which the cancellation dates are read.
        List<Tag> tags = tagsXml() + [
                new Tag(tag: 'cancelamento', classDTO: DTOEnum.CANCELAMENTO.valor),
                new Tag(tag: 'cancelamento.numero', classDTO: DTOEnum.CANCELAMENTO.valor, fieldDTO: 'numero'),
                new Tag(tag: 'cancelamento.motivo', classDTO: DTOEnum.CANCELAMENTO.valor, fieldDTO: 'motivo'),
                new Tag(tag: 'cancelamento.data', classDTO: DTOEnum.CANCELAMENTO.valor, fieldDTO: 'dataCancelamento',
                        adpter: AdapterEnum.DATE.valor, pattern: 'dd/MM/yyyy')]

        Resultado resultado = Importador.lerNota(recurso('cancelamento.xml'), tags)

        // 1 pelo cancelamento pendente, 2 pelo motivo, 3 pela data; o bloco com motivo antes da
        // primeira nota não interrompe a leitura
        assertEquals([true, true, true, false], resultado.objetosImportados*.cancelada)
        // '* 4' repeats the one-element list, giving four equal entries. Parser.ajustaNfse copies
        // the taker that has a cnpj or cpf to every note when the file has exactly one taker
        // block.
        assertEquals(['11222333000181'] * 4, resultado.objetosImportados*.tomador*.cnpj)
    }

    @Test
    void leTagsDinamicas() {
        // ATRIBUTO tags read attributes of the element: each child's pattern names the attribute
        // and its fieldDTO names the target field. The collect builds one child per tax type,
        // COFINS and CSLL, each holding a 'valor' tag that maps to that tax's field.
        List<Tag> tags = [
                new Tag(tag: 'nfse', classDTO: NFSE),
                new Tag(tag: 'nfse.numero', classDTO: NFSE, fieldDTO: 'numero'),
                new Tag(tag: 'emitente', classDTO: PRESTADOR, adpter: AdapterEnum.ATRIBUTO.valor, filhas: [
                        new Tag(pattern: 'documento', fieldDTO: 'CNPJouCPF'),
                        new Tag(pattern: 'nome', fieldDTO: 'razaoSocial')]),
                new Tag(tag: 'tributos', classDTO: SERVICO, filhas: [
                        new Tag(tag: 'tipo', pattern: 'ISS.*', filhas: [
                                new Tag(tag: 'valor', fieldDTO: 'valorIss', adpter: DECIMAL)])]),
                new Tag(tag: 'impostos', classDTO: SERVICO, adpter: AdapterEnum.ATRIBUTO_DINAMICO.valor, pattern: 'tipo',
                        filhas: ['COFINS': 'valorCofins', 'CSLL': 'valorCsll'].collect { tipo, campo ->
                            new Tag(tag: 'valor', pattern: tipo, filhas: [
                                    new Tag(tag: 'valor', fieldDTO: campo, adpter: DECIMAL)])
                        }),
                // Sem o atributo Unidade no arquivo
                new Tag(tag: 'valores', classDTO: SERVICO, adpter: AdapterEnum.ATRIBUTO.valor, filhas: [
                        new Tag(pattern: 'Codigo', fieldDTO: 'codigo'),
                        new Tag(pattern: 'Unidade', fieldDTO: 'unidade')])]

        // Only the first note is checked, and every tax tag is expected to write into its first
        // service item.
        def nota = Importador.lerNota(recurso('dinamicas.xml'), tags).objetosImportados[0]

        assertEquals('12345678000190', nota.prestador.cnpj)
        assertEquals('Alfa Ltda', nota.prestador.razaoSocial)
        def servico = nota.servicos[0]
        assertEquals([10.00, 3.00, 4.00], [servico.valorIss, servico.valorCofins, servico.valorCsll])
        // Unidade is missing from the file, so the field stays null instead of failing the read.
        assertEquals(['17.01', null], [servico.codigo, servico.unidade])
    }

    @Test
    void leLayoutsDeVariasCidades() {
        // Columns are counted from 0 after the ';' split, so tag '1' is the 'Nº NFS-e' column, not
        // 'Tipo de Registro'. '1.500,00' is expected as 1500.00. The second note has an 11-digit
        // CPF, which leaves cnpj null. '9;2' is a trailer line, and no third note is expected from
        // it.
        String csv = 'Tipo de Registro;Nº NFS-e;CNPJ Prestador;Valor\n2;10;12345678000190;1.500,00\n2;11;12345678909;20,00\n9;2\n'
        File arquivoCsv = arquivo('notas.csv', csv)
        Tag tagCsv = new Tag(tag: TXTParser.TAG_SAO_PAULO_SP_CSV, classDTO: NFSE, pattern: ';', filhas: [
                new Tag(tag: '1', classDTO: NFSE, fieldDTO: 'numero'),
                new Tag(tag: '2', classDTO: PRESTADOR, fieldDTO: 'CNPJouCPF'),
                new Tag(tag: '3', classDTO: SERVICO, fieldDTO: 'valorServicos', adpter: DECIMAL)])

        Resultado semTag = Importador.lerNota(arquivoCsv, tagsXml())
        assertEquals([], semTag.objetosImportados)
        assertEquals('UTF-8', semTag.charset)

        def notas = Importador.lerNota(arquivoCsv, [tagCsv]).objetosImportados
        assertEquals(['10', '11'], notas*.numero)
        assertEquals(['12345678000190', null], notas*.prestador*.cnpj)
        assertEquals([1500.00, 20.00], notas*.servicos.flatten()*.valorServicos)

        // Largura fixa (Indaiatuba): todas as linhas são notas
        Tag tagFixa = new Tag(tag: TXTParser.TAG_INDAIATUBA_SP, classDTO: NFSE, filhas: [
                new Tag(tag: '0##5', classDTO: NFSE, fieldDTO: 'numero'),
                new Tag(tag: '5##12', classDTO: TOMADOR, fieldDTO: 'razaoSocial'),
                new Tag(tag: '17##10', classDTO: SERVICO, fieldDTO: 'valorServicos', adpter: DECIMAL, pattern: '2##100')])
        // 'start##length' slices each line: '0##5' gives '00012', and '5##12' gives 'Alfa Ltda
        // ', which is expected trimmed. '17##10' gives '0000015000', expected as 150.00 under
        // '2##100', and '0000000250' is expected as 2.50.
        File fixo = arquivo('fixo.txt', '00012Alfa Ltda   0000015000\n00013Beta        0000000250\n')
        notas = Importador.lerNota(fixo, [tagFixa]).objetosImportados
        assertEquals(['00012', '00013'], notas*.numero)
        assertEquals(['Alfa Ltda', 'Beta'], notas*.tomador*.razaoSocial)
        assertEquals([150.00, 2.50], notas*.servicos.flatten()*.valorServicos)

        // Cabeçalho '1004' de São Paulo: NFS-e se a segunda linha traz a inscrição do cabeçalho
        List<Tag> tagsSp = [new Tag(tag: TXTParser.TAG_SAO_PAULO_SP_TXT_NFSE_004, classDTO: NFSE, filhas: [
                new Tag(tag: '1##8', classDTO: NFSE, fieldDTO: 'numero')]),
                            new Tag(tag: TXTParser.TAG_SAO_PAULO_SP_TXT_NFTS_004, classDTO: NFSE, filhas: [
                new Tag(tag: '1##4', classDTO: NFSE, fieldDTO: 'numero')])]
        // The header is '1004', then the 8-character inscription '12345678', padded to 28
        // characters. The detail line is '2' plus number '00000123' plus 52 spaces, so the 8
        // characters added after it start at position 61. Only those 8 characters differ between
        // the two files, and they decide whether the NFS-e child '1##8' or the NFTS child '1##4'
        // is used.
        String cabecalho = '100412345678' + '0' * 16
        String detalhe = '200000123' + ' ' * 52
        File nfse = arquivo('nfse.txt', "$cabecalho\n${detalhe}12345678\n9\n")
        File nfts = arquivo('nfts.txt', "$cabecalho\n${detalhe}87654321\n9\n")
        assertEquals(['00000123'], Importador.lerNota(nfse, tagsSp).objetosImportados*.numero)
        assertEquals(['0000'], Importador.lerNota(nfts, tagsSp).objetosImportados*.numero)
    }

    @Test
    void leBarueri() {
        // Each child is bound to a record type, which is given by the first character of the line.
        // Decimal fields also get '2##100', so twelve digits such as '000000100000' read as
        // 1000.00.
        Closure<Tag> tag = { String posicoes, TipoRegistroEnum tipo, Integer classe, String campo, Integer adpter = null ->
            new Tag(tag: posicoes, tipoRegistro: tipo, classDTO: classe, fieldDTO: campo, adpter: adpter,
                    pattern: adpter ? '2##100' : null)
        }
        def um = TipoRegistroEnum.REGISTRO_UM, dois = TipoRegistroEnum.REGISTRO_DOIS, quatro = TipoRegistroEnum.REGISTRO_QUATRO
        Tag tagPai = new Tag(tag: TXTParser.TAG_BARUERI_SP, classDTO: NFSE, filhas: [
                tag('1##14', um, PRESTADOR, 'CNPJouCPF'),
                tag('1##6', dois, NFSE, 'numero'),
                tag('7##12', dois, SERVICO, 'valorServicos', DECIMAL),
                tag('3##12', quatro, SERVICO, 'valorIr', DECIMAL),
                tag('3##12', quatro, SERVICO, 'valorPis', DECIMAL),
                tag('3##12', quatro, SERVICO, 'valorCofins', DECIMAL),
                tag('3##12', quatro, SERVICO, 'valorCsll', DECIMAL)])
        // The lines are a 41-zero header, a type-1 line with the provider CNPJ at '1##14', and
        // type-2 notes with number '1##6' and value '7##12'. Type-4 lines carry a code in
        // characters 1–2 and a value at '3##12'. The last line, '9000002', is a trailer.
        String linhas = ['0' * 41, '112345678000190', '2000001000000100000', '401000000001000', '403000000002000',
                         '2000002000000050000', '402000000000300', '404000000000400', '499000000009900', '9000002']
                .join('\n')

        def notas = Importador.lerNota(arquivo('barueri.txt', linhas), [tagPai]).objetosImportados

        assertEquals(['000001', '000002'], notas*.numero)
        // There is one type-1 line, so both notes are expected to hold the very same provider
        // object.
        assertSame(notas[0].prestador, notas[1].prestador)
        assertEquals('12345678000190', notas[0].prestador.cnpj)
        // The four type-4 tags share the same positions, and the code decides the field: 01 goes
        // to valorIr, 02 to valorPis, 03 to valorCofins and 04 to valorCsll. Code 99 is not in
        // OutrosValoresEnum, so 99.00 lands nowhere. Each type-4 line goes to the note of the
        // type-2 line before it.
        def (a, b) = notas*.servicos.flatten()
        assertEquals([1000.00, 10.00, null, 20.00, null], [a.valorServicos, a.valorIr, a.valorPis, a.valorCofins, a.valorCsll])
        assertEquals([500.00, null, 3.00, null, 4.00], [b.valorServicos, b.valorIr, b.valorPis, b.valorCofins, b.valorCsll])
    }

    @Test
    void arquivoNaoReconhecidoDevolveNull() {
        // A file that is neither XML nor a recognised text layout gives null rather than an empty
        // Resultado.
        assertNull(Importador.lerNota(arquivo('nota.pdf', 'não é xml'), tagsXml()))
    }
}
