/*
 * Turns one raw text field of a record back into a typed value chosen by the field's type code: a
 * trimmed string, a Long, a Double or a Date. Empty numeric text becomes null. Text that cannot be
 * parsed is rethrown as a TokenizerException that carries the record and field layouts. Float
 * parsing first rewrites the grouping and decimal marks, taken from the field or else from the
 * record, into plain Java notation before the cast.
 */
package lorlatia.commons.tokenizer.api

import lorlatia.commons.tokenizer.api.model.FieldLayout
import lorlatia.commons.tokenizer.api.model.RecordLayout

import java.text.SimpleDateFormat

class FieldDeserializer {

    def deserialize(RecordLayout record, FieldLayout layout, String stringValue) {
        Serializable value = null
        // Type codes not listed here fall through, so the method returns null for them.
        switch (layout.type) {
            case ['S', 'A']:
                value = deserializeString(record, layout, stringValue)
                break
            case ['I', 'N']:
                value = deserializeNumber(record, layout, stringValue)
                break
            case 'F':
                value = deserializeFloat(record, layout, stringValue)
                break
            case 'D':
                value = deserializeDate(record, layout, stringValue)
                break
        }
        value
    }

    private String deserializeString(RecordLayout record, FieldLayout field, String stringValue) {
        stringValue.trim()
    }

    private Long deserializeNumber(RecordLayout record, FieldLayout field, String stringValue) {
        String trimmedValue = stringValue.trim()
        // Blank or all-whitespace input gives null rather than an error.
        if(!trimmedValue){
            return null
        }
        try {
            return trimmedValue as Long
        }catch (Exception e){
            throw new TokenizerException(record, field, "Value '$stringValue' is not a number.")
        }
    }

    private Double deserializeFloat(RecordLayout record, FieldLayout field, String stringValue) {
        String trimmedValue = stringValue.trim()
        if(!trimmedValue){
            return null
        }
        try {
            // Mark rewriting sits inside the try, so any failure while normalizing is reported as
            // "not a number" too.
            String normalizedValue = normalizeNumber(record, field, trimmedValue)
            return normalizedValue as Double
        }catch (Exception e){
            throw new TokenizerException(record, field, "Value '$stringValue' is not a number.")
        }
    }

    private Date deserializeDate(RecordLayout record, FieldLayout field, String stringValue) {
        try {
            // The text is parsed without trimming, and any failure, including one from building
            // the formatter from the field pattern, becomes a TokenizerException.
            new SimpleDateFormat(field.format).parse(stringValue)
        } catch (Exception e) {
            throw new TokenizerException(record, field, "Cannot convert value '$stringValue' to Date.")
        }
    }

    private String normalizeNumber(RecordLayout record, FieldLayout field, String number) {
        // A field-level mark wins, and an unset or empty one falls back to the record's.
        String groupMark = field.groupingSeparator ?: record.groupingSeparator
        String decimalMark = field.decimalSeparator ?: record.decimalSeparator
        // The marks are used as regular expressions, so a dot must be escaped
        if (groupMark == '.') {
            groupMark = "\\."
        }
        if (decimalMark == '.') {
            decimalMark = "\\."
        }

        // Example: with group mark '.' and decimal mark ',', the text '1.234,5' becomes '1234,5'
        // and then '1234.5', which the caller casts to Double.
        String result = number
        if(groupMark){
            result = result.replaceAll(groupMark, "")
        }
        result.replaceAll(decimalMark, ".")
    }

}
