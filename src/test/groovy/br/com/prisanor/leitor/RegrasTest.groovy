/*
 * Tests of the rules the reading jobs rest on: ParseUtil.setaValorCampo and detectEncoding,
 * Pessoa.setCNPJouCPF and getTelefoneFmt, and the layout choice of TXTParser.getParserConfig.
 */
package br.com.prisanor.leitor

import br.com.prisanor.leitor.model.dto.Cancelamento
import br.com.prisanor.leitor.model.dto.NotaFiscalServico
import br.com.prisanor.leitor.model.dto.Prestador
import br.com.prisanor.leitor.model.dto.Servico
import br.com.prisanor.leitor.model.dto.Tag
import br.com.prisanor.leitor.model.dto.Tomador
import br.com.prisanor.leitor.model.enumerated.AdapterEnum
import br.com.prisanor.leitor.parser.txt.TXTParser
import br.com.prisanor.leitor.parser.txt.TXTParserConfig
import br.com.prisanor.leitor.util.ParseUtil
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class RegrasTest {

    // Each detectEncoding case writes its own file here, named after the charset it uses.
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder()

    // The Tag carries only what setaValorCampo reads: the field path, the adapter number and the
    // pattern. Omitted arguments stay null, so no adapter is applied.
    private static void seta(def objeto, String campo, String valor, AdapterEnum adpter = null, String pattern = null) {
        ParseUtil.setaValorCampo(objeto, new Tag(fieldDTO: campo, adpter: adpter?.valor, pattern: pattern), valor)
    }

    @Test
    void setaValorCampoSegueCaminhoEAdaptador() {
        Prestador prestador = new Prestador()
        // A new Prestador has no endereco, so the dotted path is expected to create endereco,
        // municipio and estado on the way to sigla.
        seta(prestador, 'endereco.municipio.estado.sigla', 'SP')
        // An unknown field is expected to be skipped without an exception, and the empty text on
        // the next line leaves razaoSocial null.
        seta(prestador, 'naoExiste', 'x')
        seta(prestador, 'razaoSocial', '')
        // Even with no adapter, the text is cleaned: runs of spaces and tabs become one space and
        // the ends are trimmed, giving 'Alfa Ltda'.
        seta(prestador, 'nome', '  Alfa   Ltda\t ')
        // Without an adapter, the pattern is a regex of characters to remove, so '(11) 9999-8888'
        // becomes '1199998888'. On the next line, the INTEGER adapter turns non-numeric 'abc' into
        // 0.
        seta(prestador, 'telefone', '(11) 9999-8888', null, '[^0-9]')
        seta(prestador, 'indicadorCpfCnpj', 'abc', AdapterEnum.INTEGER)
        assertEquals('SP', prestador.endereco.municipio.estado.sigla)
        assertNull(prestador.razaoSocial)
        assertEquals(['Alfa Ltda', '1199998888', 0], [prestador.nome, prestador.telefone, prestador.indicadorCpfCnpj])

        Cancelamento comBarra = new Cancelamento(), comHifen = new Cancelamento()
        // '##' separates alternative date formats, so both spellings give the same date.
        // GregorianCalendar months start at 0, so 0 is January.
        seta(comBarra, 'dataCancelamento', '15/01/2024', AdapterEnum.DATE, 'dd/MM/yyyy##yyyy-MM-dd')
        seta(comHifen, 'dataCancelamento', '2024-01-15', AdapterEnum.DATE, 'dd/MM/yyyy##yyyy-MM-dd')
        assertEquals(new GregorianCalendar(2024, 0, 15).time, comBarra.dataCancelamento)
        assertEquals(comBarra.dataCancelamento, comHifen.dataCancelamento)

        Servico servico = new Servico()
        // '000000012345' under '2##100' is 12345 / 100 = 123.45. With no pattern, '1.234,56' is
        // read in Brazilian form as 1234.56.
        seta(servico, 'valorServicos', '000000012345', AdapterEnum.BIGDECIMAL, '2##100')
        seta(servico, 'valorIss', '1.234,56', AdapterEnum.BIGDECIMAL)
        seta(servico, 'issRetido', 'sim', AdapterEnum.BOOLEAN, 'S|SIM')
        // Expected results: 'Cod: 12-3;fim' with 'Cod: ##;##-' gives '123'. 'Nome: Joao' has no
        // ';', so it gives an empty string. 'HORA;fim' has no 'Un: ' prefix, so it gives 'HORA'.
        seta(servico, 'codigo', 'Cod: 12-3;fim', AdapterEnum.SUB_STRING, 'Cod: ##;##-')
        seta(servico, 'titulo', 'Nome: Joao', AdapterEnum.SUB_STRING, 'Nome: ##;')
        seta(servico, 'unidade', 'HORA;fim', AdapterEnum.SUB_STRING, 'Un: ##;')
        assertEquals([123.45, 1234.56], [servico.valorServicos, servico.valorIss])
        assertEquals([true, '123', '', 'HORA'], [servico.issRetido, servico.codigo, servico.titulo, servico.unidade])

        NotaFiscalServico nota = new NotaFiscalServico()
        seta(nota, 'cancelada', 'nao', AdapterEnum.BOOLEAN, 'S|SIM')
        assertFalse(nota.cancelada)
    }

    @Test
    void detectEncodingLeAcentos() {
        // The text is repeated three times so that the file holds many accented characters. Each
        // file is written in one charset and must read back unchanged in the charset that
        // detectEncoding returns.
        String texto = 'Razão social da prestação de serviços: São João, número da nota fiscal eletrônica ' * 3
        ['UTF-8', 'ISO-8859-1'].each { charset ->
            File file = pasta.newFile(charset)
            file.setText(texto, charset)
            assertEquals(texto, file.getText(ParseUtil.detectEncoding(file)))
        }
    }

    @Test
    void pessoaSeparaDocumentoETelefone() {
        Tomador cnpj = new Tomador(), imCnpj = new Tomador(), imCpf = new Tomador(), cpf = new Tomador()
        // After the digits are stripped, 14 digits are a CNPJ (indicator 2) and 11 are a CPF
        // (indicator 1). A 19-digit value splits into a 5-digit municipal inscription plus a CNPJ,
        // and a 16-digit value into 5 digits plus a CPF. cnpjCpf keeps the formatted text.
        cnpj.CNPJouCPF = '12.345.678/0001-90'
        imCnpj.CNPJouCPF = '1234512345678000190'
        imCpf.CNPJouCPF = '1234512345678909'
        cpf.CNPJouCPF = '123.456.789-09'
        assertEquals([2, '12345678000190', null], [cnpj.indicadorCpfCnpj, cnpj.cnpj, cnpj.cpf])
        assertEquals('12.345.678/0001-90', cnpj.cnpjCpf)
        assertEquals([2, '12345', '12345678000190'], [imCnpj.indicadorCpfCnpj, imCnpj.inscricaoMunicipal, imCnpj.cnpj])
        assertEquals([1, '12345', '12345678909'], [imCpf.indicadorCpfCnpj, imCpf.inscricaoMunicipal, imCpf.cpf])
        assertEquals([1, null, '12345678909'], [cpf.indicadorCpfCnpj, cpf.inscricaoMunicipal, cpf.cpf])

        Tomador vazio = new Tomador()
        // Blank input leaves cnpjCpf null. telefoneFmt is null with no telefone, and a dddTelefone
        // is placed before the number.
        vazio.CNPJouCPF = ' '
        assertNull(vazio.cnpjCpf)

        assertNull(vazio.telefoneFmt)
        assertEquals('99998888', new Tomador(telefone: '99998888').telefoneFmt)
        assertEquals('1199998888', new Tomador(dddTelefone: '11', telefone: '99998888').telefoneFmt)
    }

    @Test
    void getParserConfigEscolheLayoutPelaPrimeiraLinha() {
        // Every static TAG_ field of TXTParser is read by reflection and keyed by its own value,
        // so getParserConfig finds a Tag for any layout it picks.
        Map<String, Tag> mapa = TXTParser.declaredFields.findAll { it.name.startsWith('TAG_') }
                .collectEntries { [(it.get(null)): new Tag(tag: it.get(null))] }
        String tomador = '2' + ' ' * 531 + '12345678'
        // Each key is the first and second line of a file. Each value is the expected layout tag,
        // the index of the first data line, and whether the last line is skipped. Most cases turn
        // only on line length or a leading marker, such as 35, 1482 and 1709 characters, 'H;', or
        // a tab header.
        Map<List<String>, List> casos = [
                [('x' * 35), '']                                        : [TXTParser.TAG_BLUMENAL_SC, 1, true],
                [('2' * 28), '']                                        : [TXTParser.TAG_SAO_PAULO_SP, 1, true],
                [('100412345678' + ' ' * 16), tomador]                  : [TXTParser.TAG_SAO_PAULO_SP, 1, true],
                ['H;cabecalho', '']                                     : [TXTParser.TAG_OSASCO_SP, 1, true],
                ['NF-e;Referência;Emissão;Valor', '']                   : [TXTParser.TAG_SANTANA_DO_PARNAIBA_SP_CSV, 1, true],
                [('x' * 1482), '']                                      : [TXTParser.TAG_BERNARDINO_DE_CAMPOS_SP, 1, true],
                ['NF-e    Referência      Emissão   Tipo_Op', '']       : [TXTParser.TAG_SANTANA_DO_PARNAIBA_SP_TXT, 1, false],
                [('x' * 1709), '']                                      : [TXTParser.TAG_BOM_JESUS_DOS_PERDOES_SP_TXT, 0, false],
                ['Tipo de Registro\tNº NFS-e\tValor', '']               : [TXTParser.TAG_SAO_PAULO_SP_TXT, 1, true],
                [('|' * 54), '']                                        : [TXTParser.TAG_INDAIATUBA_SP_02, 0, false]]

        casos.each { linhas, esperado ->
            TXTParserConfig config = new TXTParser().getParserConfig(linhas[0], linhas[1], mapa)
            assertEquals(esperado, [config.tagPai.tag, config.linhaInicial, config.ignorarUltimaLinha])
        }
    }
}
