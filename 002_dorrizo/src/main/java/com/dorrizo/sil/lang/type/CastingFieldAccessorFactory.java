/*
 * Builds field accessors for a source type by looking the field up on a target type and pairing
 * that accessor with a caster from source to target. Each accessor from create therefore converts
 * the source value first, then reads the field through the target type's accessor.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.FieldAccessor;
import com.dorrizo.sil.lang.SILType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CastingFieldAccessorFactory<SRC, TGT> implements FieldAccessorFactory<SRC> {

	private static final Log LOG = LogFactory.getLog(CastingFieldAccessorFactory.class);

	private final Caster<SRC, TGT> caster;
	private SILType<SRC> sourceType;
	private SILType<TGT> targetType;

	/**
	 * Asks the source type's own casterTo for the caster to the target type; the three-argument
	 * constructor lets the caller supply the caster instead.
	 */
	public CastingFieldAccessorFactory(SILType<SRC> sourceType, SILType<TGT> targetType) {
		this.sourceType = sourceType;
		this.targetType = targetType;
		this.caster = sourceType.casterTo(targetType);
	}

	public CastingFieldAccessorFactory(SILType<SRC> sourceType, SILType<TGT> targetType, Caster<SRC, TGT> caster) {
		this.sourceType = sourceType;
		this.targetType = targetType;
		this.caster = caster;
	}

	/**
	 * Returns null rather than throwing when the target type cannot supply an accessor for the
	 * name, so callers must read null as "field not reachable through this cast"; the failure is
	 * only logged, at debug level.
	 */
	@Override
	public <RET> FieldAccessor<SRC, RET> create(String fieldName) {
		FieldAccessor<TGT, RET> fieldAccessor;
		try {
			fieldAccessor = targetType.getFieldAccessor(fieldName);
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String
						.format("Could not detect suitable field accessor for >>%s<< on type %s when casting from %s",
								fieldName, targetType.getName(), sourceType.getName()));
			}
			return null;
		}
		// Casts the source value to the target type before delegating to the target's accessor
		return new CastingFieldAccessor<>(caster, fieldAccessor);
	}

}
