/*
 * Reads an XML service-invoice file as a stream of StAX events and fills invoice, service item,
 * provider, taker and cancellation DTOs according to a configured list of Tag mappings. lerArquivo
 * keeps a stack of element names and matches each opening element against the tag map by its
 * longest matching path suffix. It then hands the element to lerValor for simple fields or
 * container starts, to lerTagsDinamicas for mapped subtrees, and to leAtributo for
 * attribute-mapped values. The objects being filled live in instance fields shared by all these
 * methods, and only the counters and flags are reset at each call. On closing elements,
 * setaValorPai attaches the finished item to the invoice and the invoice to the result, and after
 * the stream ajustaNfse completes the result with the counts and pending cancellations.
 */
package br.com.prisanor.leitor.parser.xml

import br.com.projetusinformatica.novelty2.commons.utility.TextUtil
import br.com.prisanor.leitor.model.dto.Basic
import br.com.prisanor.leitor.model.dto.BasicItem
import br.com.prisanor.leitor.model.dto.Cancelamento
import br.com.prisanor.leitor.model.dto.NotaFiscalServico
import br.com.prisanor.leitor.model.dto.Prestador
import br.com.prisanor.leitor.model.dto.Resultado
import br.com.prisanor.leitor.model.dto.Servico
import br.com.prisanor.leitor.model.dto.Tag
import br.com.prisanor.leitor.model.dto.Tomador
import br.com.prisanor.leitor.model.enumerated.AdapterEnum
import br.com.prisanor.leitor.model.enumerated.DTOEnum
import br.com.prisanor.leitor.parser.Parser
import br.com.prisanor.leitor.util.ParseUtil

import javax.xml.namespace.QName
import javax.xml.stream.XMLEventReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.events.EndElement
import javax.xml.stream.events.StartElement
import javax.xml.stream.events.XMLEvent

class XMLParser extends Parser {

    /**
     * A fieldDTO equal to this marks a tag whose value is dropped: setaValor returns at once and
     * setaValorFilho creates no object for it.
     */
    public static final String DESCARTE = "f1"

    /**
     * Invoice currently being filled; a new NotaFiscalServico replaces it each time an NFSE
     * container tag opens.
     */
    private Basic objetoAtual
    private BasicItem itemAtual
    private Prestador prestadorAtual
    /**
     * Provider of the first invoice, shared by later invoices whose current provider has the same
     * CNPJ.
     */
    private Prestador prestadorGlobal
    private Tomador tomadorAtual
    private Cancelamento cancelamentoAtual
    /**
     * Counted once per PRESTADOR or TOMADOR container opened, and handed to ajustaNfse after
     * reading.
     */
    private int quantidadePrestadores = 0
    private int quantidadeTomadores = 0
    /**
     * True while a SERVICO container is open, so the closing NFSE tag does not add the item again
     * and the next SERVICO container starts a fresh Servico.
     */
    private boolean possuiTagInicioItem = false
    /**
     * Set when a text value is read into a field; setaValorPai adds the invoice to the result only
     * when it is true.
     */
    private boolean alterouObjetoAtual = false
    private boolean objetoAtualEraNull

    //controla a nova leitura de events, para não perder algum event que indica que uma tag externa foi encontrada.
    private boolean avancarTag = true

