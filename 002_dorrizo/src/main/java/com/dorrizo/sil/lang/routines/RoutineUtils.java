package com.dorrizo.sil.lang.routines;

import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that narrow sets of candidate parameter types down to array types when routines
 * check their parameters.
 */
public class RoutineUtils
{
  private static final Log LOG = LogFactory.getLog(RoutineUtils.class); // our own logger...


  /**
   * Check possible array types list with possible element types.
   * If all ok, then return only those array types in which the element type is contained
   * and which themselves are castable to. Throws an exception if there are none.
   */
  public static Set<SILType> checkArrayAndElementType(Set<SILType> possibleArrTypes,
                                                      Set<SILType> possibleElTypes, TypeInst tr)
  {
    Set<SILType> retTypes = new HashSet<SILType>();
    for (SILType possibleArrType : possibleArrTypes) {
      ArraySILType arrType; // the array type in which they have to respond
      // A non-array candidate is replaced by the array of itself. It is kept only when it can cast
      // to that array.
      if (!possibleArrType.isArray()) {
        arrType = (ArraySILType) tr.arrayOf(possibleArrType);
        if (!SILLangUtils.canCast(possibleArrType, arrType)) {
          continue;
        }
      } else {
        arrType = (ArraySILType) possibleArrType;
      }
      // The array type is kept only if at least one candidate element type fits its inner type.
      if (SILLangUtils.canCastAnyOf(possibleElTypes, arrType.getInnerType())) {
        retTypes.add(arrType);
      }
    }
    // An empty result is never returned. The caller always gets at least one array type or an
    // exception.
    if(retTypes.isEmpty())
    {
      String msg = String.format("Incompatible array types %s with element types %s",
                                 possibleArrTypes, possibleElTypes);
      LOG.error(msg);
      throw new SILException(msg);
    }
    return retTypes;
  }

  public static Set<SILType> checkTwoArrayParameters(List<Set<SILType>> plist, TypeInst typeInstances)
      throws RoutineNotDefinedException
  {
    return checkTwoArrayParameters(plist, typeInstances, false);
  }

  /**
   * Check that two parameters are arrays of the same kind. Else throws exception.
   * Returns a set of array types of the first parameter that are valid
   * or else an exception is thrown.
   *
   * @param plist           of possible arrays.
   * @param includeCastable if true, then non array types that can cast to an array of
   *                        themselves are accepted as well.
   * @return a set of array types of the first parameter that are valid.
   */
  public static Set<SILType> checkTwoArrayParameters(List<Set<SILType>> plist, TypeInst typeInstances,
                                                     boolean includeCastable)
  {
    // plist must hold at least two entries. Only the first two are read.
    Set<SILType> types0 = plist.get(0);
    Set<SILType> types1 = plist.get(1);

    // check that first param is an array
    Set<SILType> arrayTypes0 = new HashSet<SILType>();
    arrayTypes0.addAll(checkArrayParameter(types0, typeInstances, includeCastable)); // checks for arrays...
    if (arrayTypes0.isEmpty())
    {
      String msg = "Expected an array on position 0";
      LOG.error(msg);
      throw new SILException(msg);
    }

    // check that second param is an array
    Set<SILType> arrayTypes1 = new HashSet<SILType>();
    arrayTypes1.addAll(checkArrayParameter(types1, typeInstances, includeCastable)); // checks for arrays...
    if (arrayTypes1.isEmpty())
    {
      String msg = "Expected an array on position 1";
      LOG.error(msg);
      throw new SILException(msg);
    }

    // make sure the second array is a castable one to one of the first array kinds
    if (!SILLangUtils.canCastAnyOf(arrayTypes1, arrayTypes0))
    {
      String msg = String.format("Expecting 2 arrays with same (or compatible) type, but got %s and %s", arrayTypes0,
                                 arrayTypes1);
      LOG.error(msg);
      throw new SILException(msg);
    }
    return arrayTypes0;
  }

  /**
   * Returns only the real array types (ending in []) among the possible types.
   * If none were found then an empty set is returned.
   */
  public static Set<SILType> checkArrayParameter (Set<SILType> possibleArrayTypes, TypeInst typeInstances)
  {
    return checkArrayParameter(possibleArrayTypes, typeInstances, false);
  }

  /**
   * Returns the array types among the possible types.
   * If includeCastable is set to true, then for each non array type it also checks to see if
   * the type can cast to an array of itself, and if so adds that array type.
   * Returns all qualifying array types.
   */
  public static Set<SILType> checkArrayParameter (Set<SILType> possibleArrayTypes, TypeInst typeInstances,
                                                   boolean includeCastable)
  {
    Set<SILType> retTypes = new HashSet<SILType>();
    for (SILType type : possibleArrayTypes) {
      // With includeCastable false, non-array types are simply dropped.
      if (!type.isArray()) {
        if (includeCastable) { // can we cast to an array of this type?
          ArraySILType arrayType = (ArraySILType) typeInstances.arrayOf(type);
          if (SILLangUtils.canCast(type, arrayType)) {
            retTypes.add(arrayType);
          }
        }
        // Only the array built from the type can be added. The plain type itself never enters the
        // result.
        continue;
      }
      ArraySILType arrType = (ArraySILType) type;
      retTypes.add(arrType);
    }
    return retTypes;
  }

  /**
   * Ensures that and changes (if necessary) the values of the parameters of an array type and
   * its element index type. If the array type is not an array, then it is transformed into an
   * array and cast on it. Else if the array element type is different than the element parameter type,
   * then it is also cast to it. This is done in place: the given list with values is changed.
   */
  public static void ensureArrayAndElementParamValues(List<SILValue> params, TypeInst tr, int arrIndex, int elIndex)
  {
    // first make sure the array parameter is an array of the correct type...
    SILType arrParamType = params.get(arrIndex).getType();
    // Non-array values get the array of their own type. The array value is then always replaced,
    // even when it already has that type.
    ArraySILType arrType = null; // to make sure that the array type creates a correct type of array
    if (arrParamType.isArray()) {
      arrType = (ArraySILType) arrParamType;
    } else {
      arrType = (ArraySILType) tr.arrayOf(arrParamType);
    }

    // create a new value and set it in the params...
    params.set(arrIndex, params.get(arrIndex).to(arrType));

    // now make sure the element parameter is of the correct type...
    SILType elType = params.get(elIndex).getType();
    // The element is converted only when its type differs from the array's inner type. Otherwise
    // the original value stays.
    if (!elType.equals(arrType.getInnerType())) {
      params.set(elIndex, params.get(elIndex).to(arrType.getInnerType()));
    }
  }

}
