/*
 * Supplies Gson with a null-safe DateTypeAdapter only for types whose raw type is exactly
 * java.util.Date, and returns null for every other type so Gson looks elsewhere.
 */
package co.garlador.garlador;

import java.util.Date;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class DateTypeAdapterFactory implements TypeAdapterFactory {
	@Override
	public <T> TypeAdapter<T> create(Gson mapper, TypeToken<T> typeInfo) {
		return typeInfo.getRawType() != Date.class ? null : (TypeAdapter<T>) new DateTypeAdapter().nullSafe();
	}
}
