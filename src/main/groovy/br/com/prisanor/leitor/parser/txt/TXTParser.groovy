/*
 * Reads a municipal service-invoice text file into a Resultado. lerArquivo takes the first two
 * lines through ParserFileMeta and builds a tag map from the supplied tags. It matches the header
 * against city-specific layouts to pick a TXTParserConfig, then picks a Barueri or multi-city
 * strategy and gives it both the file and the config. The result goes through ajustaNfse before
 * the stream is closed. The static helpers route a parsed value into the DTO picked by the parser
 * state's current tag, and decide which lines to skip for the São Paulo and Osasco layouts.
 */
package br.com.prisanor.leitor.parser.txt

import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.model.dto.Tag
import br.com.prisanor.leitor.model.enumerated.DTOEnum
import br.com.prisanor.leitor.parser.Parser
import br.com.prisanor.leitor.parser.ParserFileMeta
import br.com.prisanor.leitor.util.ParseUtil

public class TXTParser extends Parser implements TXTParserFactory {

    /**
     * Each constant is the key used to look up that layout's Tag in the map built by montarMapa,
     * so it must match the tag value carried by the supplied tags.
     */
    public static final String TAG_BLUMENAL_SC = 'blumenal-sc'
    public static final String TAG_SAO_PAULO_SP = 'saopaulo-sp'
    public static final String TAG_SAO_PAULO_SP_CSV = 'saopaulo-sp-csv'
    public static final String TAG_SAO_PAULO_SP_TXT = 'saopaulo-sp-txt'
    public static final String TAG_SAO_PAULO_SP_TXT_NFTS_004 = 'saopaulo-sp-txt-nfts-004'
    public static final String TAG_SAO_PAULO_SP_TXT_NFSE_004 = 'saopaulo-sp-txt-nfse-004'
    public static final String TAG_BARUERI_SP = 'barueri-sp'
    public static final String TAG_OSASCO_SP = 'osasco-sp'
    public static final String TAG_INDAIATUBA_SP = 'indaiatuba-sp'
    public static final String TAG_INDAIATUBA_SP_02 = 'indaiatuba-sp-02'
    public static final String TAG_SANTANA_DO_PARNAIBA_SP_CSV = 'santanadoparnaiba-sp-csv'
    public static final String TAG_BERNARDINO_DE_CAMPOS_SP = 'bernardinodecampos-sp-csv'
    public static final String TAG_SANTANA_DO_PARNAIBA_SP_TXT = 'santanadoparnaiba-sp-txt'
    public static final String TAG_BOM_JESUS_DOS_PERDOES_SP_TXT = "bomjesusdosperdoes-sp-txt"

    @Override
    public Resultado lerArquivo(File file, List<Tag> todasTags) {
        ParserFileMeta fileMeta = new ParserFileMeta(file)
        try {
            // The header and second line are read only to choose the layout; the same fileMeta is then
            // handed to the strategy, which reads the records.
            String headerLine = fileMeta.lineAndReset
            String secondLine = fileMeta.secondLineAndReset
            // A key absent from the map yields a null Tag in the config instead of an error.
            Map mapa = montarMapa(todasTags)
            TXTParserConfig config = getParserConfig(headerLine, secondLine, mapa)
            TXTParserStrategy parserStrategy = getParserStrategy(config)

            Resultado resultado = parserStrategy.processarLinhas(fileMeta, config)

            // Runs on the strategy's result before the stream is closed, after all lines have been
            // processed.
            ajustaNfse(resultado)

            return resultado
        } finally {
            // Fecha a stream
            fileMeta.closeStream()
        }
    }

    /**
     * Obtém a estratégia de processamento do tipo de TXT informado.
     * @param parserConfig a configuração do parser
     * @return a estratégia de processamento do tipo de TXT informado
     */
    public TXTParserStrategy getParserStrategy(TXTParserConfig parserConfig) {
        TXTParserStrategy strategy = null

        // Groovy's in with a String operand is an exact string match, so only a parent tag equal
        // to 'barueri-sp' selects Barueri. A null tagPai gives a null tag, which fails the match
        // and falls to the multi-city strategy.
        if (parserConfig.tagPai?.tag in TAG_BARUERI_SP) {
            strategy = new TXTParserBarueri()
        } else {
            strategy = new TXTParserMultiplasCidades()
        }

        return strategy
    }

