/*
 * Builds one CSV line by joining, with the record's field separator, the field strings that the
 * inherited serializeToList returns.
 */
package lorlatia.commons.tokenizer.csv

import lorlatia.commons.tokenizer.api.RecordSerializer
import lorlatia.commons.tokenizer.api.model.RecordLayout

public class CsvSerializer extends RecordSerializer {

    String serialize(RecordLayout record, Object... objects){
        List fields = super.serializeToList(record, objects)

        return fields.join(record.fieldSeparator)
    }

}
