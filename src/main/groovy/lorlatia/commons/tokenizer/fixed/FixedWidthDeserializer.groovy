/*
 * Splits one fixed-width text line into named string values, then passes them to the inherited
 * deserializeToObject to build an instance of the requested class. The layout's fields are read in
 * declared order, so the slice positions depend on that order.
 */
package lorlatia.commons.tokenizer.fixed

import lorlatia.commons.tokenizer.api.RecordDeserializer
import lorlatia.commons.tokenizer.api.TokenizerException
import lorlatia.commons.tokenizer.api.model.FieldLayout
import lorlatia.commons.tokenizer.api.model.RecordLayout

public class FixedWidthDeserializer extends RecordDeserializer {

    def deserialize(RecordLayout record, String stringRecord, Class objectClass){
        Integer fieldsLength = record.fields*.value*.length.sum()
        int recordLength = stringRecord.length()
        // The whole line must match the layout exactly. For example, fields of lengths 3 and 5
        // accept only 8-character lines, and a 7- or 9-character line throws before any slicing.
        if (recordLength != fieldsLength){
            throw new TokenizerException(record, "Trying to read a record with total length of '${recordLength}' but total fields lenght in '${record.name}.yml' is '${fieldsLength}'")
        }        
        
        LinkedHashMap stringProperties = [:]
        Integer offset = 0
        // Each field takes the next slice of its declared length
        for (recordField in record.fields) {
            FieldLayout field = recordField.value
            stringProperties[field.name] = stringRecord.substring(offset, offset + field.length)
            offset += field.length
        }
        return super.deserializeToObject(record, stringProperties, objectClass)
    }
    
}
