/*
 * Tests TextRecordTokenizer end to end against layouts named by string: 'fixed', 'csv', 'rules'
 * and several invalid ones. Each test reaches the layouts through the tokenizer's subscript lookup
 * or its serialize and deserialize calls. It then checks the exact output line or the exact
 * TokenizerException message, so any change to formatting or to error wording breaks these
 * assertions.
 */
package lorlatia.commons.tokenizer

import lorlatia.commons.tokenizer.api.TokenizerException
import lorlatia.commons.tokenizer.api.model.RecordLayout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

import java.text.SimpleDateFormat

import static org.junit.jupiter.api.Assertions.*

class TextRecordTokenizerTest {

    // JUnit 5 makes a new test instance per method by default, so each test starts with a fresh
    // tokenizer and an empty layout cache.
    TextRecordTokenizer tokenizer = new TextRecordTokenizer()
    Date day = new SimpleDateFormat('yyyyMMdd').parse('20261223')

    // Checks both that the closure throws a TokenizerException and that its message matches
    // exactly.
    private void fails(String message, Closure call) {
        assertEquals(message, assertThrows(TokenizerException, call as Executable).message)
    }

    @Test
    void loadsLayoutWithDefaultsAndCachesIt() {
        RecordLayout layout = tokenizer['fixed']
        assertEquals(TextRecordTokenizerMode.fixed, layout.mode)
        assertEquals(['', ',', ';', true, 2], [layout.groupingSeparator, layout.decimalSeparator,
                layout.fieldSeparator, layout.decimalRounding, layout.decimalPrecision])
        assertEquals(['code', 'amount', 'qty', 'day'], layout.fields.values()*.name)
        // Getting the same instance back shows the layout is cached after the first load.
        assertSame(layout, tokenizer['fixed'])
        fails("Cannot find file '/missing.yml' in classpath") { tokenizer['missing'] }
    }

    @Test
    void rejectsInvalidLayouts() {
        fails("Error in 'no-type.yml' field 'code': Property 'type' is mandatory.") { tokenizer['no-type'] }
        fails("Error in 'no-length.yml' field 'code': Property 'length' is mandatory and cannot be '0' for 'fixed' mode.") { tokenizer['no-length'] }
        fails("Error in 'bad-align.yml' field 'code': Invalid alignment value 'C'. Use 'L' or 'R'.") { tokenizer['bad-align'] }
        fails("Error in 'no-format.yml' field 'day': Property 'format' is mandatory for 'Date' type.") { tokenizer['no-format'] }
        // A layout that fails validation is not kept in recordLayouts.
        assertFalse(tokenizer.recordLayouts.containsKey('no-type'))
    }

    @Test
    void serializesFixedWidthFromObjectsAndMaps() {
        // The later input wins for a shared key.
        String line = tokenizer.serialize('fixed', new Row(code: 'X', amount: 3.14159, day: day), [code: 'AB', qty: 42])
        // Of the 25 characters, 'AB' is padded to 9, amount 3.14159 comes from the Row because the
        // map lacks it and becomes '3,14', and qty 42 becomes '0042'.
        assertEquals('AB       3,14004220261223', line)
    }

    @Test
    void deserializesFixedWidth() {
        Row row = tokenizer.deserialize('fixed', 'AB       3,14004220261223', Row)
        assertEquals(['AB', 3.14d, 42L, day], [row.code, row.amount, row.qty, row.day])
        // The input is one character short of the 25 that the layout needs, so the length check
        // fails.
        fails("Error in 'fixed.yml': Trying to read a record with total length of '24' but total fields lenght in 'fixed.yml' is '25'") {
            tokenizer.deserialize('fixed', 'AB       3,1442  2026122', Row)
        }
    }

    @Test
    void serializesCsv() {
        // Amount 1234 is written with no decimals, and '|' separates the fields.
        assertEquals('AB|1234|20261223|7', tokenizer.serialize('csv', new Row(code: 'AB', amount: 1234, qty: 7, day: day)))
        fails("Error in 'csv.yml' field 'amount': Cannot serialize value '12.5' with '1' decimals into a string format with '0' decimals when 'decimalRounding' is set to 'false'.") {
            tokenizer.serialize('csv', new Row(code: 'AB', amount: 12.5))
        }
    }

    @Test
    void deserializesCsv() {
        Row row = tokenizer.deserialize('csv', 'AB|1234,5|20261223|7', Row)
        assertEquals(['AB', 1234.5d, 7L, day], [row.code, row.amount, row.qty, row.day])
        // An empty value deserializes to null.
        assertNull(tokenizer.deserialize('csv', 'AB||20261223|', Row).qty)
        fails("Error in 'csv.yml': Trying to read a record with '3' values but 'csv.yml' has '4' fields") {
            tokenizer.deserialize('csv', 'AB|1|20261223', Row)
        }
    }

    @Test
    void fillsNullsTruncatesAndFormatsFloats() {
        Map values = [strict: 'x', cut: 'ABCDE', whole: 'ABCDE', amount: 1234.5, day: day]
        // Fields left out of the map still produce output: 'n/a', ' ' or empty, depending on the
        // layout. 'cut' is truncated to 'ABC' while 'whole' keeps 'ABCDE', and 1234.5 becomes
        // '1.234,50'.
        assertEquals('x;n/a; ;ABC;ABCDE;1.234,50;;20261223', tokenizer.serialize('rules', values))
        assertEquals('x;n/a; ;ABC;ABCDE;;;', tokenizer.serialize('rules', values + [amount: null, day: null]))
        // Grouping repeats every three integer digits.
        assertEquals('x;n/a; ;ABC;ABCDE;12.345.678,50;;20261223', tokenizer.serialize('rules', values + [amount: 12345678.5]))
        fails("Error in 'rules.yml' field 'strict': Trying to serialize a 'null' value but 'nullable' is set to 'false'") {
            tokenizer.serialize('rules', values + [strict: null])
        }
        // Three decimals into two fails because rounding is off for this field.
        fails("Error in 'rules.yml' field 'amount': Cannot serialize value '1.234' with '3' decimals into a string format with '2' decimals when 'decimalRounding' is set to 'false'.") {
            tokenizer.serialize('rules', values + [amount: 1.234])
        }
    }

    @Test
    void reportsValuesThatCannotBeParsed() {
        // Grouped input '1.234,50' parses back to 1234.5, and the empty values are accepted.
        assertEquals(1234.5d, tokenizer.deserialize('rules', 'x;;;;;1.234,50;7;20261223', Row).amount)
        fails("Error in 'rules.yml' field 'qty': Value 'abc' is not a number.") {
            tokenizer.deserialize('rules', 'x;;;;;1;abc;20261223', Row)
        }
        fails("Error in 'rules.yml' field 'day': Cannot convert value 'soon' to Date.") {
            tokenizer.deserialize('rules', 'x;;;;;1;7;soon', Row)
        }
    }

}
