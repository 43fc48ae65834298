/*
 * Tests the file handling of the remote systems action through a subclass. The subclass points the
 * action at a temporary file and replaces translation with messages equal to their keys. Adding
 * writes the URL under the system's name, with ".user" and ".password" keys next to it. A second
 * add under the same name keeps the first values. Delete removes the entry completely.
 */
package com.dorrizo.jira.plugins.commons.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.util.I18nHelper;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteSystemsActionTest {
    /**
     * Each test gets a fresh folder, so the file starts absent every time.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anAddedSystemIsWrittenAsTheRestClientReadsIt() throws Exception {
        Action action = action("jira", "http://127.0.0.1:2990/jira", "admin", "pw");
        action.doAdd();

        Properties props = stored(action);
        assertEquals("http://127.0.0.1:2990/jira", props.getProperty("jira"));
        assertEquals("admin", props.getProperty("jira.user"));
        assertEquals("pw", props.getProperty("jira.password"));
        // getSystems gives one row per system with name, URL and user. The password is not in the
        // row.
        assertArrayEquals(new String[] { "jira", "http://127.0.0.1:2990/jira", "admin" }, action.getSystems().get(0));
    }

    @Test
    public void addingAKnownNameChangesNothingAndDeleteRemovesTheSystemWholly() throws Exception {
        action("jira", "http://a", "admin", "pw").doAdd();
        Action again = action("jira", "http://b", null, null);
        again.doAdd();
        assertEquals("http://a", stored(again).getProperty("jira"));

        again.doDelete();
        // After the delete, none of the three keys remain, not even the user or password keys.
        assertTrue(stored(again).isEmpty());
    }

    private Action action(String system, String url, String user, String password) {
        Action action = new Action();
        // The file is set directly because the subclass returns this field from getConfigFile.
        action.file = new File(tmp.getRoot(), "rest-client.properties");
        action.setSystem(system);
        action.setSystemUrl(url);
        action.setSystemUser(user);
        action.setSystemPassword(password);
        return action;
    }

    private static Properties stored(Action action) throws Exception {
        Properties props = new Properties();
        // Reads the file the action itself reports, so the test looks at the same path it wrote.
        try (Reader r = new FileReader(action.getConfigFile())) {
            props.load(r);
        }
        return props;
    }

    /** The host's i18n helper is not there: messages are their keys. */
    private static class Action extends AbstractRemoteSystemsAction {
        File file;

        @Override
        protected File getConfigFile() {
            return file;
        }

        /**
         * A new helper is made on every call. The one-value form appends the value after a space,
         * for example "key value".
         */
        @Override
        public I18nHelper getI18nHelper() {
            return new I18nHelper() {
                public String getText(String key) {
                    return key;
                }

                public String getText(String key, String value1) {
                    return key + " " + value1;
                }
            };
        }
    }
}
