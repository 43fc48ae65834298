package com.dorrizo.sil.lang;

/**
 * A generic operation.
 *
 */
public interface Operation<RET> {

    /**
     * Every operation declares the SIL type of the RET values it produces.
     */
    public SILType<RET> getResultType();

}
