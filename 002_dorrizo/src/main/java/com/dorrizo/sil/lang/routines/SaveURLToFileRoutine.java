/*
 * Downloads what a URL serves into a local file and returns true on success, false otherwise.
 * executeRoutine opens the URL stream, creates or truncates the target file, copies between them,
 * and closes both in the finally block, which runs before the true result is returned.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveURLToFileRoutine extends AbstractRoutine<MutableBoolean> {

   /**
    * Declares the two arguments, URL and file path, both as strings.
    */
   private final static SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };

   private static final Log LOG = LogFactory.getLog(SaveURLToFileRoutine.class);

   public SaveURLToFileRoutine(String routineName) {
      super(routineName, types);
   }

   @Override
   protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
      String urlParam = params.get(0).toStringValue();
      String pathParam = params.get(1).toStringValue();

      InputStream in = null;
      OutputStream out = null;
      try {
         URL url = new URL(urlParam);
         in = url.openStream();
         out = new FileOutputStream(pathParam);
         FileUtils.copy(in, out, 2048);
         return SILValueFactory.bool(true);
      } catch (Throwable t) {
         LOG.error(String.format("Failed to copy from url %s to file %s, exception follows",
                     urlParam, pathParam), t);
      } finally {
         FileUtils.close(in);
         FileUtils.close(out);
      }
      
      return SILValueFactory.bool(false);
   }

   @Override
   public SILType<MutableBoolean> getReturnType() {
      return TypeInst.BOOLEAN;
   }

   @Override
   public String getParams() {
      return "(url, filepath)";
   }
}
