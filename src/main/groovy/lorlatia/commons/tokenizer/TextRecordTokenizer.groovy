/*
 * Turns text records into objects and back, driven by record layouts read from YAML files on the
 * classpath. serialize and deserialize both look a layout up by name through getAt. On first use
 * getAt loads the layout, fills in defaults, validates it and caches it in recordLayouts. The
 * layout's mode then picks a fixed-width or CSV serializer or deserializer, which does the actual
 * conversion.
 */
package lorlatia.commons.tokenizer

import lorlatia.commons.tokenizer.api.RecordDeserializer
import lorlatia.commons.tokenizer.api.RecordSerializer
import lorlatia.commons.tokenizer.api.TokenizerException
import lorlatia.commons.tokenizer.api.model.FieldLayout
import lorlatia.commons.tokenizer.api.model.RecordLayout
import lorlatia.commons.tokenizer.csv.CsvDeserializer
import lorlatia.commons.tokenizer.csv.CsvSerializer
import lorlatia.commons.tokenizer.fixed.FixedWidthDeserializer
import lorlatia.commons.tokenizer.fixed.FixedWidthSerializer

import groovy.util.logging.Slf4j
import org.springframework.stereotype.Component
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Constructor

@Component
@Slf4j
class TextRecordTokenizer {
    /**
     * Cache of layouts keyed by layout name; an entry is stored only after the layout passes
     * validation, and a later loadRecordLayout for the same name replaces it.
     */
    Map<String, RecordLayout> recordLayouts = [:]

    void loadRecordLayout(String recordLayoutName) {
        // For a name such as "invoice" the file read is "/invoice.yml", resolved from the
        // classpath root.
        String path = "/${recordLayoutName}.yml"
        InputStream is = getClass().getResourceAsStream(path)
        if (! is) throw new TokenizerException("Cannot find file '$path' in classpath")

        // Duplicate keys make the load fail, and enum values in the YAML match regardless of case.
        LoaderOptions options = new LoaderOptions()
        options.setAllowDuplicateKeys(false)
        options.setAllowRecursiveKeys(false)
        options.setEnumCaseSensitive(false)
        Yaml yaml = new Yaml(new Constructor(RecordLayout.class, options))
        RecordLayout recordLayout = is.withStream { yaml.load(it) }
        // The name always comes from the lookup key, overriding any name set in the file.
        recordLayout.name = recordLayoutName
        // Defaults run before the checks, so a layout without a mode is validated as fixed-width
        // and each of its fields then needs a length.
        setRecordDefaults(recordLayout)
        checkRecordIntegrity(recordLayout)
        recordLayouts[recordLayoutName] = recordLayout
        log.info("Loaded record layout '${recordLayoutName}.yml'")
    }

    String serialize(String recordLayoutName, Object... objects) {
        // Goes through getAt, so the first call for a name loads the layout from its file.
        RecordLayout recordLayout = this[recordLayoutName]
        TextRecordTokenizerMode mode = recordLayout.mode
        RecordSerializer serializer
        switch (mode) {
            case TextRecordTokenizerMode.fixed:
                serializer = new FixedWidthSerializer()
                break
            case TextRecordTokenizerMode.csv:
                serializer = new CsvSerializer()
                break
        }
        serializer.serialize(recordLayout, objects)
    }

    def deserialize(String recordLayoutName, String record, Class objectClass) {
        RecordLayout recordLayout = this[recordLayoutName]
        TextRecordTokenizerMode mode = recordLayout.mode
        RecordDeserializer deserializer
        switch (mode) {
            case TextRecordTokenizerMode.fixed:
                deserializer = new FixedWidthDeserializer()
                break
            case TextRecordTokenizerMode.csv:
                deserializer = new CsvDeserializer()
                break
        }
        deserializer.deserialize(recordLayout, record, objectClass)
    }

    /**
     * Lazy lookup behind this[name]. A missing or invalid file makes loadRecordLayout throw
     * TokenizerException and nothing is cached, so the next call for that name tries the load
     * again.
     */
    RecordLayout getAt(String recordLayoutName) {
        RecordLayout recordLayout = recordLayouts[recordLayoutName]
        if (! recordLayout) {
            loadRecordLayout(recordLayoutName)
        }
        recordLayouts[recordLayoutName]
    }

    private void setRecordDefaults(RecordLayout record) {
        record.groupingSeparator = record.groupingSeparator ?: ''
        record.decimalSeparator = record.decimalSeparator ?: ','
        // Null checks are used here instead of ?: so that an explicit false rounding or a
        // precision of 0 is kept; ?: would replace both with the defaults.
        record.decimalRounding = record.decimalRounding == null ? true : record.decimalRounding
        record.decimalPrecision = record.decimalPrecision == null ? 2 : record.decimalPrecision
        record.fieldSeparator = record.fieldSeparator ?: ';'
        record.mode = record.mode ?: TextRecordTokenizerMode.fixed

        // fields maps each field name to its layout; the key is copied into the FieldLayout so
        // that later checks and errors can name the field.
        for (field in record.fields) {
            field.value.name = field.key
        }
    }

    private void checkRecordIntegrity(RecordLayout record) {
        List modes = TextRecordTokenizerMode.values
        // A mode outside the enum's values is rejected; since defaults have already run, mode is
        // set here.
        if (record.mode && record.mode !in modes) throw new TokenizerException(record, "Valore non valido '$record.mode'. Valori validi: $modes.")

        for (field in record.fields) {
            checkFieldIntegrity(record, field.value)
        }
    }

    /**
     * Runs once per field, so the record-level fieldSeparator test repeats for every field; the
     * first rule that fails throws.
     */
    private void checkFieldIntegrity(RecordLayout record, FieldLayout field) {
        if (! field.type) throw new TokenizerException(record, field, "Property 'type' is mandatory.")

        TextRecordTokenizerMode mode = record.mode
        if (mode == TextRecordTokenizerMode.fixed && ! field.length) {
            throw new TokenizerException(record, field, "Property 'length' is mandatory and cannot be '0' for '$mode' mode.")
        }

        if (mode == TextRecordTokenizerMode.csv && ! record.fieldSeparator) {
            throw new TokenizerException(record, "Property 'fieldSeparator' is mandatory in '$mode' mode.")
        }

        if (field.align && field.align !in ['L', 'R']) {
            throw new TokenizerException(record, field, "Invalid alignment value '$field.align'. Use 'L' or 'R'.")
        }

        // Fields of type 'D' need a format string.
        if (field.type == 'D' && !field.format) {
            throw new TokenizerException(record, field, "Property 'format' is mandatory for 'Date' type.")
        }
    }
}
