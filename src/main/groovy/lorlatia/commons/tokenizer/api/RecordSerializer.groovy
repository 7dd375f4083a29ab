/*
 * Turns one or more objects or maps into one string per layout field, ready for a subclass's
 * serialize to join into a row. All inputs are merged into a single property map first. When two
 * inputs share a key, the later one wins. Each layout field then takes its value from that map by
 * name and is formatted by FieldSerializer.
 */
package lorlatia.commons.tokenizer.api

import lorlatia.commons.tokenizer.api.model.FieldLayout
import lorlatia.commons.tokenizer.api.model.RecordLayout

import groovy.util.logging.Slf4j

/**
 * The serializer class of a line object in input or output file. It creates
 * a list of values from the properties of the given objects.
 */
@Slf4j
abstract class RecordSerializer {

	/**
	 * Serialize data from objects list and return the record in form of row string.
	 * @param record
	 * @param objects
	 * @return
	 */
	abstract String serialize(RecordLayout record, Object... objects)

	/**
	 * Serialize data from objects list and return a list of string fields.
	 * @param record
	 * @param objects
	 * @return
	 */
	List<String> serializeToList(RecordLayout record, Object... objects) {
		Map objectMap = objectsToMap(objects)
		ArrayList result = []

		FieldSerializer fieldSerializer = new FieldSerializer()
		// Output order follows the layout's field order, not the input's. A layout field with no
		// matching property is serialized from null.
		for (recordField in record.getFields()) {
			FieldLayout field = recordField.getValue()
			def value = objectMap[field.getName()]
			result << fieldSerializer.serialize(record, field, value)
		}

		result
	}

	/**
	 * Convert a list of objects into a map with collecting all properties
	 * of map and object in a single map.
	 * @param objects
	 * @return
	 */
	static private Map objectsToMap(Object... objects) {
		LinkedHashMap result = [:]

		// A null argument array yields an empty map, so every field is serialized from null.
		if (objects != null) {
			for (object in objects) {
				if (object instanceof Map) result.putAll(object)
				else result.putAll(object.getProperties())
			}
		}

		// The class entry is dropped so it is never taken as a field value.
		result.remove("class")
		result
	}

}
