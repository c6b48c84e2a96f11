/*
 * Builds git command lines as Command objects that run git in a given working directory, and runs
 * them. Clone and remote set-url commands put credentials into the executed URL and keep a second,
 * credential-free argument list for printing. Global config commands set a proxy, a credential
 * cache, and an SSH-to-HTTPS URL rewrite. After a command fails, runCommand maps its stderr to a
 * CloneExitCode, and isLfsSmudgeError with skipLfsSmudge let a caller rerun a command whose LFS
 * download step failed.
 */
package com.valsanor.github.scanner.connector.github.service.gitShellConnector;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.model.queue.CloneExitCode;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.exceptions.CloneException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.command.Command;

public class GitShellConnector {

	public static final String SHALLOW_SUBMODULES = "--shallow-submodules";

	private static final Logger logger = LoggerFactory.getLogger(GitShellConnector.class);

	private static final String CREDENTIALS_MASK = "***";
	private static final String GIT_COMMAND = "git";
	private static final String CLONE = "clone";
	private static final String RECURSE_SUBMODULES = "--recurse-submodules";
	private static final String CHECKOUT = "checkout";
	private static final String FETCH = "fetch";
	private static final String ORIGIN = "origin";
	private static final String REMOTE = "remote";
	private static final String SET_URL = "set-url";
	private static final String MINUS_B = "-b";
	private static final String SINGLE_BRANCH = "--single-branch";
	private static final String DEPTH = "--depth";
    private static final String ARGS_TERMINATOR = "--";
	private static final String HTTPS_PATTERN = "https://";
	private static final String HTTP_PATTERN = "http://";
	private static final String COLON = ":";
	private static final String AT = "@";
	private static final String PULL = "pull/";
	private static final String HEAD = "/head:";
	private static final String CONFIG = "config";
    private static final String GLOBAL = "--global";
    private static final String CREDENTIAL_HELPER = "credential.helper";
    private static final String CACHE = "cache";
	private static final String HTTP_PROXY_KEY = "http.proxy";
    private static final String URL_INSTEADOF_KEY = "url.%s.insteadOf";
	private static final String PROXY_CONFIG = "http://%s:%s@%s:%s";
	private static final String LFS_TRACK = "lfs track";
	private static final String ADD = "add";
	private static final String COMMIT = "commit";
	private static final String MINUS_M = "-m";
	private static final String PUSH = "push";
	private static final String INSTEAD_OF_SSH_KEY = "url.https://%s/.insteadOf";
	private static final String INSTEAD_OF_SSH_VALUE = "git@%s:";
	private static final String LFS_SMUDGE_FAILED = "smudge filter lfs failed";
	private static final String LFS_FILTER_PROCESS_FAILED = "git-lfs filter-process' failed";
	private static final String GIT_LFS_SKIP_SMUDGE_ENV = "GIT_LFS_SKIP_SMUDGE";


    /**
     * The executed and printable argument lists share every argument except the URL, which is
     * masked in the printable copy.
     */
    public Command getCloneCommand(File directory, String gitUrl, String branch, String commit, String userName,
                                   String accessToken, boolean cloneSubmodules, boolean filterBlob, int cloneTimeout)
            throws URISyntaxException, IOException {
		String gitUrlWithCredintials = addCredentialsToGitUrl(gitUrl, userName, accessToken);
		List<String> args;

		// With no commit, only the branch tip is needed, so a depth-1 clone is used. With a
		// commit, the single branch keeps its history, because a depth-1 clone holds only the tip.
		// The optional blob:none filter then defers file contents.
		if (StringUtils.isBlank(commit)) {
			args = new LinkedList<>(Arrays.asList(GIT_COMMAND, CLONE, MINUS_B, branch, SINGLE_BRANCH, DEPTH, "1"));
		} else {
			args = new LinkedList<>(Arrays.asList(GIT_COMMAND, CLONE, MINUS_B, branch, SINGLE_BRANCH));

			if (filterBlob) {
				args.add("--filter=blob:none");
			}
		}

		if (cloneSubmodules) {
			args.add(RECURSE_SUBMODULES);
			args.add(SHALLOW_SUBMODULES);
		}

		// Both lists start as copies of the shared prefix, so appending to one never changes the
		// other.
		List<String> printableArgs = new LinkedList<>(args);
		List<String> executedArgs = new LinkedList<>(args);
		printableArgs.add(sanitizeUrlForLog(gitUrl));
        executedArgs.add(gitUrlWithCredintials);

        // The "--" ends option parsing, so a directory name that starts with a dash is read as a
        // path.
        printableArgs.add(ARGS_TERMINATOR);
        printableArgs.add(directory.getName());
        executedArgs.add(ARGS_TERMINATOR);
        executedArgs.add(directory.getName());

        // The command runs in the parent directory and clones into the directory's own name. The
        // timeout is multiplied by 60 as a long, so 10 becomes 600 without int overflow.
        Command cloneCmd = new Command(directory.getParent(), executedArgs);
		cloneCmd.setPrintableArgs(printableArgs);
        cloneCmd.setTimeout(cloneTimeout * 60L);
        return cloneCmd;
    }

