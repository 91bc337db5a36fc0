/*
 * Runs VmTools in a child JVM as a user would, against the vCenter at HOST, capturing exit code,
 * stdout and stderr for the tests. HOST and the login come from environment settings with
 * defaults; action prepends them to an action, while run takes raw arguments and text to feed on
 * stdin. vCenter opens a direct connection with the same login for checks that bypass the command
 * line.
 */
package com.soltevo.tools.vmtools;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One run of VmTools in a child JVM, as a user starts it, against the vCenter stand-in in
 * stubs/vcsim, whose address and login come from the settings its script uses.
 */
class Cli {
	/**
	 * Loopback address with the port from VCSIM_PORT, 8989 when unset.
	 */
	static final String HOST = "127.0.0.1:" + setting("VCSIM_PORT", "8989");
	static final String USER = setting("VCSIM_USER", "user");
	static final String PASSWORD = setting("VCSIM_PASSWORD", "pass");

	/**
	 * Exit status and captured output of the finished child.
	 */
	final int exitCode;
	final String out;
	final String err;

	private Cli(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	/**
	 * Environment value when set, otherwise the default.
	 */
	private static String setting(String name, String defaultValue) {
		String value = System.getenv(name);
		return value == null ? defaultValue : value;
	}

	static VCenter vCenter() throws RemoteException {
		return new VCenter(HOST, USER, PASSWORD);
	}

	/** Runs an action with the stand-in's login. */
	static Cli action(String... actionAndParameters) throws Exception {
		// Host and -u/-p/-a come first, so actionAndParameters starts with the action name; stdin
		// stays empty.
		List<String> args = new ArrayList<String>(Arrays.asList(HOST, "-u", USER, "-p", PASSWORD, "-a"));
		args.addAll(Arrays.asList(actionAndParameters));
		return run("", args.toArray(new String[0]));
	}

	static Cli run(String input, String... args) throws Exception {
		// Child uses this JVM's java binary and class path, with java.lang opened to unnamed
		// modules.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				VmTools.class.getName()));
		command.addAll(Arrays.asList(args));
		// Output goes to files, so the child never stalls on a full pipe while waitFor blocks.
		File out = File.createTempFile("vmtools", ".out");
		File err = File.createTempFile("vmtools", ".err");
		Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		// Closing stdin after the input gives a prompting child end of input instead of a wait.
		OutputStream stdin = process.getOutputStream();
		stdin.write(input.getBytes("UTF-8"));
		stdin.close();
		// Files are read only after the child has exited.
		Cli cli = new Cli(process.waitFor(), new String(Files.readAllBytes(out.toPath()), "UTF-8"),
				new String(Files.readAllBytes(err.toPath()), "UTF-8"));
		out.delete();
		err.delete();
		return cli;
	}

	/**
	 * Needs a tab before and a newline after, so "clone-1" does not match a line listing
	 * "clone-12".
	 */
	boolean lists(String vmName) {
		return out.contains("\t" + vmName + "\n");
	}
}
