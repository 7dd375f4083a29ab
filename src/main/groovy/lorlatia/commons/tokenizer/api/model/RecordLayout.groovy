/*
 * A record layout as read from its YAML file: the record-level options and the fields, keyed by
 * name in file order.
 */
package lorlatia.commons.tokenizer.api.model

import lorlatia.commons.tokenizer.TextRecordTokenizerMode

class RecordLayout {

    String name
    TextRecordTokenizerMode mode
    Map<String, FieldLayout> fields
    String groupingSeparator
    String decimalSeparator
    String fieldSeparator
    Boolean decimalRounding
    Integer decimalPrecision

}
