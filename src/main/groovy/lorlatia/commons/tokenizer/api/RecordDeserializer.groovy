/*
 * Builds an object of a given class from a map of string values keyed by field name, using a
 * record layout to decide which fields get filled. Subclasses implement deserialize for their own
 * text format, while deserializeToObject does the shared work: it collects the class's own and
 * inherited fields, creates an instance, converts each matching value through FieldDeserializer
 * and writes it by reflection. Fields with no entry in the layout keep whatever the constructor
 * gave them.
 */
package lorlatia.commons.tokenizer.api

import lorlatia.commons.tokenizer.api.model.FieldLayout
import lorlatia.commons.tokenizer.api.model.RecordLayout

import groovy.util.logging.Slf4j

import java.lang.reflect.Field

/**
 * Deserialize an input text row into an object instance.
 */
@Slf4j
abstract class RecordDeserializer {

	/**
	 * Deserialize the input text row.
	 * @param record
	 * @param text
	 * @param clazz
	 * @return
	 */
	abstract deserialize(RecordLayout record, String text, Class clazz)

	/**
	 * Deserialize the input object data stored in a map and put it in an instance of <code>objectClass</code>.
	 * Is possible to put data in object's private fields.
	 * @param record
	 * @param objectMap
	 * @param objectClass
	 * @return
	 */
	def deserializeToObject(RecordLayout record, Map objectMap, Class objectClass) {
		// Fields come subclass first, then each superclass in turn, so inherited fields are filled
		// too.
		List<Field> objectFields = getObjectDeclaredFields(objectClass)
		// Needs a constructor that takes no arguments; otherwise creation fails before any field
		// is read.
		def objectInstance = objectClass.newInstance()
		FieldDeserializer fieldDeserializer = new FieldDeserializer()

		for (Field objectField : objectFields) {
			String fieldName = objectField.getName()
			// A field is matched to the layout by its exact name, and fields absent from the
			// layout are skipped.
			FieldLayout field = record.getFields()[fieldName]
			if (field) {
				// A key missing from the map gives null, which is still passed to the field
				// deserializer.
				String stringValue = objectMap[fieldName]
				def value = fieldDeserializer.deserialize(record, field, stringValue)
				try {
					// Making the field accessible lets private fields be written.
					objectField.setAccessible(true)
					objectField.set(objectInstance, value)
				} catch (e) {
					throw new TokenizerException(record, field, "Cannot assign value '${value}' of type '${value.getClass().getName()}' to field '${fieldName}' of type '${objectField.getType().getName()}'.")
				}
			}
		}

		objectInstance
	}

	/**
	 * Returns the declared fields of this class and all its superclasses.
	 * <p>
	 * Synthetic fields are excluded.
	 * @param clazz
	 * @return
	 */
	private List<Field> getObjectDeclaredFields(Class clazz) {
		// Recursion stops at the top of the chain, where the superclass is null.
		List declaredFields = clazz.getDeclaredFields().findAll { !it.isSynthetic() }
		if (clazz.getSuperclass())
			declaredFields.addAll(getObjectDeclaredFields(clazz.getSuperclass()))

		declaredFields
	}

}
