/*
 * Splits one CSV line on the record's field separator, taken literally, pairs the values with the
 * layout's fields in declared order, then passes them to the inherited deserializeToObject.
 */
package lorlatia.commons.tokenizer.csv

import lorlatia.commons.tokenizer.api.RecordDeserializer
import lorlatia.commons.tokenizer.api.TokenizerException
import lorlatia.commons.tokenizer.api.model.RecordLayout

import java.util.regex.Pattern

public class CsvDeserializer extends RecordDeserializer {

    def deserialize(RecordLayout record, String stringRecord, Class objectClass){
        // A limit of -1 keeps trailing empty values, so 'a;;' gives three values.
        String[] values = stringRecord.split(Pattern.quote(record.fieldSeparator), -1)
        if (values.length != record.fields.size()){
            throw new TokenizerException(record, "Trying to read a record with '${values.length}' values but '${record.name}.yml' has '${record.fields.size()}' fields")
        }

        LinkedHashMap stringProperties = [:]
        record.fields.keySet().eachWithIndex { String fieldName, int i ->
            stringProperties[fieldName] = values[i]
        }
        return super.deserializeToObject(record, stringProperties, objectClass)
    }

}
