/*
 * Parses command-line arguments into a command, optional source and target files given as file
 * URIs, and a list of existing files or folders. The raw array is kept so it can be forwarded to a
 * running instance. The option sets tell AppLauncher which commands must run in their own process.
 */
package lv.synerix.signanywhere.launcher;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LaunchArguments {

	private static final Logger logger = LogManager.getLogger(LaunchArguments.class);

	public static final String OPEN_OPTION = "-open";
	public static final String UPDATE_OPTION = "-update";
	public static final String UPDATE_PRIV_OPTION = "-updatepriv";
	public static final String CLEANUP_OPTION = "-cleanup";
	
	public static final String NEW_OPTION = "-new";
	public static final String BATCH_OPTION = "-batch";
	public static final String SIGN_OPTION = "-sign";
	public static final String SIGN_PDF_OPTION = "-signpdf";
	public static final String EXPORT_OPTION = "-export";
	public static final String SOURCE_OPTION = "-source";
	public static final String TARGET_OPTION = "-target";
	
	/**
	 * On Windows, membership here makes AppLauncher.create bypass the shared instance.
	 */
	public static final Set<String> STANDALONE_OPTIONS = new HashSet<String>();
	static {
		STANDALONE_OPTIONS.add(UPDATE_OPTION);
		STANDALONE_OPTIONS.add(UPDATE_PRIV_OPTION);
		STANDALONE_OPTIONS.add(SIGN_OPTION);
		STANDALONE_OPTIONS.add(SIGN_PDF_OPTION);
		STANDALONE_OPTIONS.add(EXPORT_OPTION);
	}

	public static final Set<String> ACTION_OPTIONS = new HashSet<String>();
	static {
		ACTION_OPTIONS.add(OPEN_OPTION);
		ACTION_OPTIONS.add(NEW_OPTION);
		ACTION_OPTIONS.add(BATCH_OPTION);
		ACTION_OPTIONS.add(SIGN_OPTION);
		ACTION_OPTIONS.add(SIGN_PDF_OPTION);
		ACTION_OPTIONS.add(EXPORT_OPTION);
	}
	
	private String[] args;
	private String command = null;
	
	private File sourceFile;
	private File targetFile;

	private List<File> files = new ArrayList<File>();
	
	private LaunchArguments(String[] args) {
		this.args = args;
	}
	
	public String[] getArgs() {
		return args;
	}
	
	public String getCommand() {
		return command;
	}
	
	public File getSourceFile() {
		return sourceFile;
	}
	
	public File getTargetFile() {
		return targetFile;
	}
	
	public List<File> getFiles() {
		return files;
	}
	
	public boolean hasFiles() {
		return !files.isEmpty();
	}
	
	public static LaunchArguments parse(List<String> args) {
		return parse(args.toArray(new String[args.size()]));
	}
	
	public static LaunchArguments parse(String[] args) {
		
		logger.debug("parseArgs: " + (args == null ? null : args.length));
		
		LaunchArguments params = new LaunchArguments(args);

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				logger.debug("args[" + i + "] = " + args[i]);
			}
		}
		
		params.parseOptions();
		
		return params;
	}
	
	private void parseOptions() {
		
		// A null array yields an instance with no command, no files, and null source and target.
		if (args == null) {
			return;
		}
		
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-")) {

				// These are skipped before the command check, so they never become the command.
				if (arg.startsWith("-psn")) {
					continue;
				}
				
				// The first remaining dash argument becomes the command, whatever its text. Any
				// later one is parsed as a key=value option.
				if (command == null) {
					command = arg;
					continue;
				}
				
				int idx = arg.indexOf("=");
				// Only the text before the first '=' is compared, so "-source=file:/tmp/a.pdf"
				// selects SOURCE_OPTION.
				String option = idx >= 0 ? arg.substring(0, idx) : arg;
				if (SOURCE_OPTION.equals(option)) {
					sourceFile = parseFileOption(SOURCE_OPTION, arg);
					logger.debug("sourceFile: " + sourceFile);
				} else if (TARGET_OPTION.equals(option)) {
					targetFile = parseFileOption(TARGET_OPTION, arg);
					logger.debug("targetFile: " + targetFile);
				} else {
					logger.warn("unknown option: " + option);
				}
				
			} else {
				// Paths that do not exist are logged and dropped, so files holds only existing
				// files and folders, in argument order.
				File file = new File(arg);
				if (file.isFile() || file.isDirectory()) {
					files.add(file);
				} else {
					logger.debug("invalid file: " + file);
				}
			}
		}
	}

	/**
	 * Skips the one character after the option, expected to be '='. "-target=file:/tmp/b.pdf"
	 * yields "file:/tmp/b.pdf", while a bare "-target" returns null.
	 */
	public static String extractOptionValue(String option, String input) {

		if (input.startsWith(option) && input.length() > option.length()) {
			return input.substring(option.length()+1);
		}
		
		return null;
	}
	
	public static File parseFileOption(String option, String input) {
		
		try {
			String value = extractOptionValue(option, input);
			// The value must be an absolute file URI. Anything else makes the URI or File
			// constructor throw, and that is rethrown as a RuntimeException naming the option.
			return value != null ? new File(new URI(value)) : null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException("Invalid option: " + option + ", " + input + ": " + e.getMessage());
		}
	}
	
	public static String formatFileOption(String option, File file) {
		// Produces the URI form that parseFileOption reads back, so a path with spaces travels as
		// %20.
		return option + "=" + file.toURI();
	}
}
