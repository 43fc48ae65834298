package com.dorrizo.jira.plugins.jjupin.livevalidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enumeration of all possible actions for a specific field.
 *
 */
public enum FieldActionType {
    /**
     * It shows a global message with information, warning or error.
     */
    GLOBAL_MESSAGE {
        @Override
        public String toJavaScript(FieldAction action) {
            // Parameters:
            // message: Message to show.
            // messageClass: [generic|error|warning|success|info|hint]
            String message = (String) action.getAdditionalData().get(MESSAGE_KEY);
            // additionalData must be non-null. A missing message class falls back to GENERIC, so
            // {message="it's"} renders showGlobalMessage('it\'s', 'generic').
            MessageClass messageClass = (MessageClass) action.getAdditionalData().get(MESSAGE_CLASS_KEY);
            String msgClass = (messageClass != null) ? messageClass.getMessageClass() : MessageClass.GENERIC.getMessageClass();
            message = escapeJs(message);
            return String.format("showGlobalMessage('%s', '%s')", message, msgClass);
        }
    },

    /**
     * It shows a dialog with a message.
     */
    DIALOG_MESSAGE {
        @Override
        public String toJavaScript(FieldAction action) {
            // Parameters:
            // message: Message to show.
            // messageClass: [generic|error|warning|success|info|hint]
            String message = (String) action.getAdditionalData().get(MESSAGE_KEY);
            MessageClass messageClass = (MessageClass) action.getAdditionalData().get(MESSAGE_CLASS_KEY);
            String msgClass = (messageClass != null) ? messageClass.getMessageClass() : MessageClass.GENERIC.getMessageClass();
            message = escapeJs(message);
            return String.format("showDialogMessage('%s', '%s')", message, msgClass);
        }
    },

    /**
     * It shows information, warning or error attached to a field.
     */
    SHOW_FIELD_MESSAGE {
        @Override
        public String toJavaScript(FieldAction action) {
            // Parameters:
            // message: Message to show.
            // messageClass: [generic|error|warning|success|info|hint]
            String message = (String) action.getAdditionalData().get(MESSAGE_KEY);
            MessageClass messageClass = (MessageClass) action.getAdditionalData().get(MESSAGE_CLASS_KEY);
            String msgClass = (messageClass != null) ? messageClass.getMessageClass() : MessageClass.GENERIC.getMessageClass();
            message = escapeJs(message);
            // Only the field name is escaped for output. The JS type lookup gets the raw field
            // value.
            return String.format("showFieldMessage('%s', '%s', '%s', '%s')", escapeJs(action.getField()),
                                 JsFieldDescriptorRegistry.getJsType(action.getField()).getKey(), message, msgClass);
        }
    },

    /**
     * It hides the information, warning or error attached to a field.
     */
    HIDE_FIELD_MESSAGE {
        @Override
        public String toJavaScript(FieldAction action) {
            return String.format("hideFieldMessage('%s', '%s')", escapeJs(action.getField()),
                                 JsFieldDescriptorRegistry.getJsType(action.getField()).getKey());
        }
    },

    /**
     * It hides a field, it does not appear on the screen.
     */
    @SuppressWarnings("unchecked")
    HIDE {
        @Override
        public String toJavaScript(FieldAction action) {
            // No parameters
            return String.format("hide('%s', '%s')", escapeJs(action.getField()), JsFieldDescriptorRegistry.getJsType(action.getField())
                .getKey());
        }
    },

    /**
     * It shows a field. It appears on the screen.
     */
    @SuppressWarnings("unchecked")
    SHOW {
        @Override
        public String toJavaScript(FieldAction action) {
            // No parameters
            return String.format("show('%s', '%s')", escapeJs(action.getField()),
                                 JsFieldDescriptorRegistry.getJsType(action.getField()).getKey());
        }
    },

    /**
     * It disables a field. It can not be modified.
     */
    @SuppressWarnings("unchecked")
    DISABLE {
        @Override
        public String toJavaScript(FieldAction action) {
            // No parameters
            return String.format("disable('%s', '%s')", escapeJs(action.getField()),
                                 JsFieldDescriptorRegistry.getJsType(action.getField()).getKey());
        }
    },