    /**
     * Obtém a configuração do parser a partir da primeira linha do arquivo.
     * @param headerLine a primeira linha do arquivo
     * @param secondLine a segunda linha do arquivo
     * @param mapa os dados do cachê
     * @return a configuração do parser
     */
    public TXTParserConfig getParserConfig(String headerLine, String secondLine, Map<String, Tag> mapa) {
        // The branches are tested in order and the first match wins. A 41-char header only reaches
        // Barueri after failing the 35/28-length, leading 'h' and prefix tests.
        TXTParserConfig config = null

        // Blumenal SC (35 chars)
        if (headerLine.length() == 35) {
            config = new TXTParserConfig(mapa[TAG_BLUMENAL_SC], 1, true)

            // São Paulo SP (28 chars, porém diferentes das Nfts e Nfs-e)
        } else if (headerLine.length() == 28 && headerLine.substring(0, 4) != '1004') {
            config = new TXTParserConfig(mapa[TAG_SAO_PAULO_SP], 1, true)

            // São Paulo SP (28 chars), considerando Nfts e Nfs-e
        } else if (headerLine.length() == 28 && headerLine.substring(0, 4) == '1004') {
            config = verificarNftsNfseSP(headerLine, secondLine, mapa)

            // Osasco SP (começa com a letra "h")
        } else if (headerLine.charAt(0).toLowerCase() == ('h' as char)) {
            config = new TXTParserConfig(mapa[TAG_OSASCO_SP], 1, true)

            // Santana do Parnaíba SP CSV (cabeçalho específico)
        } else if (headerLine.startsWith("NF-e;Referência;Emissão;")) {
            config = new TXTParserConfig(mapa[TAG_SANTANA_DO_PARNAIBA_SP_CSV], 1, true)

            // Bernardino de Campos SP (1482 chars)
        } else if (headerLine.length() == 1482) {
            config = new TXTParserConfig(mapa[TAG_BERNARDINO_DE_CAMPOS_SP], 1, true)

            // Santana do Parnaíba SP TXT (cabeçalho específico)
        } else if (headerLine.startsWith("NF-e    Referência      Emissão   Tipo_Op")) {
            config = new TXTParserConfig(mapa[TAG_SANTANA_DO_PARNAIBA_SP_TXT], 1, false)

            // Bom Jesus dos Perdões SP TXT (1709 chars)
        } else if (headerLine.length() == 1709) {
            config = new TXTParserConfig(mapa[TAG_BOM_JESUS_DOS_PERDOES_SP_TXT], 0, false)

            // São Paulo SP CSV
        } else if (headerLine.startsWith("Tipo de Registro;Nº NFS-e;")) {
            config = new TXTParserConfig(mapa[TAG_SAO_PAULO_SP_CSV], 1, true)

            // São Paulo SP TXT
        } else if (headerLine.startsWith("Tipo de Registro\tNº NFS-e\t")) {
            config = new TXTParserConfig(mapa[TAG_SAO_PAULO_SP_TXT], 1, true)

            // Barueri SP
        } else if (headerLine.length() == 41) {
            config = new TXTParserConfig(mapa[TAG_BARUERI_SP], 0, true)

            // Indaiatuba-sp-02 (54 separadores "|")
        } else if (headerLine.replaceAll("[^|]", "").length() == 54) {
            config = new TXTParserConfig(mapa[TAG_INDAIATUBA_SP_02], 0, false)

            // Indaiatuba SP (padrão)
        } else {
            config = new TXTParserConfig(mapa[TAG_INDAIATUBA_SP], 0, false)
        }

        return config
    }

