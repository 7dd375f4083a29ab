/*
 * The text format of a record layout: fixed-width lines or CSV lines.
 */
package lorlatia.commons.tokenizer

enum TextRecordTokenizerMode {

    fixed, csv

    static List<TextRecordTokenizerMode> getValues() {
        values() as List
    }

}
