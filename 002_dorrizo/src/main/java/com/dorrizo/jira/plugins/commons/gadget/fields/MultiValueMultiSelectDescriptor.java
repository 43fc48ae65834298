package com.dorrizo.jira.plugins.commons.gadget.fields;

import java.util.List;
import java.util.Map;
import java.util.Queue;

public class MultiValueMultiSelectDescriptor extends OptionsTypeDescriptor<String, List<String>> {

   public MultiValueMultiSelectDescriptor(Queue<String> values) {
      super(values);
   }

   public MultiValueMultiSelectDescriptor(List<String> defaultValue, List<String> options, Map<String, String> renderOptions) {
      super(defaultValue, options, renderOptions);
   }

   public MultiValueMultiSelectDescriptor(List<String> defaultValue, List<String> options) {
      super(defaultValue, options);
   }

   /**
    * Expects the <code>values</code> queue to contain a number (N) of options followed by the options,
    * then a number (M) of default values followed by the default values, then optional render options.
    * 
    * @param values
    * @see com.dorrizo.jira.plugins.commons.gadget.fields.GadgetTypeDescriptor#initFromSil(java.util.Queue)
    */
   @Override
   protected void initFromSil(Queue<String> values) {
      // An empty queue leaves options, default and render options unset instead of failing.
      if (values == null || values.isEmpty()) {
         return;
      }
      this.options = OptionsUtil.getValuesList(values);

      // Example: "2" "a" "b" "1" "a" "{" "h" "3" "}" gives options [a, b], default [a] and render
      // options {h=3}.
      this.defaultValue = OptionsUtil.getValuesList(values);

      this.renderOptions = OptionsUtil.parseRenderOptions(values);

   }

}
