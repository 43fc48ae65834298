package com.dorrizo.sil.lang;

/**
 * Provides casting functionality. A casting operation is normally associated to a specific source
 * and destination types.
 *
 * @param <SRC> The source type.
 * @param <DST> The destination type.
 *
 * @see com.dorrizo.sil.lang.SILType
 */
public interface Caster<SRC, DST> {
    /**
     * The type of the values cast produces. It should describe DST, the second type parameter.
     */
    SILType<DST> getDestinationSILType();

    /**
     * Convert a source value into a destination value.
     *
     * @param srcValue The source value.
     * @return The destination value.
     */
	DST cast(SRC srcValue);
}