    /**
     * It enables a field. It can be modified.
     */
    @SuppressWarnings("unchecked")
    ENABLE {
        @Override
        public String toJavaScript(FieldAction action) {
            // No parameters
            return String.format("enable('%s', '%s')", escapeJs(action.getField()),
                                 JsFieldDescriptorRegistry.getJsType(action.getField()).getKey());
        }
    },

    /**
     * It restricts the possible values of a field. They are not hidden. They are disabled.
     */
    RESTRICT {
        @SuppressWarnings("unchecked")
        @Override
        public String toJavaScript(FieldAction action) {
            // Parameters:
            // options: List of options to be enabled and selected.
            // trigger.change: Whether or not to trigger how change event on the modified field.
            Map<String, Object> data = action.getAdditionalData();
            Object o = data.get(OPTIONS_KEY);
            // trigger.change is inserted unquoted. A Boolean renders as true or false, and a
            // missing entry renders as null. For example, options ["a","b"] with true gives
            // restrict('f', 'key', ['a','b'], true).
            return String.format("restrict('%s', '%s', %s, %s)", escapeJs(action.getField()),
                                 JsFieldDescriptorRegistry.getJsType(action.getField()).getKey(), buildValueFromList(o),
                                 data.get(TRIGGER_CHANGE_KEY));
        }
    },

    /**
     * It allows the possible values of a field. Everything else will be disabled.
     */
    ALLOW {
        @SuppressWarnings("unchecked")
        @Override
        public String toJavaScript(FieldAction action) {
            // Parameters:
            // options: List of options to be enabled and selected.
            // trigger.change: Whether or not to trigger how change event on the modified field.
            Map<String, Object> data = action.getAdditionalData();
            Object o = data.get(OPTIONS_KEY);
            return String.format("allow('%s', '%s', %s, %s)", escapeJs(action.getField()),
                                 JsFieldDescriptorRegistry.getJsType(action.getField()).getKey(), buildValueFromList(o),
                                 data.get(TRIGGER_CHANGE_KEY));
        }
    },

    /**
     * It sets the value of a field.
     */
    @SuppressWarnings("unchecked")
    SET_VALUE {
        @Override
        public String toJavaScript(FieldAction action) {
            // Parameters:
            // singleValue: The value of the field is not in a list. Ex: Summary.
            // multiValue: The value of a field that is contained in a list. Ex: Reporter.
            // trigger.change: Whether or not to trigger how change event on the modified field.
            Map<String, Object> data = action.getAdditionalData();
            // singleValue wins when present and may be any object, since its toString() is quoted.
            // Otherwise multiValue is rendered as a JavaScript array.
            Object o = data.get(SINGLE_VALUE_TO_SET_KEY);
            if (o != null) {
                String stringValue = escapeJs(o.toString());
                return String.format("setValue('%s', '%s', '%s', %s)", escapeJs(action.getField()),
                                     JsFieldDescriptorRegistry.getJsType(action.getField()).getKey(), stringValue,
                                     data.get(TRIGGER_CHANGE_KEY));
            } else {
                return String.format("setValue('%s', '%s', %s, %s)", escapeJs(action.getField()),
                                     JsFieldDescriptorRegistry.getJsType(action.getField()).getKey(),
                                     buildValueFromList(data.get(MULTI_VALUE_TO_SET_KEY)), data.get(TRIGGER_CHANGE_KEY));
            }
        }
    },

    /**
     * It refreshes the screen.
     */
    REFRESH_SCREEN {
        @Override
        public String toJavaScript(FieldAction action) {
            // Reads neither the field nor additionalData.
            return "location.reload()";
        }
    },

    /**
     * It redirects the browser to another URL.
     */
    REDIRECT {
        @Override
        public String toJavaScript(FieldAction action) {
            // Parameters:
            // url: Target URL to redirect with.
            String url = (String) action.getAdditionalData().get(URL_KEY);
            return String.format("window.location.replace('%s')", escapeJs(url));
        }
    },

