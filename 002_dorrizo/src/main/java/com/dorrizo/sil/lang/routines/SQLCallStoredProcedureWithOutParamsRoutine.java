/*
 * Calls a stored procedure through a JDBC callable statement and returns its outputs as a string
 * array built from a name-to-value map. The script passes a database name, a procedure name and,
 * optionally, one descriptor per procedure argument holding a name, a data type, a direction and,
 * for inputs, a value. executeRoutine checks the first two arguments, and executeOutSQL owns the
 * connection. getPreparedStatement builds the call text, checks the argument count and binds
 * inputs and outputs, and executePreparedOutSQL runs the call and reads the outputs back. Failures
 * along this path are logged and end as an empty array.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLCallStoredProcedureWithOutParamsRoutine extends AbstractSqlRoutine {

   private static final Log LOG = 
         LogFactory.getLog(SQLCallStoredProcedureWithOutParamsRoutine.class);

   /**
    * Unpacks one descriptor by position: element 0 is the name, 1 the data type key for
    * dataTypesMapping, 2 the direction, and 3, when present, the value to bind; a three-element
    * descriptor leaves value null.
    */
   private static class Param {
      public String name;
      public String dataType;
      public String type;
      public SILValue value;
      public Param(final SILValue param) {
         this.name = param.getIndex(0).toStringValue();
         this.dataType = param.getIndex(1).toStringValue();
         this.type = param.getIndex(2).toStringValue();
         if (param.size() > 3) {
            this.value = param.getIndex(3);
         }
      }
   }

   /**
    * Translates the data type text of an output descriptor into the code passed to
    * registerOutParameter; keys match exactly and case-sensitively, so an unlisted type makes
    * getPreparedStatement abandon the call.
    */
   private static final Map<String, Integer> dataTypesMapping = new HashMap<>();
   static {
      dataTypesMapping.put("ARRAY", Types.ARRAY);
      dataTypesMapping.put("CHAR", Types.CHAR);
      dataTypesMapping.put("VARCHAR2", Types.VARCHAR);
      dataTypesMapping.put("INTEGER", Types.INTEGER);
      dataTypesMapping.put("DECIMAL", Types.DECIMAL);
      dataTypesMapping.put("FLOAT", Types.FLOAT);
      dataTypesMapping.put("LONG", Types.LONGVARCHAR);
      dataTypesMapping.put("REF CURSOR", -10);
      dataTypesMapping.put("TIMESTAMP", Types.TIMESTAMP);
   }

   public SQLCallStoredProcedureWithOutParamsRoutine(final String routineName) {
      super(routineName);
   }

   @Override
   protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(
         final SILContext context, final List<SILValue> params) {
      // Both lookups assume at least two arguments; with fewer, List.get throws before any check
      // runs.
      final SILValue valdb = params.get(0);
      final String db = StringUtils.trim(valdb != null ? valdb.toStringValue() : null);

      final SILValue valsql = params.get(1);
      final String sql = StringUtils.trim(valsql != null ? valsql.toStringValue() : null);

      String error = null;
      if (null == valdb || null == db) {
         error = "No database specified.";
         LOG.error(error);
         return SILValueFactory.stringArray();
      }

      if (null == valsql || null == sql) {
         error = "No SQL specified.";
         LOG.error(error);
         return SILValueFactory.stringArray();
      }

      // Everything after the procedure name is treated as descriptors; subList is a view over the
      // caller's list.
      final List<SILValue> sqlParams = params.size() > 2 ? params.subList(2, params.size()) : null;

      Map<String, String> result = executeOutSQL(db, sql, sqlParams);

      if (null == result) {
         error = "SQL execution failed, check log for details.";
         LOG.error(error);
         return SILValueFactory.stringArray();
      }

      return SILValueFactory.stringArray(result);
   }

   @Override
   public String getParams() {
      return "(jndi, procedureName [, params_list])";
   }

   @Override
   protected boolean executeStatement(PreparedStatement statement, String sql)
         throws SQLException {
      return statement.execute();
   }

   @Override
   public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
      return TypeInst.STRING_ARR;
   }

   /*
    * Data description is attached as parameters
    * (
    *  name, datatype string, type string [, in value]
    * )
    *
    */
   protected Map<String, String> executeOutSQL(final String db, final String sql,
         final List<SILValue> params) {
      Map<String, String> ret = null;
      // Try-with-resources closes the connection on every path; any SQLException, including one
      // from getting the connection, is logged and leaves ret null, which executeRoutine turns
      // into an empty array.
      try (Connection conn = getConnection(db)){
         ret = executePreparedOutSQL(conn, sql, params);
      } catch (SQLException ex) {
         String msg = String.format("Could not execute SQL >>%s<< on database %s.", sql, db);
         LOG.error(msg, ex);
      }
      return ret;
   }

   private List<Param> getParameters(final List<SILValue> params) {
      if (null == params) {
         return new ArrayList<>();
      }

      List<Param> parameters = new ArrayList<>(params.size());
      for (SILValue value: params) {
         parameters.add(new Param(value));
      }
      return parameters;
   }

   protected Map<String, String> executePreparedOutSQL(final Connection conn,
         final String sql, final List<SILValue> params) throws SQLException {
      Map<String, String> ret = new HashMap<>();
      final List<Param> parameters = getParameters(params);
      // Descriptors are parsed here and again inside getPreparedStatement from the same list, so
      // positions agree. The null statement returned for a count or type problem is legal in
      // try-with-resources, which then skips the close.
      try (CallableStatement stmt = getPreparedStatement(conn, sql, params)) {
         if (null == stmt) {
            return null;
         }
         if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Executing SQL >>%s<< with params >>%s<<", sql, params));
         }
         stmt.execute();
         // A result set returned directly by the call is stored under the key $VALUE; an output
         // parameter with that name, or any repeated name, overwrites the earlier entry in the
         // loop below.
         ResultSet rs = stmt.getResultSet();
         if (null != rs) {
            ret.put("$VALUE", SILValueFactory.stringArray(gatherResults(rs)).toStringValue());
         }

         // Outputs are read back by position, paramIndex + 1, matching the placeholder order from
         // getQuery; directions ending in OUT, such as OUT or INOUT, are collected, IN is not.
         for (int paramIndex = 0; paramIndex < parameters.size(); paramIndex++) {
            String varType = parameters.get(paramIndex).type;
            if (varType.endsWith("OUT")) {
               String paramName = parameters.get(paramIndex).name;
               Object o = stmt.getObject(paramIndex + 1);
               
               // A cursor output arrives as a ResultSet and is flattened through gatherResults
               // into one string; a null output becomes the empty string.
               if (o instanceof ResultSet) {
                  ret.put(paramName, SILValueFactory.stringArray(
                        gatherResults((ResultSet) o)).toStringValue());
               } else {
                  ret.put(paramName, o != null ? o.toString() : "");
               }
            }
         }
         return ret;
      }
   }

   @Override
   protected CallableStatement getPreparedStatement(final Connection conn,
         final String sql, final List<SILValue> params) throws SQLException {
      final StringBuilder query = getQuery(sql, params);
      final List<Param> parameters = getParameters(params);
      // Counts descriptors, not placeholders: getQuery emits one question mark per descriptor, so
      // three descriptors give {call proc(?,?,?)} and the driver must report three parameters.
      final int size = null == params ? 0 : params.size();

      CallableStatement callableStatement = conn.prepareCall(query.toString());
      final ParameterMetaData paramMeta = callableStatement.getParameterMetaData();
      final int paramCount = paramMeta.getParameterCount();
      if (paramCount != size) {
         final String msg = String.format(
               "Invalid number of sql parameters provided. "
               + "Expected >>%d<<, but we got >>%d<<.",
               paramCount, size);
         LOG.error(msg);
         return null;
      }
      try {
         // Directions are tested separately with endsWith and startsWith, so INOUT both registers
         // an output type and binds its value, OUT only registers, and IN only binds; JDBC indices
         // are 1-based.
         for (int paramIndex = 0; paramIndex < parameters.size(); paramIndex++) {
            String varType = parameters.get(paramIndex).type;
            if (varType.endsWith("OUT")) {
               Integer type = dataTypesMapping.get(parameters.get(paramIndex).dataType);
               if (type == null) {
                  LOG.error(String.format("Unknown data type >>%s<< of out parameter >>%s<<.",
                        parameters.get(paramIndex).dataType, parameters.get(paramIndex).name));
                  callableStatement.close();
                  return null;
               }
               callableStatement.registerOutParameter(paramIndex + 1, type);
            }
            if (varType.startsWith("IN")) {
               setStatementParam(callableStatement, paramIndex + 1, 
                     parameters.get(paramIndex).value);
            }
         }
      } catch (SQLException e) {
         final String msg = String.format("Could not register parameters on query %s.", query);
         LOG.error(msg, e);
         callableStatement.close();
         return null;
      }
      return callableStatement;
   }

   /**
    * Builds JDBC escape call syntax with one placeholder per argument: two arguments give {call
    * proc(?,?)}, none give {call proc()}; deleteCharAt drops the comma left by the loop.
    */
   private StringBuilder getQuery(final String procedure, final List<SILValue> parameters) {
      StringBuilder query = new StringBuilder("{call ").append(procedure);

      query.append("(");
      if (null != parameters && !parameters.isEmpty()) {
         for (int i = 0; i < parameters.size(); i++) {
            query.append("?,");
         }
         query.deleteCharAt(query.length() - 1);
      }
      query.append(")}");
      if (LOG.isDebugEnabled()) {
         LOG.debug(String.format("Query: %s", query));
      }
      return query;
   }
}