    /**
     * Verifica se o arquivo é uma Nfts ou Nfse de São Paulo SP.
     * Para poder ser considerado Nfse de São Paulo SP, a segunda linha do arquivo deverá conter a inscrição municipal
     * informada no cabeçalho.
     * @param headerLine a primeira linha do arquivo
     * @param secondLine a segunda linha do arquivo (cabeçalho da Nfts ou Nfse)
     * @param mapa os dados do cachê
     * @return a configuração do parser
     */
    protected static TXTParserConfig verificarNftsNfseSP(String headerLine, String secondLine, Map<String, Tag> mapa) {
        // Takes the eight characters after the '1004' prefix, e.g. header "100412345678…" gives
        // "12345678".
        String inscricaoMunicipal = headerLine.substring(4, 12)
        String checkInscricaoMunicipal = null
        String checkInscricaoMunicipalTomador = null

        // The length guards keep the substring calls in range. A null or short second line leaves
        // the checks null, equals returns false, and the file ends up as Nfts 004.
        if (!Objects.isNull(secondLine) && secondLine.size() >= 69) {
            checkInscricaoMunicipal = secondLine.substring(61, 69)
            if (secondLine.size() >= 540) {
                checkInscricaoMunicipalTomador = secondLine.substring(532, 540)
            }
        }

        TXTParserConfig resultado = null

        // The provider position (indices 61 to 68) is checked before the taker position (532 to
        // 539). If the second line holds "12345678" at index 61, the file is read as Nfs-e 004,
        // whatever sits at 532.
        if (inscricaoMunicipal.equals(checkInscricaoMunicipal)) {
            resultado = new TXTParserConfig(mapa[TAG_SAO_PAULO_SP_TXT_NFSE_004], 1, true)

        } else if (inscricaoMunicipal.equals(checkInscricaoMunicipalTomador)) {
            resultado = new TXTParserConfig(mapa[TAG_SAO_PAULO_SP], 1, true)

        } else {
            resultado = new TXTParserConfig(mapa[TAG_SAO_PAULO_SP_TXT_NFTS_004], 1, true)
        }

        return resultado
    }

    /**
     * Seta o valor do campo a partir das informações contidas no estado do parser.
     * @param state o estado do parser
     * @param valor o valor que será atribuido ao campo
     */
    protected static void setaValorCampo(TXTParserState state, String valor) {
        // Groovy truth makes this return without action when the state has no current tag, or when
        // the value is null or empty.
        if (!state.tagDTO || !valor) return

        // Each class value picks the object under construction that receives the value: the
        // invoice, provider, taker or service item. A class matching none of the four cases is
        // ignored.
        switch (state.tagDTO.classDTO) {
            case DTOEnum.NFSE.valor:
                ParseUtil.setaValorCampo(state.objetoAtual, state.tagDTO, valor)
                break
            case DTOEnum.PRESTADOR.valor:
                ParseUtil.setaValorCampo(state.prestadorAtual, state.tagDTO, valor)
                break
            case DTOEnum.TOMADOR.valor:
                ParseUtil.setaValorCampo(state.tomadorAtual, state.tagDTO, valor)
                break
            case DTOEnum.SERVICO.valor:
                ParseUtil.setaValorCampo(state.itemAtual, state.tagDTO, valor)
                break
        }
    }

    /**
     * Informa se a linha atual deverá ser ignorada (São Paulo SP).
     * @param config a configuração do parser
     * @param line a linha atual a ser lida
     * @return <code>true</code> se a linha atual deverá ser ignorada; caso contrário, <code>false</code>
     */
    protected static boolean isIgnorarTagSaoPauloSp(TXTParserConfig config, String line) {
        // Applies only to the three São Paulo tags checked here; the São Paulo CSV and TXT tags
        // never skip lines through this test. For those three, a line is skipped when ParseUtil
        // reports it empty or starting with '9'.
        return ((config.tagPai.tag == TAG_SAO_PAULO_SP || config.tagPai.tag == TAG_SAO_PAULO_SP_TXT_NFTS_004)
                || config.tagPai.tag == TAG_SAO_PAULO_SP_TXT_NFSE_004)
                && ParseUtil.isEmptyOrLeadingWith(line, '9' as char)
    }

    /**
     * Informa se a linha atual deverá ser ignorada (Osasco SP).
     * @param config a configuração do parser
     * @param line a linha atual a ser lida
     * @return <code>true</code> se a linha atual deverá ser ignorada; caso contrário, <code>false</code>
     */
    protected static boolean isIgnorarTagOsascoSp(TXTParserConfig config, String line) {
        // Skips empty lines or lines starting with lowercase 't', but only when the config's
        // parent tag is Osasco.
        return (config.tagPai.tag == TAG_OSASCO_SP && ParseUtil.isEmptyOrLeadingWith(line, 't' as char))
    }
}
