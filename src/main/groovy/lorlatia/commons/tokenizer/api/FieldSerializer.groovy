/*
 * Renders one typed value as the text of a record field. serialize first fills unset options in
 * place on the FieldLayout, using the record and fixed defaults. It then resolves null values,
 * formats the value by type code as a string, integer, float or date, and finally cuts the result
 * to the field length. Because the layout object is changed, later calls with the same FieldLayout
 * see the filled values. Integer and float output both go through serializeString, so padding to
 * length happens in one place.
 */
package lorlatia.commons.tokenizer.api

import lorlatia.commons.tokenizer.api.model.FieldLayout
import lorlatia.commons.tokenizer.api.model.RecordLayout
import groovy.util.logging.Slf4j

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat

import org.codehaus.groovy.runtime.typehandling.GroovyCastException

@Slf4j
class FieldSerializer {

    String serialize(RecordLayout record, FieldLayout field, def value) {
        // This must run before processFieldValue, which relies on nullable already holding its
        // default of true.
        setFieldDefaults(record, field)

        value = processFieldValue(record, field, value)

        String serializedValue = null
        switch (field.type) {
            case ['S', 'A']:
                serializedValue = serializeString(record, field, value)
                break
            case ['I', 'N']:
                serializedValue = serializeInteger(record, field, value)
                break
            case 'F':
                serializedValue = serializeFloat(record, field, value)
                break
            case 'D':
                serializedValue = serializeDate(record, field, value)
                break
            // Any type code other than S, A, I, N, F or D is rejected.
            default:
                throw new TokenizerException(record, field, "There's something strange in you neighborhood, " +
                        "who you gonna call? Ghostbusters!")
        }
        // The formatters only pad short values up to the length, so cutting longer values is left
        // to this step.
        truncate(serializedValue, field)
    }

    /**
     * Only null is replaced, and any non-null value passes through unchanged. A null takes the
     * default value if one is set, or else an empty string when nullable, or else it raises an
     * error.
     */
    private processFieldValue(RecordLayout record, FieldLayout field, def value) {
        def result = value
        if (value == null && field.defaultValue != null) {
            // '_blank' stands for a single blank character
            result = (field.defaultValue == '_blank') ? ' ' : field.defaultValue
        } else if (value == null && field.nullable) {
            result = ''
        } else if (value == null) {
            throw new TokenizerException(record, field, "Trying to serialize a 'null' value but 'nullable' is set to 'false'")
        }
        result
    }

    private String serializeString(RecordLayout record, FieldLayout field, value) {
        // Without a length, the text is returned as it is. With one, right alignment pads on the
        // left with the filler, and any other alignment pads on the right.
        if (!field.length) {
            (value as String)
        } else if (field.align == 'R') {
            (value as String).padLeft(field.length, field.filler)
        } else {
            (value as String).padRight(field.length, field.filler)
        }
    }

    private String serializeInteger(RecordLayout record, FieldLayout field, value) {
        field.align = (field.align ?: 'R')
        field.filler = (field.filler ?: '0')
        // Integers are padded as text; no numeric conversion or check is made here.
        serializeString(record, field, value)
    }

    private String serializeDate(RecordLayout record, FieldLayout field, value) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(field.format)

