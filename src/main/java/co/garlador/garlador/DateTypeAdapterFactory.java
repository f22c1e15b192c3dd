package co.garlador.garlador;

import java.util.Date;

class DateTypeAdapterFactory implements ValueAdapterFactory {
	@Override
	public <T> ValueAdapter<T> create(JsonMapper mapper, TypeInfo<T> typeInfo) {
		// Returns null for every raw type other than exactly Date, subclasses included.
		return typeInfo.getRawType() != Date.class ? null : (ValueAdapter<T>) new DateTypeAdapter();
	}
}