    /**
     * It executes a file with javascript code.
     */
    EXECUTE_JS {
        @Override
        public String toJavaScript(FieldAction action) {
            StringBuilder script = new StringBuilder();
            // readLine drops line terminators, so each line is followed by a line feed when
            // joined. FileReader uses the platform default charset.
            File f = (File) action.getAdditionalData().get(JS_FILE_KEY);

            try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                String line = reader.readLine();
                while (line != null) {
                    script.append(line).append('\n');
                    line = reader.readLine();
                }
            } catch (FileNotFoundException e) {
                LOG.error(String.format("File %s was not found", f.getAbsolutePath()), e);
                // On a read failure, an empty script is returned, so nothing runs on the client.
                return "";
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                return "";
            }

            return script.toString();
        }
    },

    /**
     * It shows the tab on the screen.
     */
    SHOW_TAB {
        @Override
        public String toJavaScript(FieldAction action) {
            // The field holds the tab identifier. Tab actions skip the JS type lookup.
            return String.format("showTab('%s')", escapeJs(action.getField()));
        }
    },

    /**
     * It hides the tab on the screen.
     */
    HIDE_TAB {
        @Override
        public String toJavaScript(FieldAction action) {
            return String.format("hideTab('%s')", escapeJs(action.getField()));
        }
    },

    /**
     * It enables the tab on the screen.
     */
    ENABLE_TAB {
        @Override
        public String toJavaScript(FieldAction action) {
            return String.format("enableTab('%s')", escapeJs(action.getField()));
        }
    },

    /**
     * It disables the tab on the screen.
     */
    DISABLE_TAB {
        @Override
        public String toJavaScript(FieldAction action) {
            return String.format("disableTab('%s')", escapeJs(action.getField()));
        }
    };

    /**
     * Declared after the constants, which is fine because it is only read inside toJavaScript,
     * after class initialisation.
     */
    private final static Log          LOG                 = LogFactory.getLog(FieldActionType.class);

    // Parameters keys
    public static final String        JS_FILE_KEY         = "js.file";
    /**
     * Keys into FieldAction.getAdditionalData(). Each action reads only the keys it needs.
     */
    public static final String        OPTIONS_KEY         = "options";
    public static final String        MESSAGE_KEY         = "message";
    public static final String        MESSAGE_CLASS_KEY   = "messageClass";
    public static final String        SINGLE_VALUE_TO_SET_KEY = "singleValue";
    public static final String        MULTI_VALUE_TO_SET_KEY = "multiValue";
    /**
     * Its value is written into the script as is, not quoted or escaped.
     */
    public static final String        TRIGGER_CHANGE_KEY  = "trigger.change";
    public static final String        URL_KEY             = "url";

    /**
     * Enumeration that defines all possible message classes.
     *
     */
    public enum MessageClass {
        /**
         * The lowercase strings are what the client functions receive as messageClass.
         */
        GENERIC("generic"), ERROR("error"), WARNING("warning"), SUCCESS("success"), INFO("info"), HINT("hint");

        private String messageClass;

        private MessageClass(String msgClass) {
            this.messageClass = msgClass;
        }

        public String getMessageClass() {
            return messageClass;
        }
    }

    /**
     * This method takes a Java object containing a list and returns a javascript String containing the list. The list must contain only
     * Strings; null and empty entries are skipped.
     *
     * @param o a Java Object that must in fact be a List of Strings.
     * @return a javascript String setting an array.
     */
    @SuppressWarnings("unchecked")
    private static String buildValueFromList(Object o) {
        StringBuilder stringValue = new StringBuilder();
        stringValue.append('[');
        if (o != null) {
            // The object must be a List of Strings. Any other type, or a non-String element,
            // throws ClassCastException.
            for (String val : (List<String>) o) {
                if (val != null && !val.isEmpty()) {
                    stringValue.append("'").append(escapeJs(val)).append("',");
                }
            }
            // The length is above 1 only if an entry was appended, so this removes the trailing
            // comma. For example, ["a", null, "", "b"] gives ['a','b'], and null or an empty list
            // gives [].
            if (stringValue.length() > 1) {
                stringValue.deleteCharAt(stringValue.length() - 1);
            }
        }
        stringValue.append("]");

        return stringValue.toString();
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\x3C"); break;
                case '>': sb.append("\\x3E"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Maps a {@link FieldAction} to a Javascript String function.
     *
     * @param fieldAction An valid {@link FieldAction} object.
     * @return a Javascript String function.
     */
    public abstract String toJavaScript(FieldAction fieldAction);
}