        // A null in a nullable field arrives as '' and gives a blank field, like a string.
        if (value == '') return serializeString(record, field, value)
        try {
            // A String must match the field pattern. It is parsed and then formatted back in that
            // same pattern, while a Date is formatted directly.
            if (value in String) {
                value = dateFormat.parse(value as String)
            } else if(!(value in Date)){
                throw new TokenizerException(record, field, "Cannot serialize type '${value.class}', try with String or Date.")
            }

            dateFormat.format(value)
        } catch(ParseException e) {
            throw new TokenizerException(record, field, "Value '${value}' is not a date.")
        }
    }

    private String serializeFloat(RecordLayout record, FieldLayout field, value) {
        Double doubleValue = null

        // A null in a nullable field arrives as '' and gives a blank field, like a string.
        if (value == '') return serializeString(record, field, value)
        try {
            doubleValue = value as Double
        } catch(GroovyCastException e) {
            throw new TokenizerException(record, field, "Value '${value}' is not a valid number.")
        }

        // The formatted number is then padded like a string, so alignment and filler apply to it
        // as well.
        String stringValue = formatNumber(record, field, doubleValue)
        serializeString(record, field, stringValue)
    }

    private String formatNumber(RecordLayout record, FieldLayout field, Double value) {
        Integer decimalPrecision = field.decimalPrecision
        Boolean decimalRounding = field.decimalRounding
        String groupingSeparator = field.groupingSeparator
        String decimalSeparator = field.decimalSeparator
        // Example: precision 2 with a grouping separator gives the pattern '#,###.00', and
        // precision 0 without one gives '#'.
        String decimalPattern = "0" * decimalPrecision.abs()
        String numberPattern = groupingSeparator ? "#,###" : "#"
        String pattern = numberPattern + (decimalPattern ? "." + decimalPattern : "")
        Integer decimalsInValue = countDecimalsInValue(value)

        // When rounding is off, a value with more decimals than the precision is an error, so
        // digits are never dropped without notice.
        if (!decimalRounding && decimalsInValue > decimalPrecision) {
            throw new TokenizerException(record, field, "Cannot serialize value '${value}' " +
                    "with '${decimalsInValue}' decimals into a string format with '${decimalPrecision.abs()}' " +
                    "decimals when 'decimalRounding' is set to 'false'.")
        }

        DecimalFormatSymbols symbols = new DecimalFormatSymbols()
        if (groupingSeparator) {
            symbols.groupingSeparator = groupingSeparator as Character
        }
        symbols.decimalSeparator = decimalSeparator as Character
        DecimalFormat df = new DecimalFormat(pattern, symbols)

        // Grouping is switched off explicitly when no separator is configured.
        if (!groupingSeparator) {
            df.groupingUsed = false
        }

        // Example: 3.14159 with precision 2 and rounding on is scaled to 3.14 using HALF_UP. With
        // decimal separator ',' and no grouping, it is then formatted as '3,14'.
        BigDecimal bd = BigDecimal.valueOf(value.doubleValue())
        RoundingMode rounding = decimalRounding ? RoundingMode.HALF_UP : RoundingMode.HALF_DOWN
        bd = bd.setScale(decimalPrecision, rounding)
        df.format(bd.doubleValue())
    }

    private Integer countDecimalsInValue(Double value) {
        // This counts the digits after the dot in plain decimal notation, so 12.0 counts as 0,
        // 12.345 as 3 and 1.0E7 as 0.
        Math.max(0, BigDecimal.valueOf(value).stripTrailingZeros().scale())
    }

    private void setFieldDefaults(RecordLayout record, FieldLayout field) {
        // Precision and rounding take the record's value only when null, so a field's 0 or false
        // is kept; the separators use the Elvis operator, which also replaces empty strings.
        // Truncate and nullable fall back to true when they are null.
        field.decimalPrecision = field.decimalPrecision == null ? record.decimalPrecision : field.decimalPrecision
        field.decimalRounding = field.decimalRounding == null ? record.decimalRounding : field.decimalRounding
        field.decimalSeparator = field.decimalSeparator ?: record.decimalSeparator
        field.groupingSeparator = field.groupingSeparator ?: record.groupingSeparator
        field.truncate = (field.truncate == null ? true : field.truncate)
        field.nullable = (field.nullable == null ? true : field.nullable)
        // A filler of '_blank' becomes a single space. An unset filler and align default to a space
        // and 'L', except for integers, which serializeInteger defaults to '0' and 'R'.
        field.filler = (field.filler == '_blank' ? ' ' : field.filler)
        if (field.type !in ['I', 'N']) {
            field.filler = field.filler ?: ' '
            field.align = field.align ?: 'L'
        }
    }

    private String truncate(String value, FieldLayout field) {
        if (!field.length) {
            return value
        }
        // Example: with length 5, 'ABCDEFG' becomes 'ABCDE', while 'ABC', or any value when
        // truncate is false, is returned unchanged.
        if (!field.truncate || field.length >= value.length()) {
            return value
        }
        value.substring(0, field.length)
    }

}
