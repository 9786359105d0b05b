/*
 * Holds one service entry's identifying text, quantity, unit and monetary amounts as plain Groovy
 * properties with generated getters and setters, adding no behaviour beyond BasicItem.
 */
package br.com.prisanor.leitor.model.dto

class Servico extends BasicItem {

    String codigo
    String titulo
    String codigoTributacaoMunicipio
    BigDecimal quantidade
    String unidade
    /**
     * This is a boxed Boolean, so an entry whose flag was never set stays null instead of false.
     */
    Boolean issRetido
    BigDecimal baseCalculo

    BigDecimal valorServicos
    BigDecimal valorUnitario
    BigDecimal valorDeducoes
    BigDecimal valorDescontoIncondicionado
    BigDecimal valorDescontoCondicionado
    BigDecimal valorLiquidoServicos
    BigDecimal valorPis
    BigDecimal valorCofins
    BigDecimal valorInss
    BigDecimal valorIr
    BigDecimal valorCsll
    BigDecimal valorIss

    BigDecimal valorIssRetido
    BigDecimal valorIrRetido
    BigDecimal valorPisRetido
    BigDecimal valorCofinsRetido
    BigDecimal valorCsllRetido
    BigDecimal valorInssRetido
    BigDecimal valorOutrasRetencoes
    BigDecimal aliquotaIss
    BigDecimal aliquotaPis
    BigDecimal aliquotaCofins
    BigDecimal aliquotaCsll

}
