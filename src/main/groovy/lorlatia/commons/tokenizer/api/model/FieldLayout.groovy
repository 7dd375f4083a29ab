/*
 * The layout of one field of a record: its type code and the options that format and parse it.
 * Wrapper types are used so that an option left out of the YAML file stays null.
 */
package lorlatia.commons.tokenizer.api.model

class FieldLayout {

    String name
    String type
    String format
    String align
    String filler
    String defaultValue
    String decimalSeparator
    String groupingSeparator
    Integer length
    Integer decimalPrecision
    Boolean decimalRounding
    Boolean nullable
    Boolean truncate

}
