/*
 * Handles an include statement in two phases over the same path. check resolves the path, parses
 * the file with a fresh SILParser sharing the current context, and checks its tree. interpret
 * resolves the path again and runs the file through an executor chosen by configuration. Both
 * phases depend on includedFile being set first, and copy carries that path over to duplicated
 * nodes.
 */
package com.dorrizo.sil.lang.grammar;

import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILInterpreterExecutor;
import com.dorrizo.sil.lang.SILProgramWarning;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILReturnException;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.executors.CachedInterpreterExecutor;
import com.dorrizo.sil.lang.executors.DirectInterpreterExecutor;
import com.dorrizo.sil.lang.sources.SILFileSource;
import com.dorrizo.sil.lang.value.SILValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Includes another script. The check parses and checks the included file,
 * reporting its errors at the include statement; the interpretation executes
 * it in the current context. If the included script returns something, the
 * execution ends with that value and a style warning is issued.
 */
public class ASTIncludeDeclarationNode extends SimpleNode {
	private static final Log LOG = LogFactory
			.getLog(ASTIncludeDeclarationNode.class);

	/**
	 * The path as written in the script; SILUtils.resolveFile turns it into a File against the
	 * current context on every check and interpret.
	 */
	private String includedFile;

	public ASTIncludeDeclarationNode(int id) {
		super(id);
	}

	public String getIncludedFile() {
		return includedFile;
	}

	public void setIncludedFile(String includedFile) {
		this.includedFile = includedFile;
	}

	@Override
	public void interpret() throws SilParseException {
		File program = SILUtils.resolveFile(getSilContext(), getIncludedFile());

		try {
			// A new executor is built on each interpretation, reading the file with the configured
			// charset and running it in this node's context.
			SILValue[] rets = getExecutor(
					new SILFileSource(program, SilConfigurationProvider
							.getCharset()), getSilContext()).interpret();
			// A null or empty result means the included script returned nothing; one returned
			// value, for example, triggers the warning and the SILReturnException.
			if (rets != null && rets.length > 0) {
				SILProgrammingWarnings
						.addWarning(
								SILProgramWarning.Gravity.STYLE,
								"Included program returns something. Execution will end, but this is discouraged");
				// this is NOT an error, the return is signaled up to end the
				// execution
				throw new SILReturnException(rets);
			}
		} catch (FileNotFoundException e) {
			// This handler precedes the IOException one because FileNotFoundException is its
			// subclass, so a missing file gets its own message.
			LOG.error("Exception: File not found :" + getIncludedFile());
			throw new SilParseException(
					String.format(
							"Error in included file [%s] (line %d), file not found!",
							getIncludedFile(), jjtGetFirstToken().beginLine));
		} catch (IOException e) {
			LOG.error("Exception: I/O problem reading included file :"
					+ getIncludedFile());
			throw new SilParseException(
					String.format(
							"Error in included file [%s] (line %d), file cannot be read!",
							getIncludedFile(), jjtGetFirstToken().beginLine));
		} catch (ParseException e) {
			LOG.error(String.format(
					"Error in included file [%s] (line %d)",
					getIncludedFile(), jjtGetFirstToken().beginLine));
			// Unlike check, which reports the parser's error list, this wraps the ParseException
			// itself.
			throw new SilParseException(e);
		}

	}

	@Override
	public void check() throws SilParseException {
		// The reader is declared outside the try so the finally block can close it on every path,
		// including the exception paths.
		Reader r = null;
		File program = SILUtils.resolveFile(getSilContext(), getIncludedFile());
		// Declared outside the try so the ParseException handler can still read the errors this
		// parser collected.
		SILParser inclp = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream(
					program), SilConfigurationProvider.getCharset()));

			inclp = new SILParser(r);
			// The included script is parsed against the includer's context rather than a new one.
			inclp.setContext(getSilContext());
			inclp.Parse();

			if (TraceFlags.isSet("sil.dump.before")) {
				((SimpleNode) inclp.jjtree.rootNode()).dump(">>>");
			}

			// Parse errors stop here, so rootNode.check never runs on a tree that failed to parse.
			if (inclp.getErrors() != null && inclp.getErrors().size() > 0) {
				LOG.error(String.format(
						"Found parsing errors in the included file: %s",
						getIncludedFile()));
				throw new SilParseException(inclp.getErrors());
			}

			SimpleNode rootNode = (SimpleNode) inclp.jjtree.rootNode();
			rootNode.check();

			// the checking errors of the included file are reported at the
			// position of the include statement
			List<ErrorInfo> errorsInSubTree = rootNode.getErrorsInSubTree();
			if (errorsInSubTree != null && errorsInSubTree.size() > 0) {
				LOG.error(String.format(
						"Found checking errors in the included file: %s",
						getIncludedFile()));
				for (ErrorInfo error : errorsInSubTree) {
					Token token = this.jjtGetFirstToken();
					String msg = String.format("[SIL Error on line: %d, column: %d] %s", token.beginLine,
							token.beginColumn, error.getMessage());
					addError(new ErrorInfo(token.beginLine, token.beginColumn, msg));
				}
			}

		} catch (FileNotFoundException e) {
			LOG.error("Exception: File not found :" + getIncludedFile());
			throw new SilParseException(
					String.format(
							"Error in included file [%s] (line %d), file not found!",
							getIncludedFile(), jjtGetFirstToken().beginLine));
		} catch (ParseException e) {
			LOG.error(String.format(
					"Error in included file [%s] (line %d)",
					getIncludedFile(), jjtGetFirstToken().beginLine));
			throw new SilParseException(inclp.getErrors());
		} finally {
			FileUtils.close(r);
		}

	}

	@Override
	public SimpleNode copy(SILContext context, SimpleNode parent) {
		ASTIncludeDeclarationNode n = (ASTIncludeDeclarationNode) super.copy(
				context, parent);
		// The path is set on the copy so a copied include node resolves the same file.
		n.includedFile = this.includedFile;
		return n;
	}

	/**
	 * Chooses the executor on each call: a CachedInterpreterExecutor when caching is enabled,
	 * otherwise a DirectInterpreterExecutor. An IOException from either constructor becomes a
	 * SilParseException. Its message uses "[memory stored script]" when the source has no program
	 * name.
	 */
	protected SILInterpreterExecutor getExecutor(SILScriptSource source,
			SILContext context) throws SilParseException {
		try {
			if (SilConfigurationProvider.getConfig().cachingEnabled()) {
				return new CachedInterpreterExecutor(source, context);
			} else {
				return new DirectInterpreterExecutor(source, context);
			}
		} catch (IOException e) {
			String msg = String
					.format("I/O error while executing script >>%s<<",
							(source.getProgramName() != null) ? source
									.getProgramName()
									: "[memory stored script]");
			LOG.error(msg, e);
			throw new SilParseException(msg);
		}
	}

}
