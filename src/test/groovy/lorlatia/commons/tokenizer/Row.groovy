/*
 * Bean the tests serialize records from and deserialize records into.
 */
package lorlatia.commons.tokenizer

class Row {
    String code
    Double amount
    Long qty
    Date day
}