    @Override
    Resultado lerArquivo(File file, List<Tag> tags) {
        // The map is keyed by element names joined with ".", the form getTag looks up.
        Map mapa = montarMapa(tags)

        Resultado resultado = new Resultado()
        List cancelamentos = []

        quantidadePrestadores = 0
        quantidadeTomadores = 0
        possuiTagInicioItem = false
        alterouObjetoAtual = false
        objetoAtualEraNull = false

        // The detected charset is stored on the result and used to open the reader, so text is
        // decoded with the file's own encoding.
        resultado.charset = ParseUtil.detectEncoding(file)

        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance()

        // With namespaces off, prefixed names such as "ns:Valor" reach getKeyFmt whole, and it
        // strips the prefix itself.
        xmlInputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false)
        // Coalescing delivers each text node as a single Characters event, which lerValor relies
        // on when it reads only one event for a value.
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, true)
        // não resolve entidades externas declaradas no xml
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)

        InputStreamReader inputStreamReader = initStreamEntrada(file, resultado.charset)

        try {

            avancarTag = true

            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(inputStreamReader)

            List keys = new LinkedList()
            XMLEvent nextEvent = null

            while(xmlEventReader.hasNext()){

                // When lerValor met a start element instead of text, that event is already in
                // nextEvent, so it is processed here instead of being skipped.
                if(avancarTag){
                    nextEvent = xmlEventReader.nextEvent()
                }else {
                    avancarTag = true
                }

                if (nextEvent.startElement) {
                    StartElement startElement = nextEvent.asStartElement()
                    def key = getKeyFmt(startElement.name.localPart)
                    // The key is pushed before the lookup so the path given to getTag ends with
                    // this element.
                    keys << key
                    Tag tagDTO = getTag(keys, mapa)
                    if(tagDTO) {

                        if (tagDTO.filhas) {
                            nextEvent = lerTagsDinamicas(tagDTO, xmlEventReader, nextEvent, keys)
                        } else {
                            nextEvent = lerValor(tagDTO, xmlEventReader, nextEvent)
                        }

                        leAtributo(tagDTO, startElement)

                    }else {
                        // Unmapped paths are recorded with "/" separators; duplicates are removed
                        // once reading ends.
                        resultado.tagsIgnoradas << keys.join("/")
                    }
                }

                // This is not an else branch, because the helpers above may return an end element
                // they consumed, which must still be handled in this same pass.
                if (nextEvent.endElement) {

                    // The lookup happens before the pop, so it matches the tag that is closing.
                    Tag tagDTO = getTag(keys, mapa)

                    EndElement endElement = nextEvent.asEndElement()
                    String key = getKeyFmt(endElement.name.localPart)

                    // The stack is popped only when the closing name equals the top entry; any
                    // other end event leaves it unchanged.
                    if (key == keys.last) {
                        keys.removeLast()
                    }

                    // Only container tags, which have no fieldDTO, trigger attachment to the
                    // parent.
                    if (tagDTO && objetoAtual && !tagDTO.fieldDTO) {
                        setaValorPai(tagDTO, possuiTagInicioItem, resultado, alterouObjetoAtual, cancelamentos)
                    }

                    //verifica se existe itens e trata caso estejam em tags com filhas
                    if (itemAtual instanceof Servico) {
                        // Any closing element while the item is a Servico clears the flag, so the
                        // closing NFSE tag can add that item through podeAddServico.
                        possuiTagInicioItem = false
                    }
                }

            }
        }finally {
            inputStreamReader.close()
        }

        ajustaNfse(resultado, quantidadeTomadores, quantidadePrestadores, cancelamentos)

        resultado.tagsIgnoradas = resultado.tagsIgnoradas.unique()

        resultado
    }

    /**
     * The boolean parameters shadow the fields of the same name; lerArquivo passes the field
     * values at the moment the tag closes.
     */
    private def setaValorPai(Tag tagDTO, boolean possuiTagInicioItem, Resultado resultado,
                             boolean alterouObjetoAtual, List<Cancelamento> cancelamentos ) {

        switch (tagDTO.classDTO) {

            case DTOEnum.NFSE.valor:

                // The item is added here only when no SERVICO container is open; the invoice is
                // added once, and only if some field value was read into it.
                if (!possuiTagInicioItem && podeAddServico(itemAtual, objetoAtual)) {
                    objetoAtual.servicos << itemAtual
                }

                if (!resultado.objetosImportados.contains(objetoAtual) && alterouObjetoAtual) {
                    resultado.objetosImportados << objetoAtual
                }
                break

            case DTOEnum.SERVICO.valor:
                if (podeAddServico(itemAtual, objetoAtual)) {
                    objetoAtual.servicos << itemAtual
                }
                break

            case DTOEnum.CANCELAMENTO.valor:
                if (cancelamentoAtual) {
                    // If a reason is given without a number, or a cancellation date is present,
                    // the current invoice is marked cancelled at once. Otherwise the cancellation
                    // is queued for ajustaNfse; for example, number "123" with no date is queued.
                    if ((!TextUtil.isEmpty(cancelamentoAtual.motivo) && TextUtil.isEmpty(cancelamentoAtual.numero))
                            || !TextUtil.isEmpty(cancelamentoAtual.dataCancelamento)) {
                        if (objetoAtual && objetoAtual instanceof NotaFiscalServico) {
                            objetoAtual.cancelada = true
                        }
                    } else {
                        if (!cancelamentos.contains(cancelamentoAtual)) {
                            cancelamentos << cancelamentoAtual
                        }
                    }

                }

                break

        }
    }
    /**
     * The child Tag's pattern names the attribute to read. The child inherits the parent's
     * classDTO so that setaValor routes it to the same DTO, and a missing attribute yields null.
     */
    private def leAtributo(Tag tagDTO, StartElement startElement) {

        if(tagDTO.adpter == AdapterEnum.ATRIBUTO.valor){
            tagDTO.filhas.each { Tag filha ->
                filha.classDTO = tagDTO.classDTO
                def atributo = startElement.getAttributeByName(new QName(filha.pattern))?.value
                setaValor(filha, atributo)
            }
        }
    }

    /**
     * A field tag reads exactly one more event: text is stored, and a start element is replayed by
     * lerArquivo. Any other event, such as the end of an empty tag, is returned for lerArquivo to
     * handle. Container tags instead create their target object.
     */
    private XMLEvent lerValor(Tag tagDTO, XMLEventReader xmlEventReader, XMLEvent nextEvent) {

        if(tagDTO.fieldDTO){
            nextEvent = xmlEventReader.nextEvent()
            if(nextEvent.characters){
                alterouObjetoAtual = true
                setaValor(tagDTO, nextEvent.asCharacters().data)
            }else if(nextEvent.startElement){
                avancarTag = false
            }
        }else{
            setaValorFilho(tagDTO)
        }

        nextEvent
    }

    private setaValorFilho(Tag tagDTO) {

        if (tagDTO.fieldDTO != DESCARTE){
            switch (tagDTO.classDTO) {
                case DTOEnum.NFSE.valor:
                    // The first invoice adopts a provider and taker read before it and records
                    // that provider as global. Each later invoice gets the global provider only
                    // when the current and global CNPJs are both present and equal, and otherwise
                    // gets a new Provider.
                    objetoAtualEraNull = objetoAtual == null
                    objetoAtual = new NotaFiscalServico()

                    if(objetoAtualEraNull) {
                        if (prestadorAtual != null) {
                            objetoAtual.prestador = prestadorAtual
                            prestadorGlobal = prestadorAtual
                        } else {
                            objetoAtual.prestador = new Prestador()
                        }

                        if (tomadorAtual != null) {
                            objetoAtual.tomador = tomadorAtual
                        } else {
                            objetoAtual.tomador = new Tomador()
                        }
                    }else{
                        //se cnpj do prestador do xml for o mesmo que tem como atual,
                        // pode coloca-lo como o do global para manter as consultas
                        objetoAtual.prestador = prestadorAtual?.cnpj && prestadorGlobal?.cnpj &&
                                prestadorAtual.cnpj == prestadorGlobal.cnpj ? prestadorGlobal : new Prestador()

                        objetoAtual.tomador = new Tomador()

                    }

                    prestadorAtual = objetoAtual.prestador
                    tomadorAtual = objetoAtual.tomador

                    itemAtual = null
                    alterouObjetoAtual = false
                    break
                case DTOEnum.CANCELAMENTO.valor:
                    cancelamentoAtual = new Cancelamento()
                    break
                case DTOEnum.SERVICO.valor:
                    // A second SERVICO container finds the flag already set and gets a new
                    // Servico, so consecutive service blocks become separate items.
                    if(itemAtual == null || possuiTagInicioItem){
                        itemAtual = new Servico()
                    }
                    possuiTagInicioItem = true
                    break
                case DTOEnum.PRESTADOR.valor:
                    // An existing provider or taker is kept and only the counter grows.
                    if(prestadorAtual == null) {
                        prestadorAtual = new Prestador()
                    }
                    quantidadePrestadores++
                    break
                case DTOEnum.TOMADOR.valor:
                    if(tomadorAtual == null){
                        tomadorAtual = new Tomador()
                    }
                    quantidadeTomadores++
            }
        }
    }

    /**
     * Ensures an item exists before walking. ATRIBUTO tags read nothing here and are handled by
     * leAtributo after the return. NFSE-class mappings fill the invoice, and other classes fill
     * the item. The element name on top of the stack marks where the walk stops.
     */
    private XMLEvent lerTagsDinamicas(Tag tagDTO, XMLEventReader xmlEventReader, XMLEvent nextEvent, LinkedList<String> keys) {

        if(itemAtual == null){
            itemAtual = new Servico()
        }

        if(tagDTO.adpter == AdapterEnum.ATRIBUTO_DINAMICO.valor){
            nextEvent = caminhaTagsDinamicasAtributo(xmlEventReader, nextEvent, tagDTO, itemAtual, keys.last)
        }else if(tagDTO.adpter != AdapterEnum.ATRIBUTO.valor){
            if(tagDTO.classDTO == DTOEnum.NFSE.valor){
                nextEvent = caminhaTagsDinamicas(xmlEventReader, nextEvent, tagDTO, null, objetoAtual, keys.last)
            }else {
                nextEvent = caminhaTagsDinamicas(xmlEventReader, nextEvent, tagDTO, itemAtual, null, keys.last)
            }
        }
        nextEvent

    }

    /**
     *
     * Caminha nas tags de um xml conforme estão mapeadas na entidade Tag.
     * Processa apenas se for configurado para que sejam utilizadas de forma dinâmica.
     *
     * @param xmlEventReader  Objeto de leitura de XML
     * @param nextEvent Objeto que representa o próximo event linha, tag ou caractéres do xml.
     * @param tagDTO O objeto das tags como são na realidade do sistema, para campos que não possuem uma correspondência.
     * @param itemAtual O item atual
     * @param objPai O Objeto pai
     * @param keyPai A chave da tag pai
     * @return O último event lido do xml.
     */
    private static XMLEvent caminhaTagsDinamicas(XMLEventReader xmlEventReader, XMLEvent nextEvent, Tag tagDTO, BasicItem itemAtual, Basic objPai, String keyPai) {
        // Events are consumed until the end element named keyPai. Each text value is matched
        // against children whose tag equals the most recently opened element, and values are
        // stored upper-cased and trimmed.
        XMLEvent external = nextEvent
        // lerTagsDinamicas always passes exactly one of the item and the parent object as
        // non-null.
        def objetoAtual = itemAtual ? itemAtual : objPai

        String keyAtual = keyPai

        while (xmlEventReader.hasNext() && (!external.endElement || keyPai != getKeyFmt(external.asEndElement().name.localPart))) {

            external = xmlEventReader.nextEvent()

            if (external.startElement) {
                keyAtual = getKeyFmt(external.asStartElement().name.localPart)
            }

            if (external.characters) {

                List filhas = tagDTO.filhas?.findAll{it.tag == keyAtual}
                String valorXml = external.asCharacters().data.toUpperCase().trim()

                if(filhas){
                    // If a child's pattern regex matches the text, that child becomes the mapping
                    // for the rest of the block. For example, text "ISS" matching a child with
                    // pattern "ISS" sends the following values to that child's children. The
                    // recursion stops at the same keyPai, and that end event then ends this loop
                    // too.
                    Tag tagAtual = filhas.find {valorXml ==~ it.pattern}
                    if(tagAtual){
                        external = caminhaTagsDinamicas(xmlEventReader, external, tagAtual, itemAtual,  objPai, keyPai)
                    }else{
                        // With no pattern match, the first child without children receives the
                        // value, but only if the target field is still empty.
                        tagAtual = filhas.find {!it.filhas }

                        if(tagAtual && tagAtual.fieldDTO && hasAttribute(objetoAtual, tagAtual.fieldDTO)){
                            ParseUtil.setaValorCampo(objetoAtual, tagAtual, valorXml)
                        }
                    }
                }else if(!tagDTO.filhas && tagDTO.fieldDTO && hasAttribute(objetoAtual, tagDTO.fieldDTO)){
                    ParseUtil.setaValorCampo(objetoAtual, tagDTO, valorXml)
                }
            }

        }
        external
    }

    /**
     * True when the object exists and the field currently holds a Groovy-false value such as null,
     * "" or 0, so the first value read for a field is kept.
     */
    private static Boolean hasAttribute(Object object, String fieldDTO) {
        return object && !object."$fieldDTO"
    }

    /**
     * Like caminhaTagsDinamicas, except that the child is chosen by an attribute value rather than
     * the text. The attribute named by tagDTO.pattern is read on every start element, and a child
     * whose pattern regex matches it supplies a leaf of the same element name as the target field.
     */
    private static XMLEvent caminhaTagsDinamicasAtributo(XMLEventReader xmlEventReader, XMLEvent nextEvent, Tag tagDTO, BasicItem itemAtual, String keyPai) {
        XMLEvent external = nextEvent

        String keyAtual = keyPai
        String atributoAtual = null

        while (xmlEventReader.hasNext() && !(external.endElement && keyPai == getKeyFmt(external.asEndElement().name.localPart))) {

            external = xmlEventReader.nextEvent()

            if(external.startElement){
                StartElement startElement = external.asStartElement()
                keyAtual = getKeyFmt(startElement.name.localPart)
                atributoAtual = startElement.getAttributeByName(new QName(tagDTO.pattern))?.value
            }

            if(external.characters){

                List filhas = tagDTO.filhas?.findAll{it.tag == keyAtual}
                String valorXml = external.asCharacters().data.toUpperCase().trim()

                if(filhas){
                    Tag tagAtual = filhas.find {atributoAtual ==~ it.pattern }?.filhas?.find{
                        it.tag == keyAtual && !it.filhas
                    }

                    if(tagAtual){
                        // As in hasAttribute, a field already holding a value is not overwritten.
                        if (tagAtual.fieldDTO && !itemAtual."${tagAtual.fieldDTO}"){
                            ParseUtil.setaValorCampo(itemAtual, tagAtual, valorXml)
                        }
                    }
                }
            }

        }
        external
    }

    void setaValor(Tag tagDTO, String valor) {
        if(tagDTO.fieldDTO == DESCARTE){
            return
        }
        // Each value is routed to the current DTO for its classDTO, creating that DTO if none
        // exists yet.
        switch (tagDTO.classDTO) {
            case DTOEnum.NFSE.valor:
                objetoAtual = objetoAtual ? objetoAtual : new NotaFiscalServico()
                ParseUtil.setaValorCampo(objetoAtual, tagDTO, valor)
                break
            case DTOEnum.CANCELAMENTO.valor:

                cancelamentoAtual = cancelamentoAtual ? cancelamentoAtual : new Cancelamento()

                // A field that meets a cancellation condition marks the current invoice as
                // cancelled; a later field of the same block does not undo it.
                boolean cancelar = verificarCondicaoDeCancelamento(tagDTO, valor)

                if (cancelar) objetoAtual?.cancelada = true

                ParseUtil.setaValorCampo(cancelamentoAtual, tagDTO, valor)
                break
            case DTOEnum.PRESTADOR.valor:
                // When no provider is current, the global provider is filled before a new one is
                // created.
                prestadorAtual = prestadorAtual ? prestadorAtual : prestadorGlobal ? prestadorGlobal :  new Prestador()
                ParseUtil.setaValorCampo(prestadorAtual, tagDTO, valor)
                break
            case DTOEnum.TOMADOR.valor:
                tomadorAtual = tomadorAtual ? tomadorAtual : new Tomador()
                ParseUtil.setaValorCampo(tomadorAtual, tagDTO, valor)
                break
            case DTOEnum.SERVICO.valor:
                if (valor == null) break
                itemAtual = itemAtual ? itemAtual : new Servico()

                String valorFmt = valor.replace('\n', '').trim()

                // A repeated field means the next item has started. For example, with descricao
                // already "A", a non-blank "B" goes into a new Servico, while a blank or
                // newline-only value is written into the current item.
                boolean preenchido = itemAtual?.hasProperty(tagDTO.fieldDTO) && (itemAtual[tagDTO.fieldDTO] != null && !itemAtual[tagDTO.fieldDTO]?.toString()?.empty)
                if (preenchido && !valorFmt.empty) {
                    itemAtual = new Servico()
                }

                ParseUtil.setaValorCampo(itemAtual, tagDTO, valor)
                break
        }
    }

    /**
     * Suffixes are tried from the longest. For keys [nfse, servico, valor] it tries
     * "nfse.servico.valor", then "servico.valor", then "valor", and the first hit wins; an empty
     * stack gives null.
     */
    private static Tag getTag(LinkedList<String> keys, Map<String, Tag> mapa) {
        Tag tagDTO = null

        for (int i = 0; i < keys.size() && !tagDTO; i++) {
            List sublist = keys.subList(i, keys.size())
            String key = sublist.join(".")

            tagDTO = mapa[key]
        }
        tagDTO
    }

    /**
     * The prefix after the last colon is dropped, so "ns1:Valor" becomes "valor". Names starting
     * with "nf0" lose every digit, so "nf01" becomes "nf". With a prefix the substring keeps its
     * original case, so there the "nf0" test is case-sensitive; the result is lower-cased in both
     * cases.
     */
    private static String getKeyFmt(String key) {
        int indexOf = key.lastIndexOf(":")
        String result = key.toLowerCase()
        if(indexOf >= 0){
            result = key.substring(indexOf+1)
        }

        Integer tagNfse = result.indexOf("nf0")

        if(tagNfse == 0){
            result = result.replaceAll( "[0-9]", "" )
        }
        result.toLowerCase()
    }

    /**
     * Cancels for a reason other than "NORMAL", for a number equal to the current invoice's
     * number, or for a cancelada value of "true" (any case) or "1". Any other field gives false.
     */
    boolean verificarCondicaoDeCancelamento(Tag tagDTO, String valor) {
        boolean cancelar = false

        if(tagDTO?.fieldDTO?.equals("motivo") && valor  != "NORMAL"){
            cancelar = true
        }else if(tagDTO?.fieldDTO?.equals("numero") && valor  == objetoAtual?.numero){
            cancelar = true
        }else if(tagDTO?.fieldDTO?.equals("cancelada") && (Boolean.parseBoolean(valor) || valor  == "1")){
            cancelar = true
        }
        cancelar
    }

}
