/*
 * Exception for serialization and deserialization errors whose message names the record's layout
 * file and, when given, the field.
 */
package lorlatia.commons.tokenizer.api

import lorlatia.commons.tokenizer.api.model.FieldLayout
import lorlatia.commons.tokenizer.api.model.RecordLayout

/**
 * Generic Exception that is thrown when an error is detected
 * during process of serialization or deserialization.
 */
class TokenizerException extends Exception {

	TokenizerException(String message) {
		super(message)
	}

	TokenizerException(RecordLayout record, String message) {
		// An empty field name makes the message leave out the field part.
		this(record.getName(), "", message)
	}

	TokenizerException(RecordLayout record, FieldLayout field, String message) {
		this(record.getName(), field.getName(), message)
	}

	TokenizerException(String recordName, String fieldName, String message) {
		// Example: record "header", field "date", message "bad" gives "Error in 'header.yml' field
		// 'date': bad".
		super("Error in '${recordName}.yml'${fieldName ? " field '${fieldName}'" : ""}: ${message}")
	}

}
