/*
 * Builds one fixed-width line by joining, with no separator, the field strings that the inherited
 * serializeToList returns.
 */
package lorlatia.commons.tokenizer.fixed

import lorlatia.commons.tokenizer.api.RecordSerializer
import lorlatia.commons.tokenizer.api.model.RecordLayout

public class FixedWidthSerializer extends RecordSerializer {

    String serialize(RecordLayout record, Object... objects){
        List fields = super.serializeToList(record, objects)

        return fields.join('')
    }

}
