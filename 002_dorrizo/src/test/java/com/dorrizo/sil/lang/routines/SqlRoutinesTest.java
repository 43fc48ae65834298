/*
 * Runs SIL scripts against real in-memory databases to check the SQL routines: bound parameters,
 * updates and selects, stored-procedure calls with IN and OUT parameters, availability checks, and
 * failing input. setUp rebuilds the H2 schema before every test (drop everything, two rows, an
 * alias to ageBy). It then installs a configuration that opens a new H2 connection for the name
 * "testdb" and gives null for any other name. One test swaps in a configuration that opens Derby.
 * tearDown clears the configuration.
 */
package com.dorrizo.sil.lang.routines;

import static com.dorrizo.sil.lang.SilScripts.run;
import static com.dorrizo.sil.lang.SilScripts.write;
import static org.junit.Assert.assertEquals;

import com.dorrizo.sil.config.DefaultSilConfiguration;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sql, sqlCallStoredProcedure*, databaseAvailable on an H2 database in memory, which the library's
 * caller hands in as the data source "testdb".
 */
public class SqlRoutinesTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named database alive after its last connection closes, so setUp,
     * the routines' connections and the tests' own connections all see the same data; because it
     * outlives each test, setUp starts by dropping everything.
     */
    private static final String URL = "jdbc:h2:mem:sil;DB_CLOSE_DELAY=-1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** H2 stored procedure (Java alias): adds years to everyone at least minAge old, gives the count. */
    public static int ageBy(Connection conn, int years, int minAge) throws SQLException {
        // H2 passes the calling connection as the first argument because the method's first
        // parameter is a Connection, so SQL callers give only years and minAge; the result is the
        // number of updated rows.
        try (PreparedStatement st = conn.prepareStatement("update people set age = age + ? where age >= ?")) {
            st.setInt(1, years);
            st.setInt(2, minAge);
            return st.executeUpdate();
        }
    }

    @Before
    public void setUp() throws Exception {
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            st.execute("drop all objects");
            st.execute("create table people(id int primary key, name varchar(50), age int)");
            st.execute("insert into people values (1, 'Ann', 25), (2, 'Bob', 30)");
            // Binds the SQL name AGE_BY to ageBy in this class, so SQL calls it as AGE_BY(years,
            // minAge).
            st.execute("create alias AGE_BY for '" + getClass().getName() + ".ageBy'");
        }
        SilConfigurationProvider.setConfig(new DefaultSilConfiguration() {
            @Override
            public Connection getDatabaseConnection(String db) {
                try {
                    // A fresh connection per call, since the routines may close what they get; any
                    // other name gets null.
                    return "testdb".equals(db) ? DriverManager.getConnection(URL) : null;
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @After
    public void tearDown() {
        SilConfigurationProvider.setConfig(null);
    }

    /** IN parameters only here: H2 gives OUT values from the call's result row, which the routine reads first as $VALUE. */
    @Test
    public void queriesUpdatesAndCallsProceduresWithParameters() throws Exception {
        // Trace: the insert adds Cyd 40 ("1"). The update raises Bob to 31 and Cyd to 41 ("2"),
        // and the select gives "Bob|31|Cyd|41". AGE_BY(1, 31) raises Bob and Cyd, the rows at 31
        // or more, to 32 and 42 ("2"). AGE_BY with years 0 and minAge 0 matches all three rows but
        // changes no age ("3"). The final select then shows Ann 25, Bob 32, Cyd 42.
        assertEquals(Arrays.asList("1", "2", "Bob|31|Cyd|41", "2", "3", "Ann|25|Bob|32|Cyd|42", "true", "true"), run(write(tmp.getRoot(), "db.sil",
                "string[] added = sql(\"testdb\", \"insert into people(id, name, age) values (?, ?, ?)\", 3, \"Cyd\", 40);",
                "string[] changed = sql(\"testdb\", \"update people set age = age + 1 where name <> ?\", \"Ann\");",
                "string[] older = sql(\"testdb\", \"select name, age from people where age > ? order by id\", 30);",
                "string[] called = sqlCallStoredProcedure(\"testdb\", \"AGE_BY\", 1, 31);",
                "string[] described = sqlCallStoredProcedureWithOutParams(\"testdb\", \"AGE_BY\", {\"years\", \"INTEGER\", \"IN\", \"0\"}, {\"minAge\", \"INTEGER\", \"IN\", \"0\"});",
                "string[] all = sql(\"testdb\", \"select name, age from people order by id\");",
                "return added, changed, older, called, described[\"$VALUE\"], all, databaseAvailable(\"testdb\"), databaseAvailable(\"testdb\", \"select 1\");")));
    }

    @Test
    public void wholeNumbersBeyondTheIntRangeAreBoundWhole() throws Exception {
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            // The table outlives this test in the kept-open database until the next setUp drops
            // all objects.
            st.execute("create table big(id bigint)");
        }
        // Both literals are above Integer.MAX_VALUE (2147483647), and 2147483648 is exactly one
        // past it; the expected strings show they reach H2 whole, through a bound parameter and
        // through H2's built-in ABS called as a procedure.
        assertEquals(Arrays.asList("3000000000", "5000000000"), run(write(tmp.getRoot(), "big.sil",
                "sql(\"testdb\", \"insert into big values (?)\", 3000000000);",
                "return sql(\"testdb\", \"select id from big where id > ?\", 2147483648), sqlCallStoredProcedure(\"testdb\", \"ABS\", 5000000000);")));
    }

    /** Derby procedure (Java method) with an OUT parameter. */
    public static void twice(int in, int[] out) {
        // With parameter style java, Derby passes each OUT parameter as a one-element array, so
        // writing out[0] sets it: 21 gives 42.
        out[0] = 2 * in;
    }

    @Test
    public void outParametersComeBackByName() throws Exception {
        // create=true makes the in-memory Derby database on first connect; later connections in
        // the same JVM reuse it.
        final String derby = "jdbc:derby:memory:silout;create=true";
        try (Connection c = DriverManager.getConnection(derby); Statement st = c.createStatement()) {
            // external name links TWICE to the static method twice in this class.
            st.execute("create procedure TWICE(in a int, out b int) parameter style java language java no sql external name '"
                    + getClass().getName() + ".twice'");
        }
        SilConfigurationProvider.setConfig(new DefaultSilConfiguration() {
            @Override
            public Connection getDatabaseConnection(String db) {
                try {
                    return DriverManager.getConnection(derby);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // r["b"] is 2 * 21 = 42; with the type "NUMBER", the call's result has size 0.
        assertEquals(Arrays.asList("42", "0"), run(write(tmp.getRoot(), "out.sil",
                "string[] r = sqlCallStoredProcedureWithOutParams(\"derby\", \"TWICE\", {\"a\", \"INTEGER\", \"IN\", 21}, {\"b\", \"INTEGER\", \"OUT\"});",
                "string[] unknownType = sqlCallStoredProcedureWithOutParams(\"derby\", \"TWICE\", {\"a\", \"INTEGER\", \"IN\", 21}, {\"b\", \"NUMBER\", \"OUT\"});",
                "return r[\"b\"], size(unknownType);")));
    }

    @Test
    public void unknownDataSourceOrBadSqlGiveNothing() throws Exception {
        // Expected: a data source the configuration does not know, and a query given two values
        // for one placeholder, each come back as an empty string, and both databaseAvailable calls
        // give false.
        assertEquals(Arrays.asList("", "", "", "false", "false"), run(write(tmp.getRoot(), "bad.sil",
                "return sql(\"nosuch\", \"select name from people\"), sqlCallStoredProcedure(\"nosuch\", \"AGE_BY\", 1, 2),",
                "  sql(\"testdb\", \"select name from people where id = ?\", 1, 2),",
                "  databaseAvailable(\"nosuch\"), databaseAvailable(\"testdb\", \"select nothing from nowhere\");")));
    }
}
