/*
 * Rewrites cfmapping.properties in the Kepler home folder so that each value naming an
 * IssueVariable class is replaced by a custom field descriptor key. The whole file is loaded into
 * memory, the reader is closed, and only then is the same file reopened for writing, because
 * opening the writer empties the file. Matching values are looked up in the static
 * descriptorsMapping table; values with the prefix but no table entry get the default descriptor
 * key. A missing file is logged and treated as nothing to upgrade, while other I/O failures abort
 * the task with an UpgradeTaskException.
 */
package com.dorrizo.jira.plugins.jjupin.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CFDescriptorKeysUpgradeTask implements PluginUpgradeTask {
    private static final Log LOG = LogFactory.getLog(CFDescriptorKeysUpgradeTask.class);

    @Override
    public int getBuildNumber() {
        // The leading zero makes this an octal literal, but its value is still 1.
        return 01;
    }

    @Override
    public String getShortDescription() {
        return "Upgrade saved value for custom field descriptors in cfmapping.properties from class name to key";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {

        LOG.info("Starting upgrade cf descriptor to use keys");

        Properties props;

        props = new Properties();

        Reader reader = null;
        Writer writer = null;

        try {
            File keplerHome = JiraEnvUtils.getKeplerHomeDirectory();
            File file = new File(keplerHome, "cfmapping.properties");

            reader = new BufferedReader(new FileReader(file));

            props.load(reader);

            // The reader must be closed before the FileWriter below opens the file, since that
            // constructor truncates it; the properties now exist only in props.
            FileUtils.close(reader);

            writer = new BufferedWriter(new FileWriter(file));

            // Properties is a Hashtable, so setValue on an entry of entrySet writes straight back
            // into props and the loop edits the map in place.
            for (Map.Entry<Object, Object> entry : props.entrySet()) {

                String propValue = StringUtils.trim(String.valueOf(entry.getValue()));

                // Values without the prefix, such as keys written by an earlier run of this task,
                // are left as they are, so running the task again changes nothing. The null check
                // guards against the result of StringUtils.trim.
                if ( propValue != null && propValue.startsWith("com.dorrizo.jira.commons.ivm.IssueVariable") ) {

                    // Fallback for any prefixed value missing from the table:
                    // "com.dorrizo.jira.commons.ivm.IssueVariable$3" becomes the USER_CFDF key,
                    // while an unlisted "...IssueVariable$99" becomes the DEFAULT_CFDF key.
                    String newKey = CustomFieldDescriptorRegistry.DEFAULT_CFDF.getKey();
                    if ( descriptorsMapping.get(propValue) != null ) {
                        newKey = descriptorsMapping.get(propValue);
                    }

                    LOG.info(String.format("Replacing cf descriptor mapping for >>%s<<, old value >>%s<< with >>%s<<", entry.getKey(), entry.getValue(), newKey));

                    entry.setValue(newKey);
                }
            }

            // Writes every property back, changed or not; a null comment argument means no comment
            // line is written.
            props.store(writer, null);

            FileUtils.close(writer);

        } catch (FileNotFoundException e) {
            if ( reader != null ) {
                // The file was read but could not be opened for writing.
                String msg = "Error when loading upgrade task for cf descriptors";
                LOG.error(msg, e);
                throw new UpgradeTaskException(msg, e);
            }
            // Reader still null means the file could not be opened for reading, so the task ends
            // normally without writing anything.
            String msg = String.format("The file >>%s<< does not exist in the Kepler folder, nothing to upgrade", "cfmapping.properties");
            LOG.info(msg);
        } catch (IOException e) {
            String msg = "Error when loading upgrade task for cf descriptors";
            LOG.error(msg, e);
            // Any other read or write failure is wrapped and rethrown, so the task reports failure
            // instead of completing.
            throw new UpgradeTaskException(msg, e);
        } finally {
            FileUtils.close(reader);
            FileUtils.close(writer);
        }

        // Success returns no messages.
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return "com.dorrizo.jira.plugins.jjupin";
    }

    /**
     * Maps IssueVariable inner class names $1 to $20 to the key of a CustomFieldDescriptorRegistry
     * descriptor; filled once by the static block below.
     */
    private static Map<String, String> descriptorsMapping = new HashMap<String, String>();

    static {
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$1", CustomFieldDescriptorRegistry.CASCADE_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$2", CustomFieldDescriptorRegistry.STRING_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$3", CustomFieldDescriptorRegistry.USER_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$4", CustomFieldDescriptorRegistry.GROUP_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$5", CustomFieldDescriptorRegistry.STRING_ARRAY_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$6", CustomFieldDescriptorRegistry.USER_ARRAY_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$7", CustomFieldDescriptorRegistry.GROUP_ARRAY_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$8", CustomFieldDescriptorRegistry.INTERVAL_ARRAY_CFDF.getKey() );
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$9", CustomFieldDescriptorRegistry.NUMBER_ARRAY_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$10", CustomFieldDescriptorRegistry.DATE_ARRAY_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$11", CustomFieldDescriptorRegistry.BOOLEAN_ARRAY_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$12", CustomFieldDescriptorRegistry.DATE_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$13", CustomFieldDescriptorRegistry.NUMBER_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$14", CustomFieldDescriptorRegistry.BOOLEAN_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$15", CustomFieldDescriptorRegistry.INTERVAL_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$16", CustomFieldDescriptorRegistry.INTERVAL_CF_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$17", CustomFieldDescriptorRegistry.LABELS_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$18", CustomFieldDescriptorRegistry.DEFAULT_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$19", CustomFieldDescriptorRegistry.MULTI_OPTION_CFDF.getKey());
        descriptorsMapping.put("com.dorrizo.jira.commons.ivm.IssueVariable$20", CustomFieldDescriptorRegistry.OPTION_CFDF.getKey());
    }
}