    public Command getCheckoutCommand(LogContext logContext, String directory, String commitOrBranch, int checkoutTimeout) {
        return getCheckoutCommand(logContext, directory, commitOrBranch, false, checkoutTimeout);
    }

    /**
     * With createNew, this runs "git checkout -b name", which creates the branch and switches to
     * it. Without it, the argument may be a commit or an existing branch.
     */
    public Command getCheckoutCommand(LogContext logContext, String directory, String commitOrBranch, boolean createNew, int checkoutTimeout) {
        logger.info(LogScannerUtils.formatLogMessage(logContext, "checking out to {}"), commitOrBranch);

		List<String> args = new LinkedList<>(Arrays.asList(GIT_COMMAND, CHECKOUT));
		if (createNew) {
			args.add(MINUS_B);
		}
		args.add(commitOrBranch);

		Command cmd = new Command(directory, args);
		cmd.setTimeout(checkoutTimeout * 60L);
		return cmd;
	}

	/**
	 * Builds the refspec "pull/<id>/head:<branch>". For example, prId 42 and branch pr-42 give
	 * "pull/42/head:pr-42", which fetches the pull request head into a local branch pr-42.
	 */
	public Command fetchPRCommand(LogContext logContext, String directory, String prId, String newBranchName, int fetchCommandTimeout) {
		logger.info(LogScannerUtils.formatLogMessage(logContext, "fetching pull request with ID: {}"), prId);
		Command cmd = new Command(directory, GIT_COMMAND, FETCH, ORIGIN, PULL + prId + HEAD + newBranchName);
		cmd.setTimeout(fetchCommandTimeout * 60L);
		return cmd;
	}

    public Command fetchCommitCommand(LogContext logContext, String directory, String CommitId, int fetchCommandTimeout) {
		logger.info(LogScannerUtils.formatLogMessage(logContext, "Fetch file contents for the latest commit: {}"), CommitId);
		Command cmd = new Command(directory, GIT_COMMAND, FETCH, ORIGIN, CommitId);
		cmd.setTimeout(fetchCommandTimeout * 60L);
		return cmd;
	}
	public Command getConfigProxyCommand(LogContext logContext, String directory, String proxyHost, String proxyPort, String proxyUser, String proxyPass) {
		logger.info(LogScannerUtils.formatLogMessage(logContext, "Setting up proxy via git config command to host: {}:{}"), proxyHost, proxyPort);
		String proxyValue = String.format(PROXY_CONFIG, proxyUser, proxyPass, proxyHost, proxyPort);
		Command cmd = new Command(directory, GIT_COMMAND, CONFIG, GLOBAL, HTTP_PROXY_KEY, proxyValue);
		String maskedProxyValue = String.format(PROXY_CONFIG, CREDENTIALS_MASK, CREDENTIALS_MASK, proxyHost, proxyPort);
		cmd.setPrintableArgs(Arrays.asList(GIT_COMMAND, CONFIG, GLOBAL, HTTP_PROXY_KEY, maskedProxyValue));
		return cmd;
	}

    public Command getCredentialHelperCommand(String directory, String gitUrl) throws IOException {
        return new Command(directory, GIT_COMMAND, CONFIG, GLOBAL, CREDENTIAL_HELPER, CACHE);
    }

    public Command getSubmodulesInsteadOfCommand(LogContext logContext, String directory, String gitUrl) throws IOException {
        String host = new URL(gitUrl).getHost();
		String insteadOfKey = String.format(INSTEAD_OF_SSH_KEY, host);
		String insteadOfValue = String.format(INSTEAD_OF_SSH_VALUE, host);
        logger.info(LogScannerUtils.formatLogMessage(logContext, "Setting insteadOf git config with key: " + insteadOfKey + " and value: " + insteadOfValue));
		return new Command(directory, GIT_COMMAND, CONFIG, GLOBAL, insteadOfKey, insteadOfValue);
	}

	/**
	 * The log copy passes the credential URL through sanitizeUrlForLog, so the user info is
	 * removed before printing.
	 */
	public Command getCredentialRemoteSetUrlCommand(String directory, String gitUrl, String username, String accessToken) throws IOException, URISyntaxException {
		String credentialUrl = addCredentialsToGitUrl(gitUrl, username, accessToken);
		Command cmd = new Command(directory, GIT_COMMAND, REMOTE, SET_URL, ORIGIN, credentialUrl);
		cmd.setPrintableArgs(Arrays.asList(GIT_COMMAND, REMOTE, SET_URL, ORIGIN, sanitizeUrlForLog(credentialUrl)));
		return cmd;
	}

