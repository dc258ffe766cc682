/*
 * Lazily builds one shared Jackson ObjectMapper that writes JSON properties in alphabetical order.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperFactory {

	private static ObjectMapper instance;

	public static ObjectMapper getInstance() {

		if (instance == null) {
			instance = new ObjectMapper();
			init(instance);
		}

		return instance;
	}
	
	private ObjectMapperFactory() {}
	
	private static void init(ObjectMapper instance) {
        // Field order in the output JSON is stable and independent of declaration order.
        instance.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
    }
}