	public Command getGitLfsTrackCommand(String directory, String filePath){
		return new Command(directory, GIT_COMMAND, LFS_TRACK, filePath);
	}

	public Command getGitAddCommand(String directory, String filePath){
		return new Command(directory, GIT_COMMAND, ADD, filePath);
	}

	public Command getGitCommitCommand(String directory, String commitMessage){
		return new Command(directory, GIT_COMMAND, COMMIT, MINUS_M, "\"" + commitMessage + "\"");
	}

	public Command getGitPushCommand(String directory, String branch){
		return new Command(directory, GIT_COMMAND, PUSH, ORIGIN, branch);
	}

	/**
	 * Reuses the command's existing environment map when it has one and adds the variable to it.
	 * This keeps any variables already set. With GIT_LFS_SKIP_SMUDGE=1, git-lfs leaves pointer
	 * files in place instead of downloading LFS content. The same Command is returned so the call
	 * can be chained.
	 */
	public Command skipLfsSmudge(Command cmd) {
		Map<String, String> env = cmd.getCustomEnvironment();
		if (env == null) {
			env = new HashMap<>();
		}
		env.put(GIT_LFS_SKIP_SMUDGE_ENV, "1");
		cmd.setCustomEnvironmentVariables(env);
		return cmd;
	}

	/**
	 * Returns true as soon as any stderr line contains either LFS failure marker. It returns false
	 * when no error lines were captured.
	 */
	public boolean isLfsSmudgeError(Command cmd) {
		List<String> errorOutputLines = cmd.getErrorOutputLines();
		if (errorOutputLines == null) {
			return false;
		}
		for (String errorLine : errorOutputLines) {
			if (!errorLine.contains(LFS_SMUDGE_FAILED) && !errorLine.contains(LFS_FILTER_PROCESS_FAILED)) {
                continue;
            }
			return true;
		}
		return false;
	}

    public void runCommand(LogContext logContext, Command cmd, boolean readOutput) throws CloneException {
        // When output is not wanted, reading of both stdout and stderr is turned off before
        // execute.
        if (!readOutput) {
            cmd.setReadOutput(false);
			cmd.setReadErrors(false);
        }
        boolean succeeded = cmd.execute();
        if (!succeeded) {
            logger.info(LogScannerUtils.formatLogMessage(logContext, "git shell command failed"));
            List<String> errorOutputLines = cmd.getErrorOutputLines();
            int index = 1;
            CloneExitCode exitCode = CloneExitCode.GENERAL_ERROR;
            // Each matching line overwrites exitCode, so the last matching line decides the code.
            // When no line matches, GENERAL_ERROR is kept.
            for (String errorLine : errorOutputLines) {
                logger.debug(LogScannerUtils.formatLogMessage(logContext, "error line '{}': '{}' "), index++, errorLine);
                if (errorLine.startsWith("fatal: Remote branch")) {
                    exitCode = CloneExitCode.BRANCH_NOT_FOUND;
                } else if (errorLine.contains("Repository not found.")) {
                    exitCode = CloneExitCode.REPOSITORY_NOT_FOUND;
                } else if (errorLine.startsWith("fatal: reference is not a tree")) {
                    exitCode = CloneExitCode.COMMIT_NOT_FOUND;
                }
            }

            throw new CloneException("Git shell command failed", exitCode);
        }
    }

    /**
     * Returns gitUrl unchanged only when both name and token are blank. Otherwise, the URL is
     * rebuilt from its scheme, host, port and path alone, so any query, fragment or existing user
     * info is dropped. The name and token then become the new user info. A URL that cannot be
     * parsed throws URISyntaxException.
     */
    private String addCredentialsToGitUrl(String gitUrl, String userName, String accessToken) throws URISyntaxException {
		if (StringUtils.isBlank(userName) && StringUtils.isBlank(accessToken)) {
            return gitUrl;
        }

        URI parsedGitUrl = new URI(gitUrl);

        URIBuilder resultBuilder = new URIBuilder();

		resultBuilder.setScheme(parsedGitUrl.getScheme());
        resultBuilder.setHost(parsedGitUrl.getHost());
        resultBuilder.setPort(parsedGitUrl.getPort());
        resultBuilder.setPath(parsedGitUrl.getPath());
        resultBuilder.setUserInfo(userName, accessToken);

        return resultBuilder.toString();
    }

	/**
	 * Blank input, including null, is returned as is.
	 */
	static String sanitizeUrlForLog(String url) {
		if (StringUtils.isBlank(url)) {
			return url;
		}

		try {
			return new URIBuilder(url)
					.setUserInfo(null)
					.toString();
		} catch (URISyntaxException e) {
			// Fall back to stripping the user info with a regex when the URL cannot be parsed
			return url.replaceAll("(?i)(https?://)[^/@\\s]+@", "$1");
		}
	}

}
